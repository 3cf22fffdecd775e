/*
 * Keeps an editable, word-wrapped text buffer with a cursor and a selection anchor, and draws and
 * edits it inside a caller-set rectangle. Every render and edit re-wraps the full text into Line
 * ranges that index into the buffer, and the caret, selection, mouse hits and scrolling are all
 * computed from those ranges. Each edit reports the new value to the change callback. The area
 * stays open until finish runs; after that it ignores input and renders nothing.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import org.lwjgl.glfw.GLFW;

/**
 * Editable wrapped text area drawn inline on an interface surface.
 *
 * <p>The caller draws any surrounding frame. The text stays top-aligned and scrolls by whole
 * lines when it exceeds {@code visibleLines}.
 *
 * <p>Enter inserts a newline instead of submitting; Escape or a click outside the area closes it
 * and runs the finish callback. Selection is tracked by character indices.
 */
public final class InlineTextArea {
    /**
     * maximumLength is at least 1, and insert never lets the buffer grow past it.
     */
    private final Font font; private final Consumer<String> changed; private final Runnable finished; private final StringBuilder text; private final int maximumLength;
    /**
     * cursor and anchor are character indices into text, and the selection is the range between
     * them; scroll is the index of the first visible wrapped line.
     */
    private int x, y, width, lineHeight = 10, visibleLines = 1, color = 0xFFFFFFFF, selectionColor = 0x803B6EA8, cursor, anchor, scroll;
    private boolean open = true, dragging;
    /**
     * A half-open range [start, end) of the source text. Any wrapping space or newline is left
     * out, so it sits between one line's end and the next line's start.
     */
    public record Line(int start, int end) {}
    /**
     * Null text becomes empty and null callbacks become no-ops, and the caret starts at the end
     * with nothing selected.
     */
    public InlineTextArea(Font font, String initial, int maximumLength, Consumer<String> changed, Runnable finished) { this.font = font; this.text = new StringBuilder(initial == null ? "" : initial); this.maximumLength = Math.max(1, maximumLength); this.changed = changed == null ? value -> {} : changed; this.finished = finished == null ? () -> {} : finished; cursor = anchor = text.length(); }
    /** Wraps on spaces and honours explicit line breaks while preserving source indices. */
    public static List<Line> wrap(Font font, String text, int maximumWidth) {
        ArrayList<Line> res = new ArrayList<>();
        // Width is floored at 8 pixels so the loop always has room to advance.
        int limit = Math.max(8, maximumWidth), start = 0;
        // The <= lets text ending in a newline produce a final empty line; for "ab\n" the lines
        // are (0,2) and (3,3). Empty text yields the single line (0,0).
        while (start <= text.length()) {
            int lineEnd = text.indexOf('\n', start); if (lineEnd < 0) lineEnd = text.length();
            // Characters are added greedily while the substring still fits, and the last space
            // seen is remembered as a break point.
            int pos = start; while (true) { int end = pos, lastSpace = -1; while (end < lineEnd && font.width(text.substring(pos, end + 1)) <= limit) { if (text.charAt(end) == ' ') lastSpace = end; end++; }
                // The rest of the hard line fits, so it is emitted whole. Reaching the end of the
                // text is the only exit, which is why at least one line is always returned.
                if (end >= lineEnd) { res.add(new Line(pos, lineEnd)); start = lineEnd + 1; if (lineEnd == text.length()) return res; break; }
                // The line breaks at the last space, and that space is skipped. With no usable
                // space it breaks mid-word, taking at least one character so that a glyph wider
                // than the limit still makes progress.
                int split = lastSpace > pos ? lastSpace : Math.max(pos + 1, end); res.add(new Line(pos, split)); pos = lastSpace > pos ? split + 1 : split; }
        }
        return res;
    }
    public static List<String> wrapText(Font font, String text, int maximumWidth) { return wrap(font, text, maximumWidth).stream().map(line -> text.substring(line.start(), line.end())).toList(); }
    /**
     * The line height is never smaller than the font's, and the scroll is corrected for the new
     * geometry.
     */
    public void setBounds(int x, int y, int width, int lineHeight, int visibleLines) { this.x = x; this.y = y; this.width = Math.max(8, width); this.lineHeight = Math.max(this.font.lineHeight, lineHeight); this.visibleLines = Math.max(1, visibleLines); keepCursorVisible(); }
    public void setColors(int textColor, int highlight) { color = textColor; selectionColor = highlight; }
    public boolean isOpen() { return open; }
    public String value() { return text.toString(); }
    public boolean contains(double mx, double my) { return mx >= x && mx < x + width && my >= y && my < y + visibleLines * lineHeight; }
    public int scroll() { return scroll; }

