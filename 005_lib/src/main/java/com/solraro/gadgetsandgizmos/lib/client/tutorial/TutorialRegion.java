/*
 * Immutable integer rectangle in screen pixels, used for hit tests, highlight unions and clipping.
 * It converts to and from GuidedTutorial.Rect fractions of the screen. Containment is half-open,
 * so the right and bottom edges lie outside.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.solraro.gadgetsandgizmos.lib.tutorial.GuidedTutorial;

/** Integer screen-space rectangle with relative conversion. */
public record TutorialRegion(int x, int y, int width, int height) {
    /**
     * Negative sizes are clamped to zero, so empty() covers both zero and negative input.
     */
    public TutorialRegion { width = Math.max(0, width); height = Math.max(0, height); }
    public int right() { return x + width; } public int bottom() { return y + height; } public boolean empty() { return width <= 0 || height <= 0; }
    public boolean contains(double px, double py) { return px >= x && py >= y && px < x + width && py < y + height; }
    public TutorialRegion inflate(int pixels) { return new TutorialRegion(x - pixels, y - pixels, width + pixels * 2, height + pixels * 2); }
    /**
     * E.g. x=-5 and width 20 on a 100-wide screen give left 0, right 15, width 15.
     */
    public TutorialRegion clip(int screenWidth, int screenHeight) { int left = Math.clamp(x, 0, screenWidth), top = Math.clamp(y, 0, screenHeight); return new TutorialRegion(left, top, Math.clamp(right(), 0, screenWidth) - left, Math.clamp(bottom(), 0, screenHeight) - top); }
    /**
     * An empty side is ignored; otherwise the result is the bounding box of both.
     */
    public TutorialRegion union(TutorialRegion other) { if (other == null || other.empty()) return this; if (empty()) return other; int left = Math.min(x, other.x), top = Math.min(y, other.y); return new TutorialRegion(left, top, Math.max(right(), other.right()) - left, Math.max(bottom(), other.bottom()) - top); }

    public static TutorialRegion of(GuidedTutorial.Rect rect, int screenWidth, int screenHeight) {
        GuidedTutorial.Reference reference = rect.reference();
        int availableWidth = reference == null ? screenWidth : reference.width();
        int availableHeight = reference == null ? screenHeight : reference.height();
        // With a reference, fractions scale the reference size, and the leftover screen space is
        // split by the alignment. E.g. a 400-wide screen, reference width 200, horizontal 1 and x
        // 0.5 give 0.5*200 + 200*1 = 300. Width and height are at least 1.
        int left = (int) Math.round(rect.x() * availableWidth + (reference == null ? 0 : (screenWidth - availableWidth) * reference.horizontal()));
        int top = (int) Math.round(rect.y() * availableHeight + (reference == null ? 0 : (screenHeight - availableHeight) * reference.vertical()));
        int right = (int) Math.round((rect.x() + rect.width()) * availableWidth + (reference == null ? 0 : (screenWidth - availableWidth) * reference.horizontal()));
        int bottom = (int) Math.round((rect.y() + rect.height()) * availableHeight + (reference == null ? 0 : (screenHeight - availableHeight) * reference.vertical()));
        return new TutorialRegion(left, top, Math.max(1, right - left), Math.max(1, bottom - top));
    }

    public GuidedTutorial.Rect relative(int screenWidth, int screenHeight) {
        double horizontal = alignment(x + width / 2.0, screenWidth), vertical = alignment(y + height / 2.0, screenHeight);
        // Stores the current screen size as the reference, with alignment taken from the
        // rectangle's centre.
        return fraction(screenWidth, screenHeight).withReference(Math.max(1, screenWidth), Math.max(1, screenHeight), horizontal, vertical);
    }
    /**
     * A centre in the first third maps to 0, in the last third to 1, and otherwise to 0.5.
     */
    private static double alignment(double centre, int size) { return centre < size / 3.0 ? 0 : centre > size * 2.0 / 3.0 ? 1 : 0.5; }
    /**
     * Works on the clipped rectangle. Left and top are capped at 1-1/w so at least one pixel stays
     * on screen, and each size is at least one pixel but never runs past the right or bottom edge.
     */
    public GuidedTutorial.Rect fraction(int screenWidth, int screenHeight) { TutorialRegion clipped = clip(screenWidth, screenHeight); double w = Math.max(1, screenWidth), h = Math.max(1, screenHeight), left = Math.min(clipped.x / w, 1.0 - 1.0 / w), top = Math.min(clipped.y / h, 1.0 - 1.0 / h); return new GuidedTutorial.Rect(left, top, Math.min(1.0 - left, Math.max(1, clipped.width) / w), Math.min(1.0 - top, Math.max(1, clipped.height) / h)); }
}
