/*
 * Turns a filled circle or a rounded rectangle into horizontal pixel rows and hands them to a
 * Sink. Consecutive rows with the same span are merged into one rectangle, so fewer fills are
 * issued. Both methods walk the rows top to bottom and flush the pending run whenever the span
 * changes.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

/**
 * Emits merged solid-pixel row rectangles.
 */
public final class RasterRectangles {
	private RasterRectangles() {}

	public static void circle(int centreX, int centreY, int radius, Sink sink) {
		if (radius < 0) return;
		int runStart = -radius;
		// The -1 stops the first row from flushing an empty run. Radius 2 gives half-widths 0, 1,
		// 2, 1, 0, which become five fills of widths 1, 3, 5, 3, 1.
		int previousHalfWidth = radius == 0 ? 0 : -1;
		for (int y = -radius; y <= radius; y++) {
			int halfWidth = (int) Math.sqrt(radius * radius - y * y);
			if (previousHalfWidth >= 0 && halfWidth != previousHalfWidth) {
				sink.fill(centreX - previousHalfWidth, centreY + runStart, centreX + previousHalfWidth + 1, centreY + y);
				runStart = y;
			}
			previousHalfWidth = halfWidth;
		}
		sink.fill(centreX - previousHalfWidth, centreY + runStart, centreX + previousHalfWidth + 1, centreY + radius + 1);
	}

	public static void rounded(int originX, int originY, int width, int height, int radius, Sink sink) {
		if (width <= 0 || height <= 0) return;
		int runStart = 0;
		int previousInset = -1;
		for (int y = 0; y < height; y++) {
			int radialY = y < radius ? radius - y - 1 : y >= height - radius ? y - height + radius : 0;
			// With radius 3, rows 0 and 1 get radialY 2 and 1, and both get inset 1; middle rows
			// get inset 0.
			int inset = radius - (int) Math.sqrt(Math.max(0, radius * radius - radialY * radialY));
			if (previousInset >= 0 && inset != previousInset) {
				sink.fill(originX + previousInset, originY + runStart, originX + width - previousInset, originY + y);
				runStart = y;
			}
			previousInset = inset;
		}
		sink.fill(originX + previousInset, originY + runStart, originX + width - previousInset, originY + height);
	}

	@FunctionalInterface
	public interface Sink {
		void fill(int left, int top, int right, int bottom);
	}
}
