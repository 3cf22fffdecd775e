/*
 * Keeps a pixel scroll offset for a list of equal-height rows, clamped to 0..maximumOffset.
 * Configure re-clamps the offset whenever the count or sizes change, so a shrinking list never
 * leaves the view past its end.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

/** Mutable pixel-scroll state for an equal-height list. */
public final class ListScrollState {
	private int count;
	private int rowHeight = 1;
	private int viewportHeight = 1;
	private int offset;

	public void configure(int count, int rowHeight, int viewportHeight) {
		this.count = Math.max(0, count);
		this.rowHeight = Math.max(1, rowHeight);
		this.viewportHeight = Math.max(1, viewportHeight);
		offset = Math.clamp(offset, 0, maximumOffset());
	}

	public int offset() {
		return offset;
	}

	public int maximumOffset() {
		// Long arithmetic avoids int overflow; 10 rows of 12 in a 50-pixel view give 70.
		return (int) Math.clamp((long) count * rowHeight - viewportHeight, 0L, Integer.MAX_VALUE);
	}

	public int firstVisibleIndex() {
		// Offset 30 with 12-pixel rows gives row 2, whose rowOffset is -6.
		return offset / rowHeight;
	}

	public int rowOffset(int index) {
		return index * rowHeight - offset;
	}

	public double fraction() {
		return maximumOffset() == 0 ? 0.0 : (double) offset / maximumOffset();
	}

	public void scrollBy(int pixels) {
		offset = (int) Math.clamp((long) offset + pixels, 0L, maximumOffset());
	}

	public void scrollToFraction(double fraction) {
		if (!Double.isFinite(fraction)) return;
		offset = (int) Math.round(Math.clamp(fraction, 0.0, 1.0) * maximumOffset());
	}

	public void ensureVisible(int index) {
		if (index < 0 || index >= count) return;
		int top = index * rowHeight;
		if (top < offset) {
			offset = top;
		} else if (top + rowHeight > offset + viewportHeight) {
			// Scrolls just far enough that the row's bottom meets the viewport's bottom.
			offset = top + rowHeight - viewportHeight;
		}
		offset = Math.clamp(offset, 0, maximumOffset());
	}
}
