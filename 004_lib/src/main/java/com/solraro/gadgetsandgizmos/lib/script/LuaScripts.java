/*
 * Generates Lua text for graph nodes: table accesses keyed by port names, starter snippets,
 * literals for graph values, and wrappers that bind the input and output tables to a chunk's
 * arguments or a function's parameters.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/// Helpers for building Lua source around node ports and values.
public final class LuaScripts {
    /**
     * LuaIndentation.alignClosers keeps the old text rather than exceed this length.
     */
    public static final int MAX_SOURCE_LENGTH = 32_768;

    private static final Set<String> KEYWORDS = Set.of("and", "break", "do", "else", "elseif", "end", "false",
            "for", "function", "goto", "if", "in", "local", "nil", "not", "or", "repeat", "return", "then",
            "true", "until", "while");

    private LuaScripts() {
    }

    /// Whether the word is a Lua reserved word.
    public static boolean keyword(String identifier) {
        return KEYWORDS.contains(identifier);
    }

    /// Builds a Lua expression that indexes the table by the port name, quoting it when it is not a plain identifier.
    public static String access(String table, String port) {
        // The dot form is used only for a valid identifier that isn't reserved, and anything else
        // becomes a quoted key with backslash, quote, newline and carriage return escaped. For
        // example, port "end" gives inputs["end"].
        return port.matches("[A-Za-z_][A-Za-z0-9_]*") && !keyword(port) ?
                table + "." + port : table + "[\"" +
                port.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"]";
    }

    /// Creates an editable starter that reads one input.
    public static String inputSnippet(String port) {
        return "local value = " + access("inputs", port) + "\n";
    }

    public static String outputSnippet(String port) {
        return access("outputs", port) + " = value\n";
    }

    public static String value(GraphValue value) {
        // Encodes through ScriptValues and renders the result starting at depth zero.
        return literal(ScriptValues.encode(value), 0);
    }

    /**
     * Control characters become three-digit decimal escapes, e.g. tab as \009, so a following
     * digit cannot join the escape. Lists stay on one line. Maps put each [key] = value on its own
     * line, two spaces per depth, e.g. a to 1 at depth 0 is written as {, then ["a"] = 1 indented
     * two spaces, then }. Other values use String.valueOf.
     */
    private static String literal(Object raw, int depth) {
        if (raw instanceof String text) {
            StringBuilder result = new StringBuilder("\"");
            for (char current : text.toCharArray()) {
                if (current == '\\' || current == '"') result.append('\\').append(current);
                else if (current < 32 || current == 127)
                    result.append(String.format(Locale.ROOT, "\\%03d", (int) current));
                else result.append(current);
            }
            return result.append('"').toString();
        }
        if (raw instanceof List<?> values) {
            return "{ " + String.join(", ", values.stream()
                    .map(value -> literal(value, depth + 1)).toList()) + " }";
        }
        if (raw instanceof Map<?, ?> entries) {
            if (entries.isEmpty()) return "{}";
            String indent = "  ".repeat(depth + 1);
            return "{\n" + indent + String.join(",\n" + indent, entries.entrySet().stream()
                    .map(entry -> "[" + literal(entry.getKey(), depth + 1) + "] = " +
                            literal(entry.getValue(), depth + 1)).toList()) + "\n" + "  ".repeat(depth) + "}";
        }
        return String.valueOf(raw);
    }

    /// Wraps code as a chunk whose arguments are the input and output tables.
    public static String source(String code) {
        // `...` holds the chunk's arguments.
        return "local inputs, outputs = ...; local ports, output = inputs, outputs;\n" + code;
    }

    /// Wraps code in a function taking the input and output tables and an environment.
    public static String function(String code) {
        // The preamble ends in a newline, so the code starts on the function's second line. end
        // goes on a line of its own, so a trailing -- comment cannot hide it. The _ENV parameter
        // makes the third argument the table the code's globals resolve in.
        return "return function(inputs, outputs, _ENV) local ports, output = inputs, outputs;\n" + code + "\nend";
    }

    @Deprecated
    public static boolean passive(String code) {
        // Always returns false, whatever the code.
        return false;
    }
}
