package com.solraro.gadgetsandgizmos.lib.script;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Lexically scans Lua source for literal execution port declarations without running it.
 */
public final class ScriptExecPorts {
    private static final Pattern CALL = Pattern.compile("node\\s*\\.\\s*addExec(In|Out)\\s*\\(\\s*");
    private static final Map<String, Ports> CACHE = new LinkedHashMap<>(64, 0.75F, true);

    /** Prevents instantiation. */
    private ScriptExecPorts() {
    }

    /**
     * Declared graph execution ports.
     *
     * @param inputs ordered unique execution inputs
     * @param outputs ordered unique execution outputs
     */
    public record Ports(List<String> inputs, List<String> outputs) {
        /**
         * Makes declaration lists immutable and ordered.
         *
         * @param inputs execution inputs
         * @param outputs execution outputs
         */
        public Ports {
            inputs = List.copyOf(inputs);
            outputs = List.copyOf(outputs);
        }
    }

    /**
     * Reads only comment-aware literal execution port declarations.
     *
     * @param source saved source
     * @return immutable declaration lists
     */
    public static Ports read(String source) {
        synchronized (CACHE) {
            var cached = CACHE.get(source);
            if (cached != null) return cached;
        }
        var ports = parse(source);
        synchronized (CACHE) {
            CACHE.put(source, ports);
            while (CACHE.size() > 64) CACHE.remove(CACHE.keySet().iterator().next());
        }
        return ports;
    }

    private static Ports parse(String source) {
        if (!source.contains("addExec"))
            return new Ports(List.of(), List.of());
        var spans = LuaSyntax.spans(source);
        var inputs = new LinkedHashSet<String>();
        var outputs = new LinkedHashSet<String>();
        var matcher = CALL.matcher(source);
        for (var offset = 0; matcher.find(offset); offset = matcher.end()) {
            var start = matcher.start();
            var arg = matcher.end();
            if (spans.stream().anyMatch(span -> span.start() <= start && span.end() > start &&
                (span.kind() == LuaSyntax.Kind.COMMENT || span.kind() == LuaSyntax.Kind.STRING))) continue;
            var literal = spans.stream().filter(span -> span.start() == arg && span.kind() == LuaSyntax.Kind.STRING).findFirst().orElse(null);
            if (literal == null) continue; // non-literal arguments are not declared
            var end = literal.end();
            while (end < source.length() && Character.isWhitespace(source.charAt(end))) end++;
            if (end >= source.length() || source.charAt(end) != ')') continue;
            var name = decode(source.substring(arg, literal.end()));
            (matcher.group(1).equals("In") ? inputs : outputs).add(name);
        }
        return new Ports(List.copyOf(inputs), List.copyOf(outputs));
    }

    /**
     * {@return empty text when declarations can coexist, otherwise a message}
     *
     * @param ports source declarations
     * @param dataInputs data input ids
     * @param dataOutputs data output ids
     */
    public static String validate(Ports ports, Set<String> dataInputs, Set<String> dataOutputs) {
        for (var output : List.of(false, true)) {
            for (var name : output ? ports.outputs() : ports.inputs()) {
                if (name.isBlank() || name.length() > 64 || name.chars().anyMatch(Character::isISOControl))
                    return "Invalid execution port name";
                var reserved = output ? Set.of("valid", "error", "busy", "cc_tweaked_instance") : Set.of("name");
                if (reserved.contains(name) || (output ? dataOutputs : dataInputs).contains(name))
                    return "Execution port '" + name + "' conflicts with another port";
            }
        }
        return "";
    }

    static String decode(String literal) {
        if (literal.startsWith("[")) {
            var start = literal.indexOf('[', 1);
            return literal.substring(start + 1, Math.max(start + 1, literal.length() - start - 1))
                .replace("\r\n", "\n").replaceFirst("^\n", "");
        }
        var res = new StringBuilder();
        for (var idx = 1; idx < literal.length() - 1; idx++) {
            var ch = literal.charAt(idx);
            if (ch != '\\') res.append(ch);
            else if (++idx >= literal.length() - 1) break;
            else if (Character.isDigit(ch = literal.charAt(idx))) {
                var value = ch - '0';
                for (var count = 1; count++ < 3 && idx + 1 < literal.length() - 1 && Character.isDigit(literal.charAt(idx + 1));)
                    value = value * 10 + literal.charAt(++idx) - '0';
                res.append((char) value);
            } else if (ch == 'x' && idx + 2 < literal.length() - 1) {
                try {
                    res.append((char) Integer.parseInt(literal.substring(idx + 1, idx + 3), 16));
                    idx += 2;
                } catch (NumberFormatException ignored) {
                    res.append('x');
                }
            } else if (ch == 'z') while (idx + 1 < literal.length() - 1 && Character.isWhitespace(literal.charAt(idx + 1))) idx++;
            else res.append(switch (ch) {
                case 'a' -> '\u0007';
                case 'b' -> '\b';
                case 'f' -> '\f';
                case 'n' -> '\n';
                case 'r' -> '\r';
                case 't' -> '\t';
                case 'v' -> '\u000B';
                default -> ch;
            });
        }
        return res.toString();
    }
}
