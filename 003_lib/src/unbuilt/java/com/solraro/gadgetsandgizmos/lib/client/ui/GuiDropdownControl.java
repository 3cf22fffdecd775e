/*
 * Splits a dropdown field into a value area on the left and an arrow box on the right, and draws
 * into it at a given scale. It fills only the arrow box, draws the divider, writes the value
 * right-aligned with an ellipsis, and centres a "v" glyph in the box. The rest of the field is
 * left to the caller.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.graph.render.GraphTextLayout;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Renders a compact dropdown field without taking ownership of editor interaction state. */
public final class GuiDropdownControl {
	private GuiDropdownControl() {}

	public record Colors(int arrowBackground, int divider, int value, int arrow) {}

	public record Layout(int valueLeft, int valueRight, int arrowLeft, int arrowCenter, int textY) {}

	public static Layout layout(int x, int y, int width, int height, double scale) {
		int gap = Math.max(1, (int) Math.round(3 * scale));
		// At scale 1, x 0, width 60 and height 14, this gives gap 3, an arrow box 15 wide at 45, a
		// value area of 3..42, arrow centre 52 and text y 2.
		int arrowWidth = Math.min(Math.max(1, width - gap), Math.max(10, (int) Math.round(15 * scale)));
		int arrowLeft = x + width - arrowWidth;
		return new Layout(
			x + gap,
			Math.max(x + gap, arrowLeft - gap),
			arrowLeft,
			arrowLeft + arrowWidth / 2,
			y + Math.max(1, (height - (int) Math.round(9 * scale)) / 2));
	}

	public static void drawContents(GuiGraphics graphics, Font font, String value, int x, int y, int width, int height,
									double scale, Colors colors) {
		// Skips fields too small to hold a border, and scales that are non-positive or not finite.
		if (width < 2 || height < 3 || !Double.isFinite(scale) || scale <= 0.0) return;
		Layout layout = layout(x, y, width, height, scale);
		int border = Math.max(1, (int) Math.round(scale));
		graphics.fill(layout.arrowLeft(), y + border, x + width - border, y + height - border, colors.arrowBackground());
		graphics.fill(layout.arrowLeft(), y + border, layout.arrowLeft() + border, y + height - border, colors.divider());
		// The ellipsis width is in unscaled font units, since the text is scaled afterwards.
		String shown = GraphTextLayout.ellipsize(value == null ? "" : value, font::width,
			Math.max(0, (int) Math.floor((layout.valueRight() - layout.valueLeft()) / scale)));
		// Each push is popped in finally, so the pose stack stays balanced if drawing throws.
		graphics.pose().pushPose();
		try {
			graphics.pose().translate(layout.valueRight(), layout.textY(), 0.0F);
			graphics.pose().scale((float) scale, (float) scale, 1.0F);
			// Drawn at minus its width after translating to valueRight, so the text ends at the
			// value area's right edge.
			graphics.drawString(font, shown, -font.width(shown), 0, colors.value(), false);
		} finally {
			graphics.pose().popPose();
		}
		graphics.pose().pushPose();
		try {
			graphics.pose().translate(layout.arrowCenter(), layout.textY(), 0.0F);
			graphics.pose().scale((float) scale, (float) scale, 1.0F);
			graphics.drawString(font, "v", -font.width("v") / 2, 0, colors.arrow(), false);
		} finally {
			graphics.pose().popPose();
		}
	}
}
