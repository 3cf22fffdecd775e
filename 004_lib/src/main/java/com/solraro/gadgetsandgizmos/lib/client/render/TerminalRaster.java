/*
 * Turns a script terminal's text and colors into a flat pixel array, row-major, six pixels wide
 * and nine tall per cell. Backgrounds are filled first as runs, then glyphs are drawn over them
 * using coverage masks from glyphs, indexed y * 6 + x. Characters above 0xff use the '?' mask.
 * Colors are converted from ARGB to ABGR by swapping red and blue.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminal;

import java.util.Arrays;

/** Rasterizes terminal state into ABGR pixels. */
final class TerminalRaster {
    private TerminalRaster() {}

    /**
     * A 51 by 19 terminal yields 306 by 171 pixels, so the array holds 52,326 entries.
     */
    static int[] pixels(ScriptTerminal terminal, int[][] glyphs) {
        int width = terminal.width() * 6;
        int[] pixels = new int[width * terminal.height() * 9];
        int[] colors = new int[16];
        for (int index = 0; index < colors.length; index++) colors[index] = abgr(terminal.palette().get(index));
        for (int row = 0; row < terminal.height(); row++) {
            String text = terminal.text().get(row);
            String foreground = terminal.foreground().get(row);
            String background = terminal.background().get(row);
            for (int column = 0; column < terminal.width(); ) {
                int start = column++;
                char code = background.charAt(start);
                // A run grows only while both the background code character and the resolved
                // background color match the run's first cell.
                while (column < terminal.width() && background.charAt(column) == code
                        && terminal.backgroundArgb(row, column) == terminal.backgroundArgb(row, start)) {
                    column++;
                }
                // Cells are six-by-nine pixels; repeated background colors become horizontal runs.
                for (int y = 0; y < 9; y++) {
                    // Index of the run's first pixel on pixel row y of this terminal row.
                    int start2 = (row * 9 + y) * width + start * 6;
                    Arrays.fill(pixels, start2, start2 + (column - start) * 6,
                            abgr(terminal.backgroundArgb(row, start)));
                }
            }
            for (int column = 0; column < terminal.width(); column++) {
                char glyph = text.charAt(column);
                if (glyph == 0 || glyph == ' ') continue; // Empty cells show only the background.
                int[] mask = glyphs[glyph <= 0xff ? glyph : '?'];
                int fg = abgr(terminal.foregroundArgb(row, column));
                int bg = abgr(terminal.backgroundArgb(row, column));
                if (fg == bg) continue; // Invisible glyphs preserve the background run above.
                for (int y = 0; y < 9; y++) {
                    for (int x = 0; x < 6; x++) {
                        int coverage = mask[y * 6 + x];
                        // Full coverage with an opaque foreground copies it directly; any other
                        // case blends it over the cell background.
                        if (coverage != 0) pixels[(row * 9 + y) * width + column * 6 + x] =
                                coverage == 255 && (fg >>> 24) == 255 ? fg : blend(fg, bg, coverage);
                    }
                }
            }
        }
        return pixels;
    }

    private static int index(char value) { return value <= '9' ? value - '0' : value - 'a' + 10; }

    /**
     * Swaps the red and blue bytes and keeps alpha and green, so 0xFF112233 becomes 0xFF332211.
     */
    private static int abgr(int argb) {
        return (argb & 0xff000000) | ((argb & 0xff) << 16) | (argb & 0xff00) | ((argb >>> 16) & 0xff);
    }

    /**
     * Source-over compositing where coverage is first scaled by the top alpha, and each channel is
     * rounded by adding alpha / 2 before dividing. With coverage 128 over opaque colors, under is
     * 127 and alpha is 255.
     */
    private static int blend(int top, int bottom, int coverage) {
        coverage = coverage * (top >>> 24) / 255;
        int under = (bottom >>> 24) * (255 - coverage) / 255;
        int alpha = coverage + under;
        // Both layers transparent gives a fully transparent pixel and avoids dividing by zero.
        if (alpha == 0) return 0;
        int red = ((top & 0xff) * coverage + (bottom & 0xff) * under + alpha / 2) / alpha;
        int green = (((top >>> 8) & 0xff) * coverage + ((bottom >>> 8) & 0xff) * under + alpha / 2) / alpha;
        int blue = (((top >>> 16) & 0xff) * coverage + ((bottom >>> 16) & 0xff) * under + alpha / 2) / alpha;
        return alpha << 24 | blue << 16 | green << 8 | red;
    }
}
