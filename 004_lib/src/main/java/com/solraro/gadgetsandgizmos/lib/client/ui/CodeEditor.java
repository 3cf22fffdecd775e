/*
 * Implements a Lua source editor widget drawn with GuiGraphics: it holds the text, a cursor and
 * anchor that bound the selection, a vertical line scroll, a horizontal pixel offset, undo/redo
 * history and a completion popup. Every edit passes through insert, which splices the selection,
 * caps the length, realigns closers through LuaIndentation and records a snapshot; update then
 * recomputes syntax spans, scrolls the caret into view and notifies the changed callback. The
 * owner must call bounds before render or input, because all layout and hit testing read the
 * stored rectangle. keyPressed and charTyped route keys and characters, suggest fills the match
 * list, and Tab, Enter, arrows, wheel and clicks then act on that list.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.script.LuaCompletions;
import com.solraro.gadgetsandgizmos.lib.script.LuaIndentation;
import com.solraro.gadgetsandgizmos.lib.script.LuaSyntax;
import com.solraro.gadgetsandgizmos.lib.script.ScriptPeripheral;
import com.solraro.gadgetsandgizmos.lib.script.ScriptTextLayout;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import org.lwjgl.glfw.GLFW;

public final class CodeEditor {
    private final Font font;
    private final Consumer<String> changed;
    /**
     * Both stacks keep the newest snapshot at the tail; insert trims undo to 100 entries from the
     * head, and history moves one snapshot at a time between them.
     */
    private final ArrayDeque<Snapshot> undo = new ArrayDeque<>();
    private final ArrayDeque<Snapshot> redo = new ArrayDeque<>();
    /**
     * insert turns "\r\n" and '\r' into '\n' before splicing, but source(String) stores its value
     * unchanged.
     */
    private String text = "";
    /**
     * Recomputed after every text change. render walks the spans in list order and stops at the
     * first one starting past the current line.
     */
    private List<LuaSyntax.Span> spans = List.of();
    private List<String> completions = List.of();
    /**
     * An empty list means the popup is closed, so clicks, scrolling, most keys and focus loss
     * clear it.
     */
    private List<String> matches = List.of();
    private List<ScriptPeripheral> peripherals = List.of();
    /**
     * Offsets of the text that complete replaces with the chosen match, as reported by
     * LuaCompletions.
     */
    private int completionStart;
    private int completionEnd;
    /**
     * suggestion is the highlighted match index, suggestionScroll the first visible popup row, and
     * suggestionWheel the leftover fraction of wheel movement not yet turned into whole rows.
     */
    private int suggestion;
    private int suggestionScroll;
    private double suggestionWheel;
    /**
     * Character offsets into text; equal values mean no selection, otherwise the selection spans
     * min to max.
     */
    private int cursor;
    private int anchor;
    /**
     * scroll counts whole lines, while horizontal is a pixel offset into the text area.
     */
    private int scroll;
    private int horizontal;
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean focused = true;
    private boolean dragging;
    private boolean draggingHorizontal;
    /**
     * Set by the Ctrl+Space key press so that the space character event that follows it inserts
     * nothing.
     */
    private boolean suppressSuggestionSpace;
    /**
     * When null, the status line is drawn inside the bottom of the editor and the scroll bar moves
     * up to sit above it.
     */
    private ScriptEditorWorkspace.Rect statusBounds;
    private HelpModalStyle style = new HelpModalStyle(
            0xFF121923, 0xFF1B2532, 0xFF36516D, 0xFFDCE6F2,
            0xFF95A9BF, 0xFFC29BFF);

    public CodeEditor(Font font, Consumer<String> changed) {
        this.font = font;
        this.changed = changed;
    }

    public void source(String val) {
        source(val, false);
    }

    /**
     * With reset false, identical text is a no-op that keeps cursor and history. Any other call
     * replaces the text and drops positions, scroll, history and the popup, and reset also
     * refocuses even when the text is unchanged.
     */
    public void source(String val, boolean reset) {
        if (!reset && text.equals(val))
            return;
        if (reset)
            focused = true;

        text = val;
        spans = LuaSyntax.spans(text);
        anchor = 0;
        cursor = 0;
        horizontal = 0;
        scroll = 0;
        undo.clear();
        redo.clear();
        matches = List.of();
        suppressSuggestionSpace = false;
    }

    public void appearance(HelpModalStyle style) {
        this.style = style;
    }

    public String source() {
        return text;
    }

    /**
     * The deques are copied into lists so later edits do not change the returned state.
     */
    public State state() {
        return new State(text, cursor, anchor, scroll, horizontal,
                List.copyOf(undo), List.copyOf(redo));
    }

    /**
     * Ignored for null or for a state whose text differs, because its offsets and history would
     * then refer to other text.
     */
    public void restore(State state) {
        if (state == null || !text.equals(state.text))
            return;
        cursor = state.cursor;
        anchor = state.anchor;
        scroll = state.scroll;
        horizontal = state.horizontal;
        undo.clear();
        undo.addAll(state.undo);
        redo.clear();
        redo.addAll(state.redo);
        matches = List.of();
    }

    public static final class State {
        private final String text;
        private final int cursor;
        private final int anchor;
        private final int scroll;
        private final int horizontal;
        private final List<Snapshot> undo;
        private final List<Snapshot> redo;

        private State(String text, int cursor, int anchor, int scroll,
                int horizontal, List<Snapshot> undo, List<Snapshot> redo) {
            this.text = text;
            this.cursor = cursor;
            this.anchor = anchor;
            this.scroll = scroll;
            this.horizontal = horizontal;
            this.undo = undo;
            this.redo = redo;
        }
    }

    /**
     * Losing focus ends any drag and closes the popup, so a later mouse move cannot keep
     * selecting.
     */
    public void focused(boolean val) {
        focused = val;
        if (!val) {
            dragging = false;
            draggingHorizontal = false;
            matches = List.of();
            suppressSuggestionSpace = false;
        }
    }

    public boolean focused() {
        return focused;
    }

    public int horizontalOffset() {
        return horizontal;
    }

    /**
     * Width of the widest line minus the text area width, plus an 8 px margin. Example: a longest
     * line of 500 px, width 300 and gutter 32 give 500 - 300 + 32 + 8 = 240.
     */
    private int horizontalLimit() {
        int longest = Arrays.stream(lines()).mapToInt(line -> layout(line).width())
                .max().orElse(0);
        return Math.max(0, longest - width + gutter() + 8);
    }

    private int scrollBarY() {
        return statusBounds == null ? y + height - font.lineHeight - 10
                : y + height - 8;
    }

    public void statusBounds(ScriptEditorWorkspace.Rect rect) {
        statusBounds = rect;
    }

    /**
     * Counts Control from the event modifiers, Command on macOS, or the live keyboard state, so
     * shortcuts also work when callers pass 0.
     */
    static boolean controlDown(int modifiers) {
        return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0 ||
                (Minecraft.ON_OSX && (modifiers & GLFW.GLFW_MOD_SUPER) != 0) ||
                Screen.hasControlDown();
    }

    /**
     * Maps the mouse position across the track to a proportional offset. Example: a 200 px track,
     * the mouse 50 px into it and a limit of 240 give a ratio of 0.25 and an offset of 60.
     */
    private void scrollHorizontal(double mx) {
        double ratio = Math.clamp((mx - x - gutter()) /
                Math.max(1, width - gutter()), 0, 1);
        horizontal = (int) (ratio * horizontalLimit());
    }

    public void completions(Collection<String> vals) {
        // Duplicates are removed and the names sorted, so the list handed to LuaCompletions is
        // stable.
        completions = vals.stream().distinct().sorted().toList();
    }

    public void peripherals(List<ScriptPeripheral> vals) {
        peripherals = List.copyOf(vals);
    }

    public void bounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    private int lineHeight() {
        return font.lineHeight + 3;
    }

    private int gutter() {
        // At least 32 px, widening as the line count gains digits so numbers never overlap the
        // text.
        return Math.max(32, font.width(Integer.toString(lines().length)) + 12);
    }

    private ScriptTextLayout.Line layout(String line) {
        // Each code point is measured on its own with the font, and ScriptTextLayout builds pixel
        // positions from those widths.
        return ScriptTextLayout.line(line,
                point -> font.width(Character.toString(point)));
    }

    private String[] lines() {
        // The -1 limit keeps trailing empty strings, so a final newline yields an empty last line
        // and each line's start is the previous start plus its length plus one.
        return text.split("\n", -1);
    }

    private int lineStart(int pos) {
        // Searching from pos - 1 means a position right after a newline starts its own line, while
        // a position on a newline belongs to the line before. Example: in "ab\ncd", lineStart(3)
        // is 3 and lineStart(2) is 0.
        return text.lastIndexOf('\n', Math.max(-1, pos - 1)) + 1;
    }

    private int lineEnd(int pos) {
        int index = text.indexOf('\n', pos);
        return index < 0 ? text.length() : index;
    }

    private int line(int pos) {
        // Counts the newlines before pos by scanning the text each time it is called.
        return (int) text.substring(0, pos).chars().filter(ch -> ch == '\n').count();
    }

    private boolean contains(double mx, double my) {
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    public void render(GuiGraphics g) {
        // The minimum coordinates place the mouse where no suggestion row can count as hovered.
        render(g, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public void render(GuiGraphics g, int mx, int my) {
        g.fill(x, y, x + width, y + height, style.background());
        int gutter = gutter();
        g.fill(x, y, x + gutter - 4, y + height, style.panel());
        try (GuiPoseScissor outerClip = GuiPoseScissor.push(g, x, y,
                x + width, y + height)) {
            var lines = lines();
            // pos tracks the character offset where each line starts, advanced after each line by
            // its length plus one for the newline.
            int pos = 0;
            int selectionStart = Math.min(cursor, anchor);
            int selectionEnd = Math.max(cursor, anchor);

            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                int lineY = y + 4 + (i - scroll) * lineHeight();
                // Culls lines above the editor and lines that would reach the scroll bar strip.
                if (lineY + lineHeight() > y && lineY < scrollBarY() - font.lineHeight) {
                    int lineX = x + gutter - horizontal;
                    var layout = layout(line);
                    g.drawString(font, Integer.toString(i + 1),
                            x + gutter - 8 - font.width(Integer.toString(i + 1)),
                            lineY, style.muted(), false);

                    try (GuiPoseScissor rowClip = GuiPoseScissor.push(g, x + gutter,
                            y, x + width, scrollBarY())) {
                        // The selection touches this line when it starts no later than the line
                        // end and ends after the line start. Example: line "ab" at offset 0 with
                        // selection 1 to 5 fills columns 1 to 2 plus 4 px, which marks the newline
                        // as selected too.
                        if (selectionStart <= pos + line.length() &&
                                selectionEnd > pos) {
                            int start = Math.max(0, selectionStart - pos);
                            int end = Math.min(line.length(), selectionEnd - pos);
                            g.fill(lineX + layout.x(start), lineY - 1,
                                    lineX + layout.x(end)
                                            + (selectionEnd > pos + line.length() ? 4 : 0),
                                    lineY + lineHeight() - 1,
                                    style.border());
                        }
                        // Each span is cut to this line's range and drawn in the color CodePreview
                        // gives for its kind.
                        for (var span : spans) {
                            if (span.end() <= pos)
                                continue;
                            if (span.start() >= pos + line.length()) {
                                break;
                            }
                            int start = Math.max(pos, span.start());
                            int end = Math.min(pos + line.length(), span.end());
                            int color = CodePreview.color(span.kind(),
                                    style.text(), style.muted());
                            drawSpan(g, line, start - pos, end - pos, lineX,
                                    lineY, color, layout);
                        }
                        // The caret blinks, visible for 550 ms of every second. Because the next
                        // line starts one past the newline, an end-of-line caret is drawn on one
                        // line only.
                        if (focused && cursor >= pos &&
                                cursor <= pos + line.length() &&
                                System.currentTimeMillis() % 1000 < 550) {
                            int caretX = lineX + layout.x(cursor - pos);
                            g.fill(caretX, lineY - 1, caretX + 1,
                                    lineY + font.lineHeight + 1, style.text());
                        }
                    }
                }
                pos += line.length() + 1;
            }
            if (horizontalLimit() > 0) {
                int trackX = x + gutter;
                int trackWidth = width - gutter;
                // Clamped here as well, because a resize or an edit can shrink the limit below the
                // stored offset.
                horizontal = Math.clamp(horizontal, 0, horizontalLimit());
                g.fill(trackX, scrollBarY(), x + width,
                        scrollBarY() + 5, style.panel());
                // The thumb shrinks as the limit grows, with a minimum of 14 px. Example: a 200 px
                // track and limit 240 give 200 * 200 / 440 = 90 px, and an offset of 60 places it
                // at 60 / 240 * 110 = 27 px.
                int thumb = Math.max(14, trackWidth * trackWidth /
                        (trackWidth + horizontalLimit()));
                int offset = (int) ((double) horizontal / horizontalLimit() *
                        (trackWidth - thumb));
                g.fill(trackX + offset, scrollBarY(),
                        trackX + offset + thumb, scrollBarY() + 5,
                        style.border());
            }
        }
        ScriptEditorWorkspace.Rect status = statusBounds == null
                ? new ScriptEditorWorkspace.Rect(x + 5, y + height -
                        font.lineHeight - 2, Math.max(0, width - 10),
                        font.lineHeight)
                : statusBounds;
        if (status.width() > 0 && status.height() > 0) {
            int currentLine = line(cursor);
            // Col is the column ScriptTextLayout reports for the characters before the caret on
            // its line, so it can differ from the raw character count.
            int column = layout(text.substring(lineStart(cursor), cursor))
                    .column(cursor - lineStart(cursor));
            String status_text = "Ln " + (currentLine + 1) + ", Col " +
                    (column + 1) +
                    "   Tab: complete   Ctrl+Space: suggestions";
            try (GuiPoseScissor clip = GuiPoseScissor.push(g, status.x(),
                    status.y(), status.right(), status.bottom())) {
                g.drawString(font, status_text, status.x(), status.y() +
                        (status.height() - font.lineHeight) / 2, style.muted(),
                        false);
            }
        }
        // Drawn last and outside the clips so the popup sits above the text and the status line.
        if (!matches.isEmpty())
            renderSuggestions(g, mx, my);
    }

    /**
     * Tabs are never drawn. Each run between tabs is placed at the layout's x for its first
     * character, so tab widths come from the layout and not the font.
     */
    private void drawSpan(GuiGraphics g, String line, int start, int end, int x, int y, int color,
                          ScriptTextLayout.Line layout) {
        while (start < end) {
            if (line.charAt(start) == '\t') {
                start++;
                continue;
            }
            int tab = line.indexOf('\t', start);
            int segmentEnd = tab < 0 ? end : Math.min(end, tab);
            g.drawString(font, line.substring(start, segmentEnd), x + layout.x(start),
                    y, color, false);
            start = segmentEnd;
        }
    }

    private int suggestionRows() {
        // Up to 6 rows of 14 px, fewer when there are fewer matches or the editor is short.
        // Example: height 50 allows 42 / 14 = 3 rows.
        return Math.min(Math.min(6, matches.size()), Math.max(1, (height - 8) / 14));
    }

    private int firstSuggestion() {
        // Clamps a stale scroll value after the match list shrinks, so the popup never shows empty
        // rows past the end.
        return Math.clamp(suggestionScroll, 0,
                Math.max(0, matches.size() - suggestionRows()));
    }

    /**
     * Scrolls the popup the least amount that shows the highlighted row. Example: with 6 rows,
     * first row 0 and suggestion 7, the first row becomes 2.
     */
    private void revealSuggestion() {
        int first = firstSuggestion();
        int rows = suggestionRows();
        if (suggestion < first) {
            first = suggestion;
        } else if (suggestion >= first + rows) {
            first = suggestion - rows + 1;
        }
        suggestionScroll = Math.clamp(first, 0, Math.max(0, matches.size() - rows));
        suggestionWheel = 0;
    }

    /**
     * Returns true for any wheel event over an open popup so the editor does not also scroll. A
     * positive amount moves the list up.
     */
    public boolean scrollSuggestions(double mx, double my, double amount) {
        if (matches.isEmpty() || !suggestionsBounds().contains(mx, my))
            return false;

        if (!Double.isFinite(amount))
            return true;

        // Fractions accumulate until a whole row is reached. Example: three steps of 0.4 leave
        // -0.4, -0.8, then -1.2, which moves one row up and keeps -0.2.
        suggestionWheel -= amount;
        int steps = (int) suggestionWheel;
        suggestionWheel -= steps;
        // The sum is taken as a long so a very large step count cannot overflow before clamping.
        long next = (long) firstSuggestion() + steps;
        int maximum = Math.max(0, matches.size() - suggestionRows());
        suggestionScroll = Math.clamp(next, 0, maximum);
        // Leftover movement is dropped at either end so scrolling back does not first have to undo
        // it.
        if (next < 0 || next > maximum)
            suggestionWheel = 0;
        // Keeps the highlighted match within the visible rows.
        suggestion = Math.clamp(suggestion, suggestionScroll,
                suggestionScroll + suggestionRows() - 1);
        return true;
    }

    private ScriptEditorWorkspace.Rect suggestionsBounds() {
        // The popup is at most 170 px wide, starts at the caret's x and sits one line below the
        // caret, clamped to stay inside the editor.
        int suggestionWidth = Math.min(170, Math.max(1, width));
        int suggestionHeight = suggestionRows() * 14 + 4;
        int suggestionX = Math.clamp(x + gutter() + layout(
                text.substring(lineStart(cursor), cursor)).width() - horizontal, x,
                Math.max(x, x + width - suggestionWidth));
        int suggestionY = Math.clamp(y + 6 + (line(cursor) - scroll + 1) * lineHeight(),
                y, Math.max(y, y + height - suggestionHeight - 8));
        return new ScriptEditorWorkspace.Rect(suggestionX, suggestionY,
                suggestionWidth, suggestionHeight);
    }

    private void renderSuggestions(GuiGraphics g, int mx, int my) {
        ScriptEditorWorkspace.Rect b = suggestionsBounds();
        int first = firstSuggestion();
        g.fill(b.x(), b.y(), b.right(), b.bottom(), style.panel());
        for (int i = first; i < Math.min(first + suggestionRows(), matches.size()); i++) {
            int rowY = b.y() + 2 + (i - first) * 14;
            boolean hovered = mx >= b.x() && mx < b.right() && my >= rowY && my < rowY + 14;
            if (i == suggestion || hovered)
                g.fill(b.x() + 1, rowY, b.right() - 1, rowY + 14, style.border());
            g.drawString(font, font.plainSubstrByWidth(matches.get(i), Math.max(1, b.width() - 8)),
                    b.x() + 4, rowY + 2, style.text(), false);
        }
    }

    /**
     * Returns true for any click inside the popup so it never reaches the text, but only a left
     * click on a row completes.
     */
    public boolean clickSuggestion(double mx, double my, int button) {
        if (matches.isEmpty())
            return false;

        var bounds = suggestionsBounds();
        if (!bounds.contains(mx, my))
            return false;

        int row = (int) Math.floor((my - bounds.y() - 2) / 14);
        if (button == 0 && row >= 0 && row < suggestionRows())
            complete(firstSuggestion() + row);
        return true;
    }

    /**
     * Replaces completionStart to completionEnd with the match. A match ending in "(" loses it
     * when the text after the range already starts with "(". Example: choosing "print(" before an
     * existing "(" inserts "print".
     */
    private void complete(int idx) {
        if (idx < 0 || idx >= matches.size())
            return;
        String source = matches.get(idx);
        String value = source;
        anchor = completionStart;
        cursor = completionEnd;
        if (source.endsWith("(") && cursor < text.length() && text.charAt(cursor) == '(')
            value = value.substring(0, value.length() - 1);
        draggingHorizontal = false;
        dragging = false;
        insert(value);
        matches = List.of();
    }

    /**
     * The popup gets the first chance at the click. Outside the editor the click unfocuses it, and
     * a left click on the 6 px scroll bar strip drags the scroll instead of placing the caret.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        if (clickSuggestion(mx, my, button))
            return true;
        if (!contains(mx, my)) {
            focused(false);
            return false;
        }
        focused = true;
        if (button == 0 && my >= scrollBarY() && my < scrollBarY() + 6 &&
                horizontalLimit() > 0) {
            draggingHorizontal = true;
            scrollHorizontal(mx);
            return true;
        }
        if (button == 0) {
            dragging = true;
            // Shift extends the current selection rather than starting a new one at the click.
            move(position(mx, my), Screen.hasShiftDown());
            matches = List.of();
        }
        return true;
    }

    public boolean mouseDragged(double mx, double my) {
        if (draggingHorizontal) {
            scrollHorizontal(mx);
            return true;
        }
        if (!dragging)
            return false;
        // Dragging always extends from the anchor set by the first click.
        move(position(mx, my), true);
        return true;
    }

    public void mouseReleased() {
        dragging = false;
        draggingHorizontal = false;
    }

    public boolean mouseScrolled(double amount) {
        return mouseScrolled(0, amount, Screen.hasShiftDown());
    }

    /**
     * The vertical wheel moves 3 lines per unit, clamped so the last lines stay in view. Example:
     * 50 lines, height 120 and lineHeight() 12 give 8 visible rows and a maximum scroll of 42.
     * Shift or a horizontal wheel pans 24 px per unit instead.
     */
    public boolean mouseScrolled(double horizontal, double amount,
                                 boolean shift) {
        if (!shift && horizontal == 0) {
            scroll = Math.max(0, Math.min(Math.max(0, lines().length -
                    Math.max(1, height / lineHeight() - 2)), scroll -
                    (int) (amount * 3)));
            matches = List.of();
            return true;
        }
        double delta = horizontal != 0 ? horizontal : amount;
        this.horizontal = Math.clamp(this.horizontal - (int) Math.round(delta * 24),
                0, horizontalLimit());
        matches = List.of();
        return true;
    }

    /**
     * Converts a mouse point to a text offset. The row is clamped into the text, the offsets of
     * earlier lines are summed, and the layout maps the pixel x within the row to a character.
     */
    private int position(double mx, double my) {
        var rows = lines();
        int row = Math.max(0, Math.min(rows.length - 1,
                scroll + (int) ((my - y - 4) / lineHeight())));
        int pos = 0;
        for (int i = 0; i < row; i++)
            pos += rows[i].length() + 1;
        var layout = layout(rows[row]);
        return pos + layout.offset(Math.max(0,
                (int) mx - x - gutter() + horizontal));
    }

    public boolean charTyped(char c) {
        return charTyped(c, 0);
    }

    public boolean charTyped(char c, int modifiers) {
        // Swallow the space that accompanies the Ctrl+Space suggestion shortcut
        if (focused && c == ' ' &&
                (suppressSuggestionSpace || controlDown(modifiers))) {
            suppressSuggestionSpace = false;
            return true;
        }
        suppressSuggestionSpace = false;
        // Control characters below 32 and DEL are refused. After any typed character the popup is
        // refreshed without forcing it open.
        if (!focused || c < 32 || c == 127)
            return false;

        insert(String.valueOf(c));
        suggest(false);
        return true;
    }

    public boolean keyPressed(int key) {
        return keyPressed(key, 0);
    }

    public boolean keyPressed(int key, int modifiers) {
        if (!focused)
            return false;

        boolean ctrl = controlDown(modifiers);
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0 ||
                Screen.hasShiftDown();
        suppressSuggestionSpace = false;
        // Shortcuts are checked first. Ctrl+Shift+Z redoes, and Ctrl+Space both forces suggestions
        // open and arms the space suppression for the character event.
        if (ctrl)
            switch (key) {
                case GLFW.GLFW_KEY_SPACE -> {
                    suppressSuggestionSpace = true;
                    suggest(true);
                    return true;
                }
                case GLFW.GLFW_KEY_A -> {
                    anchor = 0;
                    cursor = text.length();
                    return true;
                }
                case GLFW.GLFW_KEY_C -> {
                    clipboard(false);
                    return true;
                }
                case GLFW.GLFW_KEY_X -> {
                    clipboard(true);
                    matches = List.of();
                    return true;
                }
                case GLFW.GLFW_KEY_V -> {
                    insert(Minecraft.getInstance().keyboardHandler.getClipboard());
                    matches = List.of();
                    return true;
                }
                case GLFW.GLFW_KEY_Z -> {
                    history(shift ? redo : undo, shift ? undo : redo);
                    return true;
                }
                case GLFW.GLFW_KEY_Y -> {
                    history(redo, undo);
                    return true;
                }
            }
        // Tab with no popup and no selection first asks for suggestions; if that finds any, the
        // check below completes the first one right away.
        if (key == GLFW.GLFW_KEY_TAB && !shift && matches.isEmpty() && cursor == anchor)
            suggest(false);
        // Shift+Tab bypasses the popup so it can outdent. Keys not handled here fall through to
        // editing, and those the switch handles close the popup.
        if (!matches.isEmpty() && (key != GLFW.GLFW_KEY_TAB || !shift)) {
            if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP) {
                suggestion = Math.floorMod(suggestion +
                        (key == GLFW.GLFW_KEY_DOWN ? 1 : -1), matches.size());
                revealSuggestion();
                return true;
            }
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_TAB) {
                complete(suggestion);
                return true;
            }
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                matches = List.of();
                return true;
            }
        }
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER ->
                    insert("\n" + LuaIndentation.newLineIndent(text, cursor));
            case GLFW.GLFW_KEY_TAB -> indent(shift);
            // With no selection, the anchor is pushed back one character or one word so the empty
            // insert deletes that span; any existing selection is deleted as is.
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor == anchor)
                    anchor = Math.max(0, ctrl ? word(-1) : cursor - 1);
                insert("");
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor == anchor)
                    anchor = Math.min(text.length(), ctrl ? word(1) : cursor + 1);
                insert("");
            }
            // Without Shift, a selection collapses to its left or right edge instead of moving a
            // character.
            case GLFW.GLFW_KEY_LEFT -> move(ctrl ? word(-1) :
                    !shift && cursor != anchor ? Math.min(cursor, anchor) :
                            cursor - 1, shift);
            case GLFW.GLFW_KEY_RIGHT -> move(ctrl ? word(1) :
                    !shift && cursor != anchor ? Math.max(cursor, anchor) :
                            cursor + 1, shift);
            // Reuses position with the caret's pixel x and the target row's y, so vertical moves
            // keep the same visual column. Page keys move by the visible row count.
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_PAGE_UP, GLFW.GLFW_KEY_PAGE_DOWN -> {
                int lines = key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN ?
                        Math.max(1, height / lineHeight() - 2) : 1;
                int direction = key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_PAGE_UP ? -1 : 1;
                var layout = layout(text.substring(lineStart(cursor), cursor));
                move(position(x + gutter() + layout.width() - horizontal,
                        y + 4 + (line(cursor) - scroll + direction * lines) * lineHeight()), shift);
            }
            case GLFW.GLFW_KEY_HOME -> move(ctrl ? 0 : lineStart(cursor), shift);
            case GLFW.GLFW_KEY_END -> move(ctrl ? text.length() : lineEnd(cursor), shift);
            default -> {
                return false;
            }
        }
        matches = List.of();
        return true;
    }

    /**
     * The limit counts the selected text as freed space. Example: text of 32760 characters with 5
     * selected leaves room for 32768 - 32760 + 5 = 13 characters.
     */
    public void insert(String val) {
        focused = true;
        val = val.replace("\r\n", "\n").replace('\r', '\n');
        int start = Math.min(cursor, anchor);
        int end = Math.max(cursor, anchor);
        int available = 32768 -
                text.length() + end - start;
        if (val.length() > available)
            val = val.substring(0, Math.max(0, available));

        String next = text.substring(0, start) + val + text.substring(end);
        var aligned = LuaIndentation.alignClosers(next, start,
                start + val.length());
        next = aligned.source();

        // When the splice changes nothing, for example an empty insert with no selection, no
        // history entry is made and the callback is not fired.
        if (text.equals(next)) {
            cursor = anchor = aligned.cursor();
            reveal();
            return;
        }
        // The snapshot keeps the text and positions from before the edit, so undo restores the old
        // selection as well.
        undo.addLast(new Snapshot(text, cursor, anchor));
        while (undo.size() > 100)
            undo.removeFirst();
        redo.clear();
        text = next;
        cursor = anchor = aligned.cursor();
        update();
    }

    /**
     * Spans are recomputed before the callback, so listeners see the editor already matching the
     * new text.
     */
    private void update() {
        spans = LuaSyntax.spans(text);
        reveal();
        changed.accept(text);
    }

    /**
     * Tab without a selection inserts a tab. Otherwise every touched line is rewritten through one
     * insert, with the selection widened to whole lines first so the change is a single undo step.
     */
    private void indent(boolean outdent) {
        if (!outdent && cursor == anchor) {
            insert("\t");
            return;
        }
        int start = lineStart(Math.min(cursor, anchor));
        int end = lineEnd(Math.max(cursor, anchor));
        String[] rows = text.substring(start, end).split("\n", -1);
        for (int i = 0; i < rows.length; i++)
            rows[i] = outdent ? LuaIndentation.outdent(rows[i])
                    : "\t" + rows[i];
        String value = String.join("\n", rows);
        boolean selected = cursor != anchor;
        int column = cursor - start;
        cursor = end;
        anchor = start;
        insert(value);
        if (selected) {
            anchor = start;
        } else {
            int lead = end - start;
            move(Math.min(start + value.length(), start +
                    Math.max(0, column - (lead - value.length()))), false);
        }
    }

    /**
     * Clamps into the text, so callers may pass offsets like -1 from word or arrow keys.
     */
    private void move(int pos, boolean selecting) {
        cursor = Math.max(0, Math.min(text.length(), pos));
        if (!selecting)
            anchor = cursor;
        reveal();
    }

    /**
     * Scrolls vertically to keep the caret row among the visible rows, and horizontally to keep
     * the caret's pixel x within a view at least 20 px wide.
     */
    private void reveal() {
        int row = line(cursor);
        int rows = Math.max(1, height / lineHeight() - 2);
        if (row < scroll)
            scroll = row;
        if (row >= scroll + rows)
            scroll = row - rows + 1;

        int column = layout(text.substring(lineStart(cursor), cursor)).width();
        int visible = Math.max(20, width - gutter() - 12);
        if (column < horizontal)
            horizontal = column;
        if (column > horizontal + visible)
            horizontal = column - visible;
    }

    /**
     * An empty selection copies nothing. Cut deletes through insert, so it can be undone.
     */
    private void clipboard(boolean cut) {
        if (cursor == anchor)
            return;
        Minecraft.getInstance().keyboardHandler.setClipboard(
                text.substring(Math.min(cursor, anchor), Math.max(cursor, anchor)));
        if (cut)
            insert("");
    }

    /**
     * The current state is pushed onto the opposite stack before popping, so undo and redo mirror
     * each other.
     */
    private void history(ArrayDeque<Snapshot> src, ArrayDeque<Snapshot> dst) {
        if (src.isEmpty())
            return;
        dst.addLast(new Snapshot(text, cursor, anchor));
        var val = src.removeLast();
        text = val.text();
        cursor = val.cursor();
        anchor = val.anchor();
        matches = List.of();
        update();
    }

    /**
     * Backward skips whitespace then identifier characters, and forward does the reverse. If
     * nothing was skipped, for example on punctuation, it steps one character. Example: in "foo
     * bar" with the caret at 8, backward gives 5.
     */
    private int word(int direction) {
        int idx = cursor;
        if (direction < 0) {
            while (idx > 0 && Character.isWhitespace(text.charAt(idx - 1)))
                idx--;
            while (idx > 0 && Character.isJavaIdentifierPart(text.charAt(idx - 1)))
                idx--;
        } else {
            while (idx < text.length() && Character.isJavaIdentifierPart(text.charAt(idx)))
                idx++;
            while (idx < text.length() && Character.isWhitespace(text.charAt(idx)))
                idx++;
        }
        return idx == cursor ? cursor + direction : idx;
    }

    /**
     * force is true only for Ctrl+Space. A new result resets the highlight, scroll and wheel
     * remainder to the top of the list.
     */
    private void suggest(boolean force) {
        LuaCompletions.Suggestions res = LuaCompletions.suggest(text, cursor, completions, peripherals, force);
        completionStart = res.start();
        completionEnd = res.end();
        matches = res.values();
        suggestionScroll = 0;
        suggestion = 0;
        suggestionWheel = 0;
    }

    private record Snapshot(String text, int cursor, int anchor) {
    }
}
