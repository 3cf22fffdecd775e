/*
 * Draws a ComputerCraft terminal through a caller-supplied Quad callback, so the caller owns the
 * vertex format and texture binding. Each cell is a 6×9 rectangle; background fills the cells,
 * foreground and cursor draw glyphs taken from a 16-column grid in a 256-unit texture. Every cell
 * colour first asks ComputerCraftTerminalColors for a contributed colour, where -1 means none, and
 * otherwise falls back to the terminal's colour lines and palette. On non-colour terminals,
 * contributed colours are reduced to grey.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.solraro.gadgetsandgizmos.lib.compat.computercraft.ComputerCraftTerminalColors;

import dan200.computercraft.core.terminal.Terminal;

/** Draws a ComputerCraft terminal, preferring contributed colours and falling back to the terminal palette. */
public final class ComputerCraftTerminalRenderer {
    /**
     * One textured rectangle: screen corners, a packed colour, and texture coordinates u0/v0 to
     * u1/v1 as 0..1 fractions.
     */
    @FunctionalInterface
    public interface Quad {
        void draw(float left, float top, float right, float bottom, int color, float u0, float v0, float u1, float v1);
    }

    private ComputerCraftTerminalRenderer() {
    }

    /** True when contributed colours exist for this terminal. */
    public static boolean active(Terminal terminal) {
        return ComputerCraftTerminalColors.colors(terminal).hasColors();
    }

    public static void foreground(Terminal terminal, float left, float top, Quad quad) {
        for (int row = 0; row < terminal.getHeight(); row++) {
            for (int column = 0; column < terminal.getWidth(); column++) {
                glyph(quad, left + column * 6, top + row * 9, terminal.getLine(row).charAt(column),
                        color(terminal, column, row, true));
            }
        }
    }

    /**
     * The outer cells are widened by the margins, so the first column reaches left past x and the
     * last column reaches right past its edge. Rows do the same with top and bottom, letting the
     * background cover a border around the text grid.
     */
    public static void background(
            Terminal terminal, float x, float y, float top, float bottom, float left, float right, Quad quad
    ) {
        for (int row = 0; row < terminal.getHeight(); row++) {
            for (int column = 0; column < terminal.getWidth(); column++) {
                quad.draw(
                        x + column * 6 - (column == 0 ? left : 0f),
                        y + row * 9 - (row == 0 ? top : 0f),
                        x + (column + 1) * 6 + (column == terminal.getWidth() - 1 ? right : 0f),
                        y + (row + 1) * 9 + (row == terminal.getHeight() - 1 ? bottom : 0f),
                        color(terminal, column, row, false), 0.9765625f, 0.9765625f, 0.984375f, 0.984375f
                );
            }
        }
    }

    public static void cursor(Terminal terminal, float left, float top, Quad quad) {
        int column = terminal.getCursorX();
        int row = terminal.getCursorY();
        // Nothing is drawn while the cursor is not blinking or lies outside the grid; getLine and
        // charAt would otherwise be indexed out of range.
        if (!terminal.getCursorBlink() || column < 0 || row < 0
            || column >= terminal.getWidth() || row >= terminal.getHeight()) {
            return;
        }
        // Contributed cursor ink has priority; otherwise the terminal's text colour is used.
        long ink = ComputerCraftTerminalColors.colors(terminal).foreground();
        int color = ink != -1L
            ? render(terminal, (int) ink)
            : terminal.getPalette().getRenderColours(15 - terminal.getTextColour());
        glyph(quad, left + column * 6, top + row * 9, '_', color);
    }

    /**
     * Example: 'A' (65) gives x = 1 + 1*8 = 9 and y = 1 + 4*11 = 45, a 6×9 region inside an 8×11
     * cell. Null and space draw nothing, and codes above 255 are shown as '?'.
     */
    private static void glyph(Quad quad, float left, float top, int character, int color) {
        if (character == 0 || character == ' ') return;
        if (character > 255) character = '?';
        int x = 1 + character % 16 * 8;
        int y = 1 + character / 16 * 11;
        quad.draw(
                left, top, left + 6, top + 9, color,
                x / 256f, y / 256f, (x + 6) / 256f, (y + 9) / 256f
        );
    }

    /**
     * A colour character that is not a hex digit counts as 15. The palette index is reversed, so
     * '0' reads entry 15 and 'f' reads entry 0.
     */
    private static int color(Terminal terminal, int x, int y, boolean foreground) {
        long contributed = ComputerCraftTerminalColors.colors(terminal).cell(x, y, foreground);
        if (contributed != -1L) return render(terminal, (int) contributed);
        char hex = (foreground ? terminal.getTextColourLine(y) : terminal.getBackgroundColourLine(y)).charAt(x);
        int digit = Character.digit(hex, 16);
        return terminal.getPalette().getRenderColours(15 - (digit < 0 ? 15 : digit));
    }

    /**
     * The alpha byte is kept and the three channels are averaged. Example: 0xFF306090 gives
     * (48+96+144)/3 = 96, so the result is 0xFF606060.
     */
    private static int render(Terminal terminal, int contributed) {
        if (terminal.isColour()) return contributed;
        int gray = ((contributed >> 16 & 0xff) + (contributed >> 8 & 0xff) + (contributed & 0xff)) / 3;
        return contributed & 0xff000000 | gray << 16 | gray << 8 | gray;
    }
}
