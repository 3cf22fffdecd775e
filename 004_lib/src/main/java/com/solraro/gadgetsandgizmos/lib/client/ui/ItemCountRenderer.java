/*
 * Formats item counts and draws them right-aligned in the bottom-right corner of a 16-pixel slot,
 * shrunk so long labels stay inside the slot.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Draws compact stack counts, including values above 999. */
public final class ItemCountRenderer {
	private ItemCountRenderer() {}

	public static String label(long count) {
		// Counts up to 10,000 are printed exactly; larger ones become whole thousands with the
		// remainder dropped, so 12,345 shows as "12k".
		if (count <= 10_000L) return Long.toString(count);
		return (count / 1_000L) + "k";
	}

	public static void render(GuiGraphics graphics, Font font, long count, int x, int y) {
		// A count of one or less draws nothing, like a single stack.
		if (count <= 1L) return;
		String text = label(count);
		// The scale is capped at 0.75 and shrinks further when the label is wider than 16 pixels.
		float scale = Math.min(0.75F, 16F / Math.max(1, font.width(text)));
		graphics.pose().pushPose();
		try {
			// The z offset of 300 lifts the text above the item drawn in the same slot.
			graphics.pose().translate(x + 16, y + 16, 300F);
			graphics.pose().scale(scale, scale, 1F);
			graphics.drawString(font, text, -font.width(text), -font.lineHeight, 0xFFFFFFFF, true);
		} finally {
			graphics.pose().popPose();
		}
	}
}
