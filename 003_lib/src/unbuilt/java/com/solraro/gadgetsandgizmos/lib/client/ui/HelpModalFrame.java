/*
 * Lays out and paints a centred help modal: a dimmed screen, a flat panel coloured by
 * HelpModalStyle or a textured one from HelpModalAppearance, a clipped title and a close button.
 * Callers take a Rect from bounds, pass it to render, and test clicks with close using the same
 * appearance, so the hit area matches the drawn button. Textured pieces share one rule: panel
 * coordinates scale by the smaller frame-to-panel ratio.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class HelpModalFrame {
	private HelpModalFrame() {}

	/**
	 * Edges are half-open: right and bottom lie just outside, matching contains.
	 */
	record Rect(int x, int y, int width, int height) {
		int right() { return x + width; }
		int bottom() { return y + height; }
		boolean contains(double px, double py) {
			return px >= x && px < right() && py >= y && py < bottom();
		}
	}

	static Rect bounds(int screenWidth, int screenHeight, int preferredWidth) {
		// Leaves 8 pixels on each side and caps height at 520. A 400x300 screen with preferred
		// width 360 gives a 360x284 box at (20, 8).
		int width = Math.max(1, Math.min(preferredWidth, screenWidth - 16));
		int height = Math.max(1, Math.min(520, screenHeight - 16));
		return new Rect((screenWidth - width) / 2, (screenHeight - height) / 2, width, height);
	}

	/** Centres and scales the optional panel while preserving its proportions. */
	static Rect bounds(int screenWidth, int screenHeight, int preferredWidth, HelpModalAppearance appearance) {
		if (appearance == null) return bounds(screenWidth, screenHeight, preferredWidth);
		var transform = appearance.transform(screenWidth, screenHeight);
		return new Rect(transform.x(), transform.y(),
			Math.max(1, Math.round(appearance.panel().width() * transform.scale())),
			Math.max(1, Math.round(appearance.panel().height() * transform.scale())));
	}

	static void texture(GuiGraphics graphics, GuiTextureRegion texture, Rect b) {
		// Taking the smaller ratio keeps the texture's proportions when the frame's shape differs
		// from the panel's.
		float scale = Math.min((float) b.width() / texture.width(), (float) b.height() / texture.height());
		graphics.pose().pushPose();
		try {
			graphics.pose().translate(b.x(), b.y(), 0.0f);
			graphics.pose().scale(scale, scale, 1.0f);
			texture.draw(graphics, 0, 0);
		} finally {
			graphics.pose().popPose();
		}
	}

	static Rect region(Rect frame, HelpModalAppearance appearance, HelpModalAppearance.Region painted) {
		// A 200-wide panel in a 300-wide frame scales by 1.5 if the height ratio is at least as
		// large, so painted x 10 lands 15 pixels in.
		float scale = Math.min((float) frame.width() / appearance.panel().width(),
			(float) frame.height() / appearance.panel().height());
		int x = frame.x() + Math.round(painted.x() * scale);
		int y = frame.y() + Math.round(painted.y() * scale);
		return new Rect(x, y, Math.max(1, Math.round(painted.width() * scale)),
			Math.max(1, Math.round(painted.height() * scale)));
	}

	static void text(GuiGraphics graphics, Font font, Component text, Rect bounds, int colour, boolean centred) {
		float scale = 1.0f;
		int lineHeight = font.lineHeight + 1;
		List<FormattedCharSequence> lines = font.split(text, Math.max(1, bounds.width()));
		// Shrinks in 0.05 steps down to 0.35 until the wrapped lines fit. Each step re-wraps at
		// width / scale, so the lines use the wider scaled space.
		while (scale > 0.35f && lines.size() * lineHeight * scale > bounds.height()) {
			scale = Math.max(0.35f, scale - 0.05f);
			lines = font.split(text, Math.max(1, (int) (bounds.width() / scale)));
		}

		graphics.pose().pushPose();
		try {
			// Centres the block vertically; lines that still overflow at 0.35 spill equally above
			// and below the bounds.
			graphics.pose().translate(bounds.x(),
				bounds.y() + (bounds.height() - lines.size() * lineHeight * scale) / 2.0f, 1.0f);
			graphics.pose().scale(scale, scale, 1.0f);
			for (int i = 0; i < lines.size(); i++) {
				FormattedCharSequence line = lines.get(i);
				// Centring is done in scaled units, and never pushes a line left of the bounds.
				int x = centred ? Math.max(0, Math.round((bounds.width() / scale - font.width(line)) / 2.0f)) : 0;
				graphics.drawString(font, line, x, i * lineHeight, colour, false);
			}
		} finally {
			graphics.pose().popPose();
		}
	}

	static void render(GuiGraphics graphics, Font font, int screenWidth, int screenHeight, Rect bounds,
					   Component title, HelpModalStyle style, double mouseX, double mouseY) {
		render(graphics, font, screenWidth, screenHeight, bounds, title, style, mouseX, mouseY, null);
	}

	static void render(GuiGraphics graphics, Font font, int screenWidth, int screenHeight, Rect bounds,
					   Component title, HelpModalStyle style, double mouseX, double mouseY,
					   HelpModalAppearance appearance) {
		graphics.fill(0, 0, screenWidth, screenHeight, 0xB0000000);
		if (appearance == null) {
			graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), style.background());
			graphics.renderOutline(bounds.x(), bounds.y(), bounds.width(), bounds.height(), style.border());
			// Header band just inside the outline, reaching 27 pixels below the top.
			graphics.fill(bounds.x() + 1, bounds.y() + 1, bounds.right() - 1, bounds.y() + 27, style.panel());
		} else {
			texture(graphics, appearance.panel(), bounds);
		}

		// A textured header's screen height is the panel's headerHeight scaled through region.
		int headerHeight = appearance == null
			? 27
			: region(bounds, appearance, new HelpModalAppearance.Region(0, 0,
				appearance.panel().width(), appearance.headerHeight())).height();
		int titleY = appearance == null ? 10 : Math.max(1, (headerHeight - font.lineHeight) / 2);
		int colour = appearance == null ? style.text() : appearance.titleColor();
		Rect close = close(bounds, appearance);
		int titleWidth = appearance == null ? bounds.width() - 48 : close.x() - bounds.x() - 14;
		// The title is cut to the width left of the close button, and is drawn with a shadow only
		// on textured panels.
		graphics.drawString(font, Language.getInstance().getVisualOrder(
				font.substrByWidth(title, Math.max(1, titleWidth))),
			bounds.x() + (appearance == null ? 10 : 5), bounds.y() + titleY, colour, appearance != null);
		if (close.contains(mouseX, mouseY)) {
			graphics.fill(close.x(), close.y(), close.right(), close.bottom(),
				appearance == null ? style.border() : 0x33FFFFFF);
		}
		graphics.drawCenteredString(font, "\u00d7", close.x() + close.width() / 2,
			close.y() + Math.max(0, (close.height() - font.lineHeight) / 2), colour);
	}

	static Rect close(Rect bounds) {
		// A 20-pixel square, 5 pixels in from the right edge and 4 down.
		return new Rect(bounds.right() - 25, bounds.y() + 4, 20, 20);
	}

	static Rect close(Rect bounds, HelpModalAppearance appearance) {
		if (appearance == null) return close(bounds);
		// The textured button is a square 2 pixels shorter than the header, set 2 pixels in from
		// the panel's right and 1 down, then scaled with the panel.
		int size = Math.max(1, appearance.headerHeight() - 2);
		return region(bounds, appearance, new HelpModalAppearance.Region(
			appearance.panel().width() - size - 2, 1, size, size));
	}

	static void scrollbar(GuiGraphics graphics, Rect visible, ListScrollState scroll, HelpModalStyle style) {
		// Nothing is drawn when the list fits.
		if (scroll.maximumOffset() <= 0) return;
		graphics.fill(visible.right() - 4, visible.y(), visible.right() - 1, visible.bottom(), style.panel());
		// A fixed 16-pixel thumb in a 3-pixel strip inside the right edge; a height of 116 at
		// fraction 0.5 puts it 50 below the top.
		int y = visible.y() + (int) Math.round((visible.height() - 16) * scroll.fraction());
		graphics.fill(visible.right() - 4, y, visible.right() - 1, y + 16, style.accent());
	}
}