    /**
     * Wrapping happens again every frame, so the lines always match the current text and width.
     */
    public void render(GuiGraphics graphics) { if (!open) return; List<Line> lines = wrap(font, value(), width); int from = Math.min(cursor, anchor), to = Math.max(cursor, anchor);
        for (int row = 0; row < visibleLines && scroll + row < lines.size(); row++) { Line line = lines.get(scroll + row); int top = y + row * lineHeight, selectedStart = Math.max(from, line.start()), selectedEnd = Math.min(to, line.end());
            // The highlight covers only the part of the selection that falls on this line,
            // measured in pixels from the line start.
            if (selectedStart < selectedEnd) graphics.fill(x + font.width(text.substring(line.start(), selectedStart)), top - 1, x + font.width(text.substring(line.start(), selectedEnd)), top + font.lineHeight, selectionColor);
            graphics.drawString(font, text.substring(line.start(), line.end()), x, top, color, false); }
        // The caret blinks on for 500 ms and off for 500 ms, and it is drawn only when its row is
        // scrolled into view.
        if (Util.getMillis() / 500 % 2 == 0) { int[] caret = position(lines, cursor); int row = caret[0] - scroll; if (row >= 0 && row < visibleLines) graphics.fill(x + caret[1], y + row * lineHeight - 1, x + caret[1] + 1, y + row * lineHeight + font.lineHeight, color); }
    }

    /**
     * A click outside closes the area and returns false, which leaves the click free for the
     * caller to handle.
     */
    public boolean mouseClicked(double mx, double my, int button) { if (!open) return false; if (!contains(mx, my)) { finish(); return false; }
        // A Shift-click keeps the anchor, which extends the selection to the clicked point.
        if (button == 0) { cursor = index(mx, my); if (!Screen.hasShiftDown()) anchor = cursor; dragging = true; } return true; }
    public boolean mouseDragged(double mx, double my) { if (open && dragging) { cursor = index(mx, my); keepCursorVisible(); return true; } return false; }
    public void mouseReleased() { dragging = false; }
    /**
     * Each event scrolls one line, whatever the amount's size, and the offset is clamped so the
     * last page stays full.
     */
    public boolean mouseScrolled(double amount) { if (!open) return false; int lines = wrap(font, value(), width).size(); scroll = Math.clamp(scroll - (int) Math.signum(amount), 0, Math.max(0, lines - visibleLines)); return true; }

