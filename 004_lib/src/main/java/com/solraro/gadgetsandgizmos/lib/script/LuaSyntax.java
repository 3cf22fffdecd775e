/*
 * Splits Lua source into contiguous, non-overlapping spans tagged as text, keyword, string,
 * comment or number. spans walks the text once: it picks a token kind from the current character
 * and moves idx to the end of that token. longEnd finds where a bracketed block ends and serves
 * both long comments and long strings. Every branch advances at least one character, so the spans
 * always cover the whole input, and each character that starts no token becomes its own
 * one-character TEXT span.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides deterministic Lua syntax spans for every valid editor source.
 */
public final class LuaSyntax {
    private LuaSyntax() {
    }

    /**
     * Supported source token kinds.
     */
    public enum Kind {
        TEXT,
        KEYWORD,
        STRING,
        COMMENT,
        NUMBER
    }

    /**
     * Half-open UTF-16 span.
     *
     * @param start inclusive start index
     * @param end exclusive end index
     * @param kind token kind
     */
    public record Span(int start, int end, Kind kind) {
    }

    /**
     * Splits source text into contiguous spans.
     *
     * @param src script source
     * @return immutable contiguous spans covering every input character
     */
    public static List<Span> spans(String src) {
        var res = new ArrayList<Span>();
        var idx = 0;
        while (idx < src.length()) {
            var start = idx;
            var ch = src.charAt(idx);
            var kind = Kind.TEXT;
            // The comment test runs before the other cases. After the two dashes, longEnd checks
            // for a block comment such as --[[ ... ]]. Otherwise the comment stops just before the
            // newline, so the newline becomes a separate TEXT span.
            if (src.startsWith("--", idx)) {
                kind = Kind.COMMENT;
                idx += 2;
                var end = longEnd(src, idx);
                if (end >= 0) idx = end;
                else while (idx < src.length() && src.charAt(idx) != '\n') idx++;
            } else if (ch == '\'' || ch == '"') {
                kind = Kind.STRING;
                idx++;
                while (idx < src.length()) {
                    var next = src.charAt(idx++);
                    // A backslash consumes the next character, so an escaped quote does not close
                    // the string. An unterminated string runs to the end of the source.
                    if (next == '\\' && idx < src.length()) idx++;
                    else if (next == ch) break;
                }
            } else if (ch == '[' && longEnd(src, idx) >= 0) {
                kind = Kind.STRING;
                idx = longEnd(src, idx);
            } else if (Character.isLetter(ch) || ch == '_') {
                // Identifier characters are letters, digits and underscores. The whole word
                // becomes KEYWORD only when LuaScripts.keyword accepts it.
                idx++;
                while (idx < src.length() && (Character.isLetterOrDigit(src.charAt(idx)) || src.charAt(idx) == '_')) idx++;
                if (LuaScripts.keyword(src.substring(start, idx))) kind = Kind.KEYWORD;
            } else if (Character.isDigit(ch)) {
                kind = Kind.NUMBER;
                idx++;
                while (idx < src.length()) {
                    var next = src.charAt(idx);
                    // Numbers take in letters, digits and single dots, but stop before "..". So
                    // "1..2" gives NUMBER "1", two TEXT dots and NUMBER "2". A sign directly after
                    // e, E, p or P stays inside the number, so "1e-5" is one span.
                    if (Character.isLetterOrDigit(next) || (next == '.' && !src.startsWith("..", idx))) idx++;
                    else if ((next == '+' || next == '-') && "eEpP".indexOf(src.charAt(idx - 1)) >= 0) idx++;
                    else break;
                }
            } else idx++;
            res.add(new Span(start, idx, kind));
        }
        // The result is an immutable copy, as the Javadoc promises.
        return List.copyOf(res);
    }

    /**
     * Returns the index just past the matching close bracket, the source length when it is never
     * closed, or -1 when start is not an opening long bracket. For "[==[ab]==]" at 0, the close is
     * "]==]", found at 6, so the result is 10.
     */
    private static int longEnd(String src, int start) {
        if (start >= src.length() || src.charAt(start) != '[') return -1;
        var idx = start + 1;
        while (idx < src.length() && src.charAt(idx) == '=') idx++;
        if (idx >= src.length() || src.charAt(idx) != '[') return -1;
        var close = "]" + src.substring(start + 1, idx) + "]";
        var end = src.indexOf(close, idx + 1);
        return end < 0 ? src.length() : end + close.length();
    }
}
