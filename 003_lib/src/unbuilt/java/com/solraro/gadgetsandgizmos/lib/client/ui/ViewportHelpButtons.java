/*
 * Draws small square icon buttons near the bottom-left of a region and hit-tests clicks against
 * them. `render` and `hit` share the same `bounds` geometry, so clicks land on the drawn squares.
 * Each button is placed by its enum ordinal. When the documentation button is hidden, the caller
 * should pass the same flag to both methods.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Compact tooltip-backed corner icons for viewport instruction dialogs. */
public final class ViewportHelpButtons {
	/**
	 * Declaration order sets each button's horizontal slot.
	 */
	public enum Action { SHORTCUTS, DOCUMENTATION }

	private ViewportHelpButtons() {
	}

	public static Action hit(int left, int right, int bottom, double mouseX, double mouseY) {
		return hit(left, right, bottom, mouseX, mouseY, true);
	}

	/**
	 * Returns null when the point is on no shown button.
	 */
	public static Action hit(int left, int right, int bottom, double mouseX, double mouseY, boolean documentation) {
		for (Action action : Action.values()) {
			if (action == Action.DOCUMENTATION && !documentation) continue;
			if (bounds(left, right, bottom, action).contains(mouseX, mouseY)) return action;
		}
		return null;
	}

	public static void render(GuiGraphics graphics, Font font, int left, int right, int bottom,
			int mouseX, int mouseY, HelpModalStyle style, Component shortcuts,
			Component documentation) {
		render(graphics, font, left, right, bottom, mouseX, mouseY, style, shortcuts, documentation, true);
	}

	public static void render(GuiGraphics graphics, Font font, int left, int right, int bottom,
			int mouseX, int mouseY, HelpModalStyle style, Component shortcuts,
			Component documentation, boolean showDocumentation) {
		for (Action action : Action.values()) {
			if (action == Action.DOCUMENTATION && !showDocumentation) continue;
			HelpModalFrame.Rect bounds = bounds(left, right, bottom, action);
			// Skips buttons in regions too narrow to hold them.
			if (bounds.width() <= 0) continue;
			boolean hovered = bounds.contains(mouseX, mouseY);
			graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(),
					hovered ? style.border() : style.panel());
			graphics.renderOutline(bounds.x(), bounds.y(), bounds.width(), bounds.height(), style.border());
			int x = bounds.x() + 3;
			int y = bounds.y() + 5;
			int colour = hovered ? style.accent() : style.text();
			// Draws an outlined 14x10 box containing a 2-by-4 grid of one-pixel dots and a 6-pixel
			// bar below them.
			if (action == Action.SHORTCUTS) {
				graphics.renderOutline(x, y, 14, 10, colour);
				for (int row = 0; row < 2; row++) {
					for (int column = 0; column < 4; column++) {
						graphics.fill(x + 2 + column * 3, y + 2 + row * 3,
								x + 3 + column * 3, y + 3 + row * 3, colour);
					}
				}
				graphics.fill(x + 4, y + 7, x + 10, y + 8, colour);
			} else {
				// Draws an outline with a vertical centre line and three short horizontal strokes
				// on each side.
				graphics.renderOutline(x, y - 1, 14, 12, colour);
				graphics.fill(x + 6, y, x + 7, y + 10, colour);
				for (int line = 0; line < 3; line++) {
					graphics.fill(x + 2, y + 1 + line * 3, x + 5, y + 2 + line * 3, colour);
					graphics.fill(x + 9, y + 1 + line * 3, x + 12, y + 2 + line * 3, colour);
				}
			}
			if (hovered) {
				// The tooltip is drawn right after the hovered icon, inside the loop.
				graphics.renderTooltip(font,
						action == Action.SHORTCUTS ? shortcuts : documentation, mouseX, mouseY);
			}
		}
	}

	private static HelpModalFrame.Rect bounds(int left, int right, int bottom, Action action) {
		// Two 20-pixel buttons at offsets 8 and 32 end exactly at 52, so anything narrower gets
		// zero-size bounds.
		if (right - left < 52) return new HelpModalFrame.Rect(left, bottom, 0, 0);
		// Each button is a 20x20 square whose bottom edge sits 8 pixels above `bottom`.
		return new HelpModalFrame.Rect(left + 8 + action.ordinal() * 24, bottom - 28, 20, 20);
	}
}