    /**
     * Key codes and the modifier bits (1 for Shift, 2 for Control) follow GLFW. Every key is
     * consumed while the area is open.
     */
    public boolean keyPressed(int key, int modifiers) { if (!open) return false; boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0, control = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0; List<Line> lines = wrap(font, value(), width);
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> { finish(); return true; }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> insert("\n");
            case GLFW.GLFW_KEY_LEFT -> move(Math.max(0, cursor - 1), shift);
            case GLFW.GLFW_KEY_RIGHT -> move(Math.min(text.length(), cursor + 1), shift);
            // Up and down move one wrapped row and keep the caret's pixel column, clamped to the
            // first and last rows.
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP -> { int[] at = position(lines, cursor); int row = Math.clamp(at[0] + (key == GLFW.GLFW_KEY_UP ? -1 : 1), 0, lines.size() - 1); move(column(lines.get(row), at[1]), shift); }
            case GLFW.GLFW_KEY_HOME -> move(lines.get(position(lines, cursor)[0]).start(), shift);
            case GLFW.GLFW_KEY_END -> move(lines.get(position(lines, cursor)[0]).end(), shift);
            // Backspace and Delete remove the selection if there is one, otherwise one character.
            case GLFW.GLFW_KEY_BACKSPACE -> { if (!deleteSelection() && cursor > 0) { text.deleteCharAt(--cursor); anchor = cursor; edited(); } }
            case GLFW.GLFW_KEY_DELETE -> { if (!deleteSelection() && cursor < text.length()) { text.deleteCharAt(cursor); edited(); } }
            case GLFW.GLFW_KEY_A -> { if (control) { anchor = 0; cursor = text.length(); } }
            case GLFW.GLFW_KEY_C -> { if (control) Minecraft.getInstance().keyboardHandler.setClipboard(selected()); }
            // Carriage returns are removed from pasted text so that only newline characters mark
            // line breaks.
            case GLFW.GLFW_KEY_V -> { if (control) insert(Minecraft.getInstance().keyboardHandler.getClipboard().replace("\r", "")); }
            case GLFW.GLFW_KEY_X -> { if (control) { Minecraft.getInstance().keyboardHandler.setClipboard(selected()); deleteSelection(); } }
            default -> { }
        }
        keepCursorVisible(); return true; }

    /**
     * Control characters and DEL are ignored, so newlines enter only through the Enter key.
     */
    public boolean charTyped(char character, int modifiers) { if (!open) return false; if (character >= 32 && character != 127) insert(String.valueOf(character)); keepCursorVisible(); return true; }
    /**
     * The finish callback runs at most once, because open is cleared before it runs.
     */
    public void finish() { if (!open) return; open = false; finished.run(); }

    /**
     * The inserted text replaces the selection and is cut to the space left. With a maximum of 10
     * and 8 characters present, pasting "hello" adds only "he".
     */
    private void insert(String value) { deleteSelection(); int room = maximumLength - text.length(); if (room <= 0) return; String add = value.length() > room ? value.substring(0, room) : value; text.insert(cursor, add); cursor += add.length(); anchor = cursor; edited(); }
    private boolean deleteSelection() { if (cursor == anchor) return false; int from = Math.min(cursor, anchor), to = Math.max(cursor, anchor); text.delete(from, to); anchor = cursor = from; edited(); return true; }
    private String selected() { return text.substring(Math.min(cursor, anchor), Math.max(cursor, anchor)); }
    private void move(int next, boolean select) { cursor = next; if (!select) anchor = cursor; }
    private void edited() { changed.accept(value()); }
    /**
     * The scroll changes only as much as needed to bring the caret's row to the top or bottom of
     * the view.
     */
    private void keepCursorVisible() { int row = position(wrap(font, value(), width), cursor)[0]; if (row < scroll) scroll = row; if (row >= scroll + visibleLines) scroll = row - visibleLines + 1; }
    /**
     * Returns {row, pixel x}. When an index is both one line's end and the next line's start, as
     * at a mid-word break, the later row wins, so the caret shows at the start of the next line.
     */
    private int[] position(List<Line> lines, int index) { for (int row = 0; row < lines.size(); row++) { Line line = lines.get(row); if (index >= line.start() && index <= line.end() && !(row + 1 < lines.size() && lines.get(row + 1).start() <= index)) return new int[] { row, font.width(text.substring(line.start(), index)) }; }
        // Any index not matched above is placed at the end of the last line.
        Line last = lines.getLast(); return new int[] { lines.size() - 1, font.width(text.substring(last.start(), last.end())) }; }
    /**
     * The clicked row comes from the vertical offset plus scroll, clamped to existing lines, so
     * clicks below the text land on the last line.
     */
    private int index(double mx, double my) { List<Line> lines = wrap(font, value(), width); int row = Math.clamp((int) ((my - y) / lineHeight) + scroll, 0, lines.size() - 1); return column(lines.get(row), (int) (mx - x)); }
    /**
     * The nearest character boundary is chosen by comparing against each glyph's midpoint. With 6
     * pixel glyphs, a click at x = 8 is past the first midpoint (3) but not the second (9), so it
     * returns start + 1.
     */
    private int column(Line line, int pixels) { for (int index = line.start(); index < line.end(); index++) { int left = font.width(text.substring(line.start(), index)), right = font.width(text.substring(line.start(), index + 1)); if (pixels < (left + right) / 2) return index; } return line.end(); }
}
