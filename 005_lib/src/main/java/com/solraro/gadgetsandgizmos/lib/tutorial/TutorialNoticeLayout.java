/*
 * Computes a tutorial notice's size, wrapped line count, scale and centred position from the
 * viewport size, the title width and a callback that counts the body's lines at a given width.
 */
package com.solraro.gadgetsandgizmos.lib.tutorial;

import java.util.function.IntUnaryOperator;

/** Centres a notice and lets its body wrap to the chosen width. */
public record TutorialNoticeLayout(int width, int height, int lines, float scale, int x, int y) {
    /**
     * Fits the notice against measured text inside the full client viewport.
     * The width can exceed 520 when the title itself needs that much room, and the scale
     * may fall below one so neither the width nor height exceeds the viewport.
     */
    public static TutorialNoticeLayout fit(
            int viewportWidth, int viewportHeight, int titleWidth, IntUnaryOperator wrappedLines) {
        if (viewportWidth < 1 || viewportHeight < 1)
            throw new IllegalArgumentException("A notice needs a visible viewport");

        // The width is the viewport minus 12, clamped to 280–520, but at least the title width
        // plus 28; for a 400-wide viewport and a 100-wide title, min(520, 388) = 388.
        int width = Math.max(titleWidth + 28, Math.max(280, Math.min(520, viewportWidth - 12)));
        // The body wraps 20 pixels narrower than the notice, and at least one line is reserved.
        int lines = Math.max(1, wrappedLines.applyAsInt(width - 20));
        int height = 70 + lines * 10;
        // Shrinks the scale only when needed to keep 4 pixels of margin on each side; a 300×200
        // viewport with width 388 gives 292/388 ≈ 0.75.
        float scale = (float) Math.min(1, Math.min(
                Math.max(1, viewportWidth - 8) / (double) width,
                Math.max(1, viewportHeight - 8) / (double) height));
        return new TutorialNoticeLayout(
                width,
                height,
                lines,
                scale,
                Math.round((viewportWidth / scale - width) / 2),
                Math.round((viewportHeight / scale - height) / 2));
    }
}
