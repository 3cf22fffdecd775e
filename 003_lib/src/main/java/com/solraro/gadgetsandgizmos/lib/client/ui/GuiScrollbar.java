/*
 * Turns a dragged thumb into an integer value between 0 and a maximum, and draws the bar from
 * textures or from colours. Callers run configure on each layout pass before render or mouse
 * input, then forward clicks, drags and releases. A left click inside the bar starts a drag, and
 * each drag recomputes the value.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;

/** Vertical scrollbar drawn either from {@link GuiTextureRegion}s or from solid colours. */
public final class GuiScrollbar {
	/**
	 * Null in colour mode, where render(GuiGraphics) falls through to the solid-colour path.
	 */
	private final GuiTextureRegion track;
	private final GuiTextureRegion thumb;
	private final int trackColor;
	private final int thumbColor;

	private int x;
	private int y;
	private int width;
	private int height;
	private int thumbHeight;
	private int maximum;
	private int value;
	private boolean dragging;
	/**
	 * Pixels from the thumb's top to the grab point, so dragging does not make the thumb jump.
	 */
	private double dragOffset;

	public GuiScrollbar(GuiTextureRegion track, GuiTextureRegion thumb) {
		this.track = Objects.requireNonNull(track);
		this.thumb = Objects.requireNonNull(thumb);
		trackColor = 0;
		thumbColor = 0;
	}

	public GuiScrollbar(int trackColor, int thumbColor) {
		this.track = null;
		this.thumb = null;
		this.trackColor = trackColor;
		this.thumbColor = thumbColor;
	}

	public void configure(int x, int y, int width, int height, int maximum, int value) {
		// Keeps the texture's aspect at this width: a 10x20 thumb at width 6 gives round(120 / 10)
		// = 12.
		int thumbHeight = thumb == null ? 12 : Math.round((float) (thumb.height() * width) / thumb.width());
		configure(x, y, width, height, maximum, value, thumbHeight);
	}

	public void configure(int x, int y, int width, int height, int maximum, int value, int thumbHeight) {
		if (width <= 0 || height <= 0) throw new IllegalArgumentException("Scrollbar dimensions must be positive");
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.thumbHeight = Math.clamp(thumbHeight, 1, height);
		this.maximum = Math.max(0, maximum);
		this.value = Math.clamp(value, 0, this.maximum);
		// Ends any drag once there is no travel left, which keeps dragTo from dividing by a zero
		// span.
		if (this.maximum == 0 || height == this.thumbHeight) dragging = false;
	}

	public int value() {
		return value;
	}

	public double fraction() {
		return maximum == 0 ? 0.0 : (double) value / maximum;
	}

	public boolean contains(double mouseX, double mouseY) {
		return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
	}

	public void render(GuiGraphics graphics) {
		if (track == null) {
			render(graphics, trackColor, thumbColor);
			return;
		}

		// The track is scaled by the thumb's width ratio and centred: a 4-wide track with an
		// 8-wide thumb at width 6 is 3 wide, drawn at x + 1.
		int trackWidth = Math.max(1, Math.round((float) (track.width() * width) / thumb.width()));
		track.draw(graphics, x + (width - trackWidth) / 2, y, trackWidth, height);
		if (maximum > 0) thumb.draw(graphics, x, thumbTop(), width, thumbHeight);
	}

	/** Renders the same layout as ordinary solid-color scrollbars. */
	public void render(GuiGraphics graphics, int trackColor, int thumbColor) {
		if (maximum == 0) return;

		graphics.fill(x, y, x + width, y + height, trackColor);
		graphics.fill(x, thumbTop(), x + width, thumbTop() + thumbHeight, thumbColor);
	}

	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (button != 0 || maximum == 0 || height <= thumbHeight || !contains(mouseX, mouseY)) return false;

		int top = thumbTop();
		// A click off the thumb centres the thumb on the cursor, which is an offset of 6 for a
		// 12-pixel thumb.
		dragOffset = mouseY >= top && mouseY < top + thumbHeight ? mouseY - top : thumbHeight / 2.0;
		dragging = true;
		dragTo(mouseY);
		return true;
	}

	public boolean mouseDragged(double mouseY, int button) {
		if (!dragging || button != 0) return false;
		dragTo(mouseY);
		return true;
	}

	public boolean mouseReleased() {
		boolean wasDragging = dragging;
		dragging = false;
		return wasDragging;
	}

	public void reset() {
		dragging = false;
		value = 0;
	}

	private int thumbTop() {
		// With y 10, height 100, a 12-pixel thumb and value 30 of 60, this gives 10 + round(0.5 *
		// 88) = 54.
		return y + (int) Math.round(fraction() * (height - thumbHeight));
	}

	private void dragTo(double mouseY) {
		// With those numbers, cursor 80 and offset 6 give 64 / 88 ≈ 0.727, so value becomes
		// round(43.6) = 44.
		double fraction = Math.clamp((mouseY - y - dragOffset) / (height - thumbHeight), 0.0, 1.0);
		value = (int) Math.round(fraction * maximum);
	}
}
