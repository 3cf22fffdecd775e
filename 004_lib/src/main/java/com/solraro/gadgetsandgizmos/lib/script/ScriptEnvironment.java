/*
 * Extra Lua APIs a host supplies to a script session: global tables by name and modules that
 * require can load, as plain host values (maps, lists, text, numbers, ScriptCallable functions).
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record ScriptEnvironment(Map<String, Object> globals, Map<String, Object> modules) {
    public static final ScriptEnvironment EMPTY = new ScriptEnvironment(Map.of(), Map.of());

    public ScriptEnvironment {
        globals = Collections.unmodifiableMap(new LinkedHashMap<>(globals));
        modules = Collections.unmodifiableMap(new LinkedHashMap<>(modules));
    }
}
