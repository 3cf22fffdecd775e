/*
 * Computes autocompletion suggestions for a Lua script editor and builds a snippet that wraps a
 * peripheral in a local variable. suggest first checks whether the cursor sits in a quoted
 * argument of a peripheral call and offers peripheral names or methods there. Otherwise it
 * suppresses suggestions inside comments and strings, takes the dotted identifier before the
 * cursor as a prefix, and runs symbols, a one-pass scope tracker over the tokens before that
 * prefix, to collect locals, globals, functions and variables bound to wrapped peripherals. These
 * are merged with the caller's api list, filtered and sorted.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class LuaCompletions {
    /**
     * Loaded once at class initialisation from the completions.txt resource beside this class, one
     * entry per non-blank line; a missing or unreadable resource gives an empty list rather than
     * failing class loading.
     */
    private static final List<String> STANDARD = read();

    private LuaCompletions() {
    }

    public static List<String> standard() {
        return STANDARD;
    }

    /**
     * start and end are the source offsets the chosen value should replace; values are the
     * candidate replacement texts.
     */
    public record Suggestions(int start, int end, List<String> values) {
    }

    /**
     * When force is false and no identifier has been typed before the cursor, the identifier
     * branch returns the replacement range with no values.
     */
    public static Suggestions suggest(String source, int cursor, Collection<String> api, List<ScriptPeripheral> peripherals, boolean force) {
        List<Token> tokens = tokens(source);
        for (Token token : tokens) {
            // A token qualifies only if it starts with a quote and the cursor is after its opening
            // character and at most at its end.
            if (cursor <= token.start() || cursor > token.end() || !token.text().startsWith("\"") && !token.text().startsWith("'")) {
                continue;
            }
            String raw = token.text();
            // A cursor just past a literal whose last character repeats its opening quote is
            // outside the string, so the string branch is left.
            if (cursor == token.end() && raw.length() > 1 && raw.charAt(raw.length() - 1) == raw.charAt(0)) {
                break;
            }
            // The tokens ending before the literal form the call context that the ends checks
            // below inspect.
            List<Token> prev = tokens.stream().filter(value -> value.end() <= token.start()).toList();
            List<String> names = List.of();
            // The literal is the first argument of one of these calls, so every peripheral name
            // and alias is offered.
            if (ends(prev, "peripheral", ".", "wrap", "(") || ends(prev, "peripheral", ".", "call", "(") || ends(prev, "peripheral", ".", "getType", "(")
                    || ends(prev, "peripheral", ".", "getMethods", "(") || ends(prev, "peripheral", ".", "isPresent", "(")
                    || ends(prev, "peripheral", ".", "hasType", "(") || ends(prev, "gng", ".", "peripheral", "(")
                    || ends(prev, "acc", ".", "peripheral", "(")) {
                names = peripherals.stream().flatMap(value -> Stream.concat(Stream.of(value.name()), value.aliases().stream())).toList();
            } else if (prev.size() >= 6 && ends(prev.subList(0, prev.size() - 2), "peripheral", ".", "call", "(") && prev.getLast().text().equals(",")) {
                String name = unquote(prev.get(prev.size() - 2).text());
                names = peripherals.stream().filter(value -> value.accepts(name)).flatMap(value -> value.methods().stream()).toList();
            }
            // Closing the typed part with its own opening quote lets unquote accept it. For the
            // token "left" at offset 10 with the cursor at 13, the text is "le, which becomes "le"
            // and unquotes to le.
            String prefix = unquote(raw.substring(0, cursor - token.start()) + raw.charAt(0));
            // The whole literal is replaced by a requoted value. Matching is case-sensitive by
            // prefix, and an unrecognised call context leaves names empty, so no values are
            // returned.
            return new Suggestions(token.start(), token.end(), names.stream().filter(value -> value.startsWith(prefix)).distinct().sorted().map(value -> LuaScripts.value(GraphValue.string(value))).toList());
        }
        // An unfinished string or comment around the cursor gives an empty suggestion at the
        // cursor.
        for (LuaSyntax.Span span : LuaSyntax.spans(source)) {
            if (span.start() < cursor && cursor <= span.end() && (span.kind() == LuaSyntax.Kind.COMMENT || span.kind() == LuaSyntax.Kind.STRING)) {
                return new Suggestions(cursor, cursor, List.of());
            }
        }
        // Dots and colons are crossed so the prefix can be a path. For mon.setT| the start moves
        // back to the m.
        int start = cursor;
        while (start > 0 && (Character.isJavaIdentifierPart(source.charAt(start - 1)) || source.charAt(start - 1) == '.' || source.charAt(start - 1) == ':')) {
            start--;
        }
        String prefix = source.substring(start, cursor);
        // Copied into an effectively final local for the lambda below.
        int boundary = start;
        // Only tokens wholly before the prefix are scanned, so the word being typed is never taken
        // as its own declaration.
        Map<String, Binding> symbols = symbols(source, tokens.stream().filter(value -> value.end() <= boundary).toList(), start, peripherals);
        List<String> options = new ArrayList<>(api);
        for (var entry : symbols.entrySet()) {
            // Known functions are offered with an opening parenthesis.
            options.add(entry.getKey() + (entry.getValue().function() ? "(" : ""));
        }
        int dot = prefix.indexOf('.');
        // Only the first dot is used. If the text before it names a variable bound to a
        // peripheral, that peripheral's methods are matched by case-insensitive substring, not by
        // prefix. Each becomes the text LuaScripts.access builds for the variable and method,
        // followed by an opening parenthesis.
        if (dot > 0 && symbols.containsKey(prefix.substring(0, dot)) && symbols.get(prefix.substring(0, dot)).peripheral() != null) {
            String variable = prefix.substring(0, dot);
            String method = prefix.substring(dot + 1).toLowerCase(Locale.ROOT);
            options = symbols.get(variable).peripheral().methods().stream().filter(value -> value.toLowerCase(Locale.ROOT).contains(method)).map(value -> LuaScripts.access(variable, value) + "(").toList();
        } else {
            // An option equal to the prefix is dropped so a finished word does not suggest itself.
            options = options.stream().filter(value -> value.startsWith(prefix) && !value.equals(prefix)).toList();
        }
        // The range also covers identifier characters after the cursor, so accepting a value
        // replaces the rest of the word. Unlike start, end does not cross dots.
        int end = cursor;
        while (end < source.length() && Character.isJavaIdentifierPart(source.charAt(end))) {
            end++;
        }
        // Duplicates from api and symbols collapse, and at most 100 sorted entries are returned.
        return new Suggestions(start, end, !force && prefix.isEmpty() ? List.of() : options.stream().distinct().sorted().limit(100).toList());
    }

    public static String wrapSnippet(ScriptPeripheral peripheral, String source) {
        // A peripheral with aliases is named after its preferred name, otherwise after its type.
        // Characters outside letters, digits and underscore become underscores, so my-screen gives
        // my_screen.
        String base = (peripheral.aliases().isEmpty() ? peripheral.type() : peripheral.preferredName()).replaceAll("[^A-Za-z0-9_]", "_");
        if (!localIdentifier(base)) {
            base = peripheral.type().replaceAll("[^A-Za-z0-9_]", "_");
        }
        // When neither the sanitised preferred name nor the type is a usable local name, a fixed
        // fallback is used.
        if (!localIdentifier(base)) {
            base = "device";
        }
        String name = base;
        // Suffixes start at 2: if device already occurs as a whole word anywhere in the source,
        // including comments and strings, device2, device3 and so on are tried.
        int index = 2;
        while (Pattern.compile("\\b" + Pattern.quote(name) + "\\b").matcher(source).find()) {
            name = base + index;
            index++;
        }
        // The wrap argument is always the preferred name written as a Lua string, even when the
        // variable was named after the type.
        return "local " + name + " = peripheral.wrap(" + LuaScripts.value(GraphValue.string(peripheral.preferredName())) + ")\n";
    }

    /**
     * start and end are source offsets, with end exclusive, as taken from the syntax spans.
     */
    private record Token(String text, int start, int end) {
    }

    /**
     * A name is rejected if it is not a plain identifier, is a keyword, is one of the names listed
     * here, or is the root of a standard entry. That covers entries that begin with the name and a
     * dot or that equal the name followed by an opening parenthesis.
     */
    private static boolean localIdentifier(String name) {
        return name.matches("[A-Za-z_][A-Za-z0-9_]*") && !LuaScripts.keyword(name) && !Set.of("inputs", "outputs", "ports", "output", "node", "execEvent", "gng", "acc", "_G", "_ENV").contains(name)
                && STANDARD.stream().noneMatch(value -> value.startsWith(name + ".") || value.equals(name + "("));
    }

    /**
     * peripheral is set only for a variable assigned peripheral.wrap of a known peripheral or
     * copied from such a variable. function makes the completion end in an opening parenthesis.
     */
    private record Binding(ScriptPeripheral peripheral, boolean function) {
        private static final Binding VARIABLE = new Binding(null, false);
        private static final Binding FUNCTION = new Binding(null, true);
    }

    /**
     * One open block. kind changes in place: for and while become do when their body opens, and
     * any scope reached by until becomes until. braces records the table-constructor nesting at
     * opening, so key = value inside a constructor is not read as an assignment. depth records
     * bracket nesting for closeRepeat, and loopNames holds for variables until do.
     */
    private static final class Scope {
        private String kind;
        private final int braces;
        private final int depth;
        private final Map<String, Binding> names = new LinkedHashMap<>();
        private final List<String> loopNames = new ArrayList<>();

        private Scope(String kind, int braces, int depth) {
            this.kind = kind;
            this.braces = braces;
            this.depth = depth;
        }
    }

    /**
     * Scopes form a stack with the chunk scope at the bottom, which is never popped. Each token
     * either opens or closes a block or may declare names. The surviving scopes are then
     * flattened, outer to inner, into the symbols visible at cursor.
     */
    private static Map<String, Binding> symbols(String source, List<Token> tokens, int cursor, List<ScriptPeripheral> peripherals) {
        List<Scope> scopes = new ArrayList<>();
        scopes.add(new Scope("chunk", 0, 0));
        int braces = 0;
        int depth = 0;
        int previous = 0;
        String last = "";
        for (int index = 0; index < tokens.size(); index++) {
            Token token = tokens.get(index);
            String word = token.text();
            // Each token first checks whether a pending until condition ended in the gap before
            // it.
            closeRepeat(scopes, source.substring(previous, token.start()), last, word, depth);
            previous = token.end();
            last = word;
            // braces counts only table constructors, while depth counts every kind of bracket.
            if (word.equals("{")) {
                braces++;
            }
            if (word.equals("}")) {
                braces--;
            }
            if (List.of("(", "[", "{").contains(word)) {
                depth++;
            }
            if (List.of(")", "]", "}").contains(word)) {
                depth--;
            }
            Scope current = scopes.getLast();
            // Extra end tokens are ignored once only the chunk scope remains.
            if (word.equals("end")) {
                if (scopes.size() > 1) {
                    scopes.removeLast();
                }
            } else if (word.equals("until")) {
                // The innermost scope stays open because the until condition still sees the body's
                // locals, and closeRepeat removes it when the condition ends.
                current.kind = "until";
            } else if (word.equals("else") || word.equals("elseif")) {
                if (scopes.size() > 1 && current.kind.equals("then")) {
                    scopes.removeLast();
                }
                if (word.equals("else")) {
                    scopes.add(new Scope("then", braces, depth));
                }
            } else if (word.equals("then") || word.equals("repeat")) {
                scopes.add(new Scope(word, braces, depth));
            } else if (word.equals("while")) {
                scopes.add(new Scope("while", braces, depth));
            } else if (word.equals("for")) {
                Scope loop = new Scope("for", braces, depth);
                scopes.add(loop);
                int name = index + 1;
                while (name < tokens.size() && identifier(tokens.get(name).text())) {
                    loop.loopNames.add(tokens.get(name).text());
                    if (name + 1 < tokens.size() && tokens.get(name + 1).text().equals(",")) {
                        name += 2;
                    } else {
                        break;
                    }
                }
                // Scanning resumes after the last loop variable.
                index = Math.min(name, tokens.size() - 1);
            } else if (word.equals("do")) {
                // do after for or while reuses the loop scope and declares the stored loop names
                // in it; any other do opens a plain block.
                if (current.kind.equals("for") || current.kind.equals("while")) {
                    current.kind = "do";
                    current.loopNames.forEach(loopName -> current.names.put(loopName, Binding.VARIABLE));
                } else {
                    scopes.add(new Scope("do", braces, depth));
                }
            } else if (word.equals("function")) {
                // A function name can be a dotted or colon path. It is declared as a function in
                // the current scope when preceded by local, otherwise in the nearest scope already
                // declaring its root, falling back to the chunk scope. Anonymous functions still
                // open a scope.
                int arg = index + 1;
                String name = "";
                if (arg < tokens.size() && identifier(tokens.get(arg).text())) {
                    name = tokens.get(arg++).text();
                    while (arg + 1 < tokens.size() && List.of(".", ":").contains(tokens.get(arg).text()) && identifier(tokens.get(arg + 1).text())) {
                        name += tokens.get(arg).text() + tokens.get(arg + 1).text();
                        arg += 2;
                    }
                    boolean local = index > 0 && tokens.get(index - 1).text().equals("local");
                    define(local ? current : scope(scopes, name), name, Binding.FUNCTION);
                }
                Scope function = new Scope("function", braces, depth);
                scopes.add(function);
                // A colon in the name makes the function a method, so self is declared in its
                // body.
                if (name.contains(":")) {
                    function.names.put("self", Binding.VARIABLE);
                }
                // Parameters up to the closing parenthesis become locals of the function scope,
                // and scanning resumes at that parenthesis.
                if (arg < tokens.size() && tokens.get(arg).text().equals("(")) {
                    while (++arg < tokens.size() && !tokens.get(arg).text().equals(")")) {
                        String parameter = tokens.get(arg).text();
                        if (identifier(parameter)) {
                            function.names.put(parameter, Binding.VARIABLE);
                        }
                    }
                    index = Math.min(arg, tokens.size() - 1);
                }
            } else {
                boolean local = word.equals("local");
                // Reached for local not followed by function, which is left to the function
                // branch. Also reached for a bare identifier that is outside any table constructor
                // opened in this scope and is not a field after a dot or colon.
                if ((!local || index + 1 >= tokens.size() || !tokens.get(index + 1).text().equals("function")) && (local || identifier(word) && braces <= current.braces && (index <= 0 || !List.of(".", ":").contains(tokens.get(index - 1).text())))) {
                    int pos = local ? index + 1 : index;
                    List<String> names = new ArrayList<>();
                    while (pos < tokens.size() && identifier(tokens.get(pos).text())) {
                        String name = tokens.get(pos++).text();
                        while (pos + 1 < tokens.size() && List.of(".", ":").contains(tokens.get(pos).text()) && identifier(tokens.get(pos + 1).text())) {
                            name += tokens.get(pos).text() + tokens.get(pos + 1).text();
                            pos += 2;
                        }
                        names.add(name);
                        if (pos < tokens.size() && tokens.get(pos).text().equals(",")) {
                            pos++;
                        } else {
                            break;
                        }
                    }
                    // A lone equals sign counts as assignment; one followed by another equals sign
                    // is a comparison.
                    boolean assignment = pos < tokens.size() && tokens.get(pos).text().equals("=") && (pos + 1 >= tokens.size() || !tokens.get(pos + 1).text().equals("="));
                    // A plain statement such as a call declares nothing, while local without a
                    // value still declares its names as plain variables.
                    if (!local && !assignment || names.isEmpty()) {
                        continue;
                    }
                    List<Binding> bindings = new ArrayList<>();
                    // The values are walked in step with the names. In local a, b =
                    // peripheral.wrap("x"), 5 the name a takes the wrap binding and nextValue
                    // moves to 5 for b.
                    int value = pos + 1;
                    for (int name = 0; name < names.size(); name++) {
                        bindings.add(assignment ? binding(tokens, value, scopes, peripherals) : Binding.VARIABLE);
                        if (name + 1 < names.size()) {
                            value = nextValue(source, tokens, value);
                        }
                    }
                    for (int name = 0; name < names.size(); name++) {
                        define(local ? current : scope(scopes, names.get(name)), names.get(name), bindings.get(name));
                    }
                    // Name tokens are skipped, but the value tokens are still scanned, so
                    // functions and blocks in them open scopes.
                    index = Math.max(index, pos - 1);
                }
            }
        }
        // A final check uses the text up to the cursor with no next token, so an until condition
        // ended by a line break before the cursor is closed.
        closeRepeat(scopes, source.substring(Math.min(previous, cursor), cursor), last, "", depth);
        Map<String, Binding> res = new LinkedHashMap<>();
        // A name declared in an inner scope hides dotted or colon members of the same root
        // gathered from outer scopes. For example, a local t hides the global t.x.
        for (Scope scope : scopes) {
            scope.names.forEach((declared, binding) -> {
                if (scope != scopes.getFirst()) {
                    res.keySet().removeIf(value -> value.startsWith(declared + ".") || value.startsWith(declared + ":"));
                }
                res.put(declared, binding);
            });
        }
        return res;
    }

    /**
     * The binding is inferred from the first tokens of the value expression only.
     */
    private static Binding binding(List<Token> tokens, int index, List<Scope> scopes, List<ScriptPeripheral> peripherals) {
        if (index >= tokens.size()) {
            return Binding.VARIABLE;
        }
        String word = tokens.get(index).text();
        if (word.equals("function")) {
            return Binding.FUNCTION;
        }
        // The match is exactly peripheral.wrap(arg) with one argument token. A non-literal
        // argument unquotes to an empty name, and when no peripheral accepts the name the binding
        // has a null peripheral.
        if (sequence(tokens, index, "peripheral", ".", "wrap", "(") && index + 5 < tokens.size() && tokens.get(index + 5).text().equals(")")) {
            String name = unquote(tokens.get(index + 4).text());
            return new Binding(peripherals.stream().filter(value -> value.accepts(name)).findFirst().orElse(null), false);
        }
        if (!identifier(word)) {
            return Binding.VARIABLE;
        }
        int pos = index + 1;
        while (pos + 1 < tokens.size() && List.of(".", ":").contains(tokens.get(pos).text()) && identifier(tokens.get(pos + 1).text())) {
            word += tokens.get(pos).text() + tokens.get(pos + 1).text();
            pos += 2;
        }
        // A path that is called, indexed or extended further yields an unknown result, so it is a
        // plain variable.
        if (pos < tokens.size() && List.of("(", "[", "{", ".", ":").contains(tokens.get(pos).text())) {
            return Binding.VARIABLE;
        }
        // A bare path copies the binding it refers to, so local m = mon keeps mon's peripheral.
        return scope(scopes, word).names.getOrDefault(word, Binding.VARIABLE);
    }

    private static Scope scope(List<Scope> scopes, String name) {
        // Lookup uses the root before the first dot or colon and falls back to the chunk scope for
        // globals.
        String root = name.split("[.:]", 2)[0];
        for (int index = scopes.size() - 1; index >= 0; index--) {
            if (scopes.get(index).names.containsKey(root)) {
                return scopes.get(index);
            }
        }
        return scopes.getFirst();
    }

    private static void define(Scope scope, String name, Binding binding) {
        // Redefining a name drops its recorded members so stale fields do not outlive the new
        // value.
        if (scope.names.containsKey(name)) {
            scope.names.keySet().removeIf(value -> value.startsWith(name + ".") || value.startsWith(name + ":"));
        }
        scope.names.put(name, binding);
    }

    private static boolean identifier(String text) {
        // Only ASCII letters, digits and underscores are accepted, with no leading digit and no
        // keyword.
        if (text.isEmpty() || text.charAt(0) != '_' && (text.charAt(0) < 'A' || text.charAt(0) > 'Z') && (text.charAt(0) < 'a' || text.charAt(0) > 'z')) {
            return false;
        }
        for (int index = 1; index < text.length(); index++) {
            char character = text.charAt(index);
            if (character != '_' && (character < 'A' || character > 'Z') && (character < 'a' || character > 'z') && (character < '0' || character > '9')) {
                return false;
            }
        }
        return !LuaScripts.keyword(text);
    }

    /**
     * Returns the index just after the top-level comma ending the expression at start, or
     * tokens.size() when the expression ends first. It ends at a semicolon, an unmatched closing
     * bracket or end, or a line break that neither follows a continuation token nor precedes a
     * binary operator.
     */
    private static int nextValue(String source, List<Token> tokens, int start) {
        int depth = 0;
        int blocks = 0;
        for (int index = start; index < tokens.size(); index++) {
            String word = tokens.get(index).text();
            if (index > start && depth == 0 && blocks == 0 && source.substring(tokens.get(index - 1).end(), tokens.get(index).start()).contains("\n")
                    && !continuation(tokens.get(index - 1).text()) && !List.of("and", "or", "+", "-", "*", "/", "%", "^", ".").contains(word)) {
                break;
            }
            if (List.of("(", "[", "{").contains(word)) {
                depth++;
            }
            if (List.of(")", "]", "}").contains(word)) {
                depth--;
            }
            if (List.of("function", "then", "do", "repeat").contains(word)) {
                blocks++;
            }
            if (List.of("end", "until", "elseif").contains(word)) {
                blocks--;
            }
            if (depth == 0 && blocks == 0 && word.equals(",")) {
                return index + 1;
            }
            if (depth < 0 || blocks < 0 || word.equals(";")) {
                break;
            }
        }
        return tokens.size();
    }

    private static void closeRepeat(List<Scope> scopes, String gap, String previous, String next, int depth) {
        // Only an until scope is closed, and only once bracket nesting has returned to the level
        // recorded when it was opened.
        if (scopes.size() <= 1 || !scopes.getLast().kind.equals("until") || depth != scopes.getLast().depth) {
            return;
        }
        // The condition ends at these tokens, or at a line break when the previous token does not
        // continue the expression and the next does not start with an operator.
        if (List.of(";", "end", "else", "elseif").contains(next)) {
            scopes.removeLast();
        } else if (gap.contains("\n") && !continuation(previous) && !List.of("and", "or", "+", "-", "*", "/", "%", "^", ".", ";").contains(next)) {
            scopes.removeLast();
        }
    }

    /**
     * Tokens after which an expression is expected to continue onto the next line.
     */
    private static boolean continuation(String word) {
        return List.of("until", "and", "or", "not", "=", "<", ">", "~", "+", "-", "*", "/", "%", "^", ".", ",", "(", "[", "{").contains(word);
    }

    private static List<Token> tokens(String source) {
        // Comment spans and whitespace-only spans are dropped, so token positions stay source
        // offsets while neighbouring tokens are adjacent in the list.
        return LuaSyntax.spans(source).stream().filter(span -> span.kind() != LuaSyntax.Kind.COMMENT && !source.substring(span.start(), span.end()).isBlank())
                .map(span -> new Token(source.substring(span.start(), span.end()), span.start(), span.end())).toList();
    }

    private static boolean ends(List<Token> tokens, String... values) {
        return tokens.size() >= values.length && sequence(tokens, tokens.size() - values.length, values);
    }

    private static boolean sequence(List<Token> tokens, int start, String... values) {
        // A run that would pass the end of the list never matches.
        if (start + values.length > tokens.size()) {
            return false;
        }
        for (int index = 0; index < values.length; index++) {
            if (!tokens.get(start + index).text().equals(values[index])) {
                return false;
            }
        }
        return true;
    }

    private static String unquote(String value) {
        // Only text wrapped in matching single or double quotes is decoded; anything else yields
        // an empty string.
        if (value.length() < 2 || value.charAt(value.length() - 1) != value.charAt(0) || value.charAt(0) != '\'' && value.charAt(0) != '"') {
            return "";
        }
        StringBuilder res = new StringBuilder();
        for (int index = 1; index < value.length() - 1; index++) {
            char character = value.charAt(index);
            // A backslash in last position inside the quotes is kept as is. Decimal escapes take
            // up to three digits, so "a\65" decodes to aA. The letters n, r and t map to control
            // characters, and any other escaped character stands for itself.
            if (character == '\\' && index < value.length() - 2) {
                character = value.charAt(++index);
                if (Character.isDigit(character)) {
                    int end = index + 1;
                    while (end < Math.min(index + 3, value.length() - 1) && Character.isDigit(value.charAt(end))) {
                        end++;
                    }
                    res.append((char) Integer.parseInt(value.substring(index, end)));
                    index = end - 1;
                    continue;
                }
                character = switch (character) {
                    case 'n' -> '\n';
                    case 'r' -> '\r';
                    case 't' -> '\t';
                    default -> character;
                };
            }
            res.append(character);
        }
        return res.toString();
    }

    private static List<String> read() {
        // The resource is looked up relative to this class's package and read as UTF-8.
        try (InputStream stream = LuaCompletions.class.getResourceAsStream("completions.txt")) {
            return stream == null ? List.of() : new String(stream.readAllBytes(), StandardCharsets.UTF_8).lines().filter(value -> !value.isBlank()).toList();
        } catch (IOException ex) {
            return List.of();
        }
    }
}
