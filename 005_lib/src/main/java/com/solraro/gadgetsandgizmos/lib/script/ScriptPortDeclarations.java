/*
 * Scans Lua source for calls shaped like node.addInputPort(...), node.addOutputPort(...),
 * node.addExecIn(...) or node.addExecOut(...) and turns each one into a Declaration. read
 * tokenizes with LuaSyntax, drops comments and blank spans, matches the four-token prefix and then
 * walks to the balancing parenthesis. at looks up a declaration's key, first by literal port name
 * and then by a line the call covers. Nothing is cached, so every call rereads the whole source.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

// Shared lexical source of stable Lua port-declaration occurrences.
public final class ScriptPortDeclarations {
    private ScriptPortDeclarations() { }

    /**
     * key is the method name followed by every argument token, each after a NUL separator, so two
     * calls match only when their argument text is identical. name is set only for a single
     * string-literal argument and is otherwise empty. firstLine and lastLine are the 1-based lines
     * of "node" and of the closing parenthesis.
     */
    public record Declaration(String key, String name, boolean output, boolean execution, int firstLine, int lastLine) { }

    public static List<Declaration> read(String source) {
        List<LuaSyntax.Span> tokens = LuaSyntax.spans(source).stream()
                .filter(span -> span.kind() != LuaSyntax.Kind.COMMENT && !source.substring(span.start(), span.end()).isBlank()).toList();
        List<Declaration> res = new ArrayList<>();
        // The bound requires a fifth token after "node . method (", which may be the closing
        // parenthesis itself, as in node.addExecIn().
        for (int idx = 0; idx + 4 < tokens.size(); idx++) {
            var start = tokens.get(idx);
            if (!text(source, start).equals("node")
                    || !text(source, tokens.get(idx + 1)).equals(".")) {
                continue;
            }
            String method = text(source, tokens.get(idx + 2));
            if (!List.of("addInputPort", "addOutputPort", "addExecIn", "addExecOut").contains(method)
                    || !text(source, tokens.get(idx + 3)).equals("(")) {
                continue;
            }
            int end = idx + 4;
            // depth starts at 1 for the opening parenthesis that was already matched, so for
            // addInputPort(f(x)) the scan stops at the outer ")" and not the inner one.
            for (int depth = 1; end < tokens.size(); end++) {
                String token = text(source, tokens.get(end));
                if (token.equals("(")) {
                    depth++;
                }
                if (token.equals(")")) {
                    depth--;
                    if (depth == 0) {
                        break;
                    }
                }
            }
            // An unclosed call runs end past the last token; such an occurrence is skipped rather
            // than recorded.
            if (end >= tokens.size()) {
                continue;
            }
            StringBuilder key = new StringBuilder(method);
            for (int arg = idx + 4; arg < end; arg++) {
                key.append('\0').append(text(source, tokens.get(arg)));
            }
            boolean output = method.equals("addOutputPort") || method.equals("addExecOut");
            boolean execution = method.startsWith("addExec");
            // addInputPort("speed") yields the decoded literal as the name, while addInputPort(n)
            // or addInputPort("a" .. b) yield an empty name.
            String name = end == idx + 5 && tokens.get(idx + 4).kind() == LuaSyntax.Kind.STRING
                    ? ScriptExecPorts.decode(text(source, tokens.get(idx + 4)))
                    : "";
            // Lines are counted as newlines before the offset plus one, so a call starting after
            // two newlines gets firstLine 3.
            res.add(new Declaration(key.toString(), name, output, execution,
                    1 + (int) source.substring(0, start.start()).chars().filter(ch -> ch == '\n').count(),
                    1 + (int) source.substring(0, tokens.get(end).end()).chars().filter(ch -> ch == '\n').count()));
        }
        return List.copyOf(res);
    }

    /**
     * Only declarations on the requested side and kind are considered, and a name match always
     * wins over a line match. When nothing matches, the result is an empty string.
     */
    public static String at(String source, int line, boolean output, boolean execution, String name) {
        List<Declaration> declarations = read(source).stream()
                .filter(val -> val.output() == output && val.execution() == execution).toList();
        Optional<Declaration> literal = declarations.stream().filter(val -> !name.isEmpty() && val.name().equals(name)).findFirst();
        if (literal.isPresent()) {
            return literal.get().key();
        }
        return declarations.stream()
                .filter(val -> val.firstLine() <= line && val.lastLine() >= line)
                .map(Declaration::key).findFirst().orElse("");
    }

    private static String text(String source, LuaSyntax.Span span) {
        return source.substring(span.start(), span.end());
    }
}
