/*
 * Holds the ordered values of one Lua call and reads them by zero-based index. Errors are
 * ScriptExceptions that give one-based positions, matching Lua's argument numbering. get does the
 * bounds check that the typed readers build on.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Conversion and error reporting for arguments passed from Lua to a Java method.
 *
 * @param values ordered Lua argument values
 */
public record ScriptArguments(List<Object> values) {
    /**
     * Creates an immutable copy.
     *
     * @param values ordered Lua argument values
     */
    public ScriptArguments {
        // The copy is wrapped rather than made with List.copyOf, so null values are kept, and
        // later changes to the caller's list do not show.
        values = Collections.unmodifiableList(new ArrayList<>(values));
    }

    /**
     * Reads a Lua one-based argument as an integer.
     *
     * @param idx zero-based argument index
     * @return integer value
     */
    public int getInt(int idx) {
        var val = get(idx);
        // Accepts any finite Number equal to its int truncation. 3.0 passes, while 3.5 fails, and
        // so does 3e10, because its intValue differs from its double value.
        if (val instanceof Number num && Double.isFinite(num.doubleValue()) && num.doubleValue() == num.intValue())
            return num.intValue();
        throw new ScriptException("Argument " + (idx + 1) + " must be an integer");
    }

    /**
     * Reads a Lua one-based value without converting its type.
     *
     * @param idx zero-based argument index
     * @return Lua value
     */
    public Object get(int idx) {
        // The message counts from one: idx 2 with two values gives "Missing argument 3".
        if (idx >= values.size()) throw new ScriptException("Missing argument " + (idx + 1));
        return values.get(idx);
    }

    /**
     * Reads a live reference to a Lua table argument.
     *
     * @param idx zero-based argument index
     * @return Lua table view
     */
    public Map<?, ?> getTableUnsafe(int idx) {
        // The map object passed in is returned as is, not copied.
        if (get(idx) instanceof Map<?, ?> map) return map;
        throw new ScriptException("Argument " + (idx + 1) + " must be a table");
    }

}
