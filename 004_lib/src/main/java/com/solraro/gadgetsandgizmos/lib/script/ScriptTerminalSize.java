/*
 * Bounds a terminal to at most 160 columns, 80 rows and 8192 cells, checked either as a boolean or
 * by throwing, and shrinks oversized requests proportionally with fit.
 */
package com.solraro.gadgetsandgizmos.lib.script;

/** Terminal dimensions, bounded by column, row and total cell limits. */
public record ScriptTerminalSize(int width, int height) {
    public static final int MAX_WIDTH = 160, MAX_HEIGHT = 80, MAX_CELLS = 8192;

    public static final ScriptTerminalSize DEFAULT = new ScriptTerminalSize(51, 19);

    public ScriptTerminalSize {
        validate(width, height);
    }

    public static boolean valid(int width, int height) {
        // The long product avoids int overflow, e.g. for 100000 by 100000.
        return width >= 1 && height >= 1 && width <= MAX_WIDTH && height <= MAX_HEIGHT
            && (long) width * height <= MAX_CELLS;
    }

    public static void validate(int width, int height) {
        if (!valid(width, height)) throw new IllegalArgumentException(
            "Terminal size must be 1-" + MAX_WIDTH + " columns by 1-" + MAX_HEIGHT
                + " rows, at most " + MAX_CELLS + " cells");
    }

    /**
     * Non-positive inputs become 1. The scale is the smallest of the column, row and cell-area
     * ratios, capped at 1, so small sizes pass unchanged; for example, 200×100 gives ratios 0.8,
     * 0.8 and sqrt(0.4096)=0.64, which yields 128×64, exactly 8192 cells.
     */
    public static ScriptTerminalSize fit(int width, int height) {
        width = Math.max(1, width);
        height = Math.max(1, height);
        double scale = Math.min(1, Math.min(MAX_WIDTH / (double) width,
            Math.min(MAX_HEIGHT / (double) height, Math.sqrt((double) MAX_CELLS / ((double) width * height)))));
        return new ScriptTerminalSize(Math.max(1, (int) Math.floor(width * scale)),
            Math.max(1, (int) Math.floor(height * scale)));
    }
}
