/*
 * Computes editor indentation for Lua by replaying the keyword spans from LuaSyntax through a
 * stack of open blocks, each holding the leading whitespace of its opener's line. newLineIndent
 * replays up to the cursor to choose padding for a new line. alignClosers replays through the
 * edited lines to snap end, until, else and elseif lines onto their opener's indentation. Both
 * rely on closer to match a word against the innermost block and on advance to push, mark or pop
 * blocks.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.ArrayList;
import java.util.List;

/// Indents a new Lua line and keeps matching block enders aligned.
public final class LuaIndentation {
    public static final String INDENT = "\t";

    private LuaIndentation() {
    }

    /// New line padding before the cursor.
    public static String newLineIndent(String text, int cursor) {
        // An out-of-range cursor is clamped, so -3 becomes 0 and a position past the end becomes
        // text.length().
        cursor = Math.clamp(cursor, 0, text.length());
        int line = lineStart(text, cursor);
        // The cursor line's own whitespace is the answer when nothing on that line opens or closes
        // a block.
        String base = leading(text, line);
        List<Block> stack = new ArrayList<>();
        String keyword = null;
        Block line_opener = null;
        for (LuaSyntax.Span c : LuaSyntax.spans(text)) {
            if (c.start() >= cursor) break;
            // Only keywords that end at or before the cursor count, so a word the cursor sits
            // inside is ignored.
            if (c.kind() == LuaSyntax.Kind.KEYWORD && c.end() <= cursor) {
                String word = text.substring(c.start(), c.end());
                int s = lineStart(text, c.start());
                String close = closer(stack, word);
                // closer runs before advance pops, so it yields the indent of the block this word
                // ends.
                if (s == line && first(text, s, c.start()) && close != null) {
                    keyword = close;
                    line_opener = word.equals("else") || word.equals("elseif") ? stack.getLast() : null;
                }
                advance(stack, word, leading(text, s), s);
            }
        }
        if (keyword != null) {
            // An else or elseif does not pop its if, so the next line goes one level deeper:
            // "\telse" inside an if at "\t" gives "\t\t". An end or until line just takes the
            // opener's indent.
            return keyword + (line_opener != null && stack.contains(line_opener) ? INDENT : "");
        }
        // For "if x then" with the cursor at its end, the if opened on this line and has a body,
        // so the result is its indent plus a tab; "for i = 1, 3" without do has no body yet and
        // keeps the base indent.
        if (!stack.isEmpty()) {
            Block block = stack.getLast();
            // A block whose body opened on this line indents the next line one level deeper.
            if (block.line == line && block.body) return block.indent + INDENT;
        }
        return base;
    }

    /// Aligns edited `end`, `until`, `else`, and `elseif` lines with their openers.
    public static Edit alignClosers(String text, int start, int end) {
        start = Math.clamp(start, 0, text.length());
        end = Math.clamp(end, start, text.length());
        int first = lineStart(text, start), last = lineStart(text, end);
        List<Block> stack = new ArrayList<>();
        List<Change> changes = new ArrayList<>();
        // The scan starts at the top of the text so blocks opened before the range are on the
        // stack, and it stops after the last edited line.
        for (LuaSyntax.Span c : LuaSyntax.spans(text)) {
            if (c.kind() != LuaSyntax.Kind.KEYWORD) continue;
            int line = lineStart(text, c.start());
            if (line > last) break;
            String word = text.substring(c.start(), c.end());
            String ind = leading(text, line), close = closer(stack, word);
            // Only a line's first keyword can qualify, so each line gets at most one change.
            if (line >= first && close != null && first(text, line, c.start()) && !ind.equals(close)) {
                changes.add(new Change(line, line + ind.length(), close));
            }
            advance(stack, word, close != null && first(text, line, c.start()) ? close : ind, line);
        }
        StringBuilder out = new StringBuilder(text);
        int result = end;
        // Changes are applied last to first so earlier offsets stay valid; each one ending at or
        // before end shifts the cursor by its length difference, e.g. "\t" replaced by "" moves it
        // back one.
        for (int i = changes.size() - 1; i >= 0; i -= 1) {
            Change c = changes.get(i);
            out.replace(c.start(), c.end(), c.indent());
            if (c.end() <= end) result += c.indent().length() - c.end() + c.start();
        }
        // An edit that would exceed MAX_SOURCE_LENGTH returns the text and cursor unchanged.
        return out.length() > LuaScripts.MAX_SOURCE_LENGTH ?
                new Edit(text, end) : new Edit(out.toString(), Math.clamp(result, 0, out.length()));
    }

    /**
     * Removes a leading tab, or else up to four leading spaces, so six spaces become two.
     */
    public static String outdent(String line) {
        if (line.startsWith(INDENT)) return line.substring(INDENT.length());
        int spaces = 0;
        while (spaces < Math.min(4, line.length()) && line.charAt(spaces) == ' ') spaces++;
        return line.substring(spaces);
    }

    /**
     * end closes anything but repeat, until only repeat, else and elseif only an if; an empty
     * stack closes nothing.
     */
    private static String closer(List<Block> stack, String word) {
        if (stack.isEmpty()) return null;
        Block c = stack.getLast();
        return switch (word) {
            case "end" -> !c.kind.equals("repeat") ? c.indent : null;
            case "until" -> c.kind.equals("repeat") ? c.indent : null;
            case "else", "elseif" -> c.kind.equals("if") ? c.indent : null;
            default -> null;
        };
    }

    /**
     * if, for and while wait for then or do before their body starts, while function and repeat
     * start one at once. A do with no pending for or while opens its own block, and a non-matching
     * end leaves the stack alone.
     */
    private static void advance(List<Block> stack, String word, String indent, int line) {
        switch (word) {
            case "if", "for", "while" -> stack.add(new Block(word, indent, line, false));
            case "function", "repeat" -> stack.add(new Block(word, indent, line, true));
            case "then" -> {
                if (!stack.isEmpty() && stack.getLast().kind.equals("if"))
                    stack.getLast().body = true;
            }
            case "do" -> {
                if (!stack.isEmpty() && !stack.getLast().body &&
                    (stack.getLast().kind.equals("for") || stack.getLast().kind.equals("while")))
                    stack.getLast().body = true;
                else stack.add(new Block(word, indent, line, true));
            }
            case "end", "until" -> {
                if (closer(stack, word) != null) stack.removeLast();
            }
            default -> {
            }
        }
    }

    /**
     * pos 0 gives 0, since lastIndexOf from -1 returns -1; a pos right after a newline belongs to
     * the next line.
     */
    private static int lineStart(String text, int pos) {
        return text.lastIndexOf('\n', Math.max(-1, pos - 1)) + 1;
    }

    private static String leading(String text, int line) {
        int i = line;
        while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) i++;
        return text.substring(line, i);
    }

    private static boolean first(String text, int line, int pos) {
        return line + leading(text, line).length() == pos;
    }

    private record Change(int start, int end, String indent) {
    }

    /**
     * indent is the whitespace of the opener's line, line is that line's start offset, and body
     * tells whether the body has begun.
     */
    private static final class Block {
        private final String kind;
        private final String indent;
        private final int line;
        private boolean body;

        private Block(String kind, String indent, int line, boolean body) {
            this.kind = kind;
            this.indent = indent;
            this.line = line;
            this.body = body;
        }
    }

    public record Edit(String source, int cursor) {
    }
}
