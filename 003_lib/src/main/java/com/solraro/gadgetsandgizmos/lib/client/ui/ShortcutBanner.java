package com.solraro.gadgetsandgizmos.lib.client.ui;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/**
 * Builds and paints a keyboard-shortcut footer.
 *
 * <p>The banner is informational only: it never consumes input. Layout wraps the shortcut text to
 * the banner width, scales it uniformly around the left text edge, and reserves the footer height
 * required by its wrapped lines.</p>
 */
public final class ShortcutBanner {
	private ShortcutBanner() {}

	/**
	 * One keyboard key or compact key sequence and the action it triggers.
	 */
	public record Shortcut(String keys, Component action) {}

	/**
	 * Wrapped text, uniform scale, and the host GUI space reserved for the footer.
	 *
	 * @param lines wrapped shortcut text
	 * @param scale uniform text scale in the host GUI's coordinate space
	 * @param height footer height including its padding
	 */
	public record Layout(List<FormattedCharSequence> lines, float scale, int height) {
		public Layout {
			// Copies the lines so the layout cannot change later. `List.copyOf` rejects null
			// lines.
			lines = List.copyOf(lines);
		}
	}

	public static Layout layout(Font font, List<Shortcut> shortcuts, int bannerWidth, float requestedScale, int keyColor, int textColor) {
		// A non-finite or non-positive scale falls back to 1.
		float scale = Float.isFinite(requestedScale) && requestedScale > 0.0f ? requestedScale : 1.0f;
		MutableComponent line = Component.empty();
		for (Shortcut shortcut : shortcuts) {
			// The separator goes only between shortcuts. The root component starts with no
			// siblings.
			if (!line.getSiblings().isEmpty())
				line.append(Component.literal("   \u00b7   ").withColor(textColor));
			line.append(Component.literal(shortcut.keys() + " ").withColor(keyColor));
			line.append(shortcut.action().copy().withColor(textColor));
		}

		// 12 is the 6-pixel padding on each side that render applies. Wrapping happens in unscaled
		// font units, so a 212-wide banner at scale 0.5 wraps at 400.
		int wrapWidth = Math.max(1, (int) ((bannerWidth - 12) / scale));
		List<FormattedCharSequence> lines = font.split(line, wrapWidth);
		// Each line takes lineHeight + 2 scaled and rounded up, plus 8 of padding. Two lines of
		// height 9 at 0.5 give 11 + 8 = 19. An empty list gives 0, so nothing is reserved or
		// drawn.
		int height = shortcuts.isEmpty() ? 0 : ((int) Math.ceil(lines.size() * (font.lineHeight + 2) * scale)) + 8;
		return new Layout(lines, scale, height);
	}

	public static void render(
			GuiGraphics graphics,
			Font font,
			Layout layout,
			int left,
			int bottom,
			int bannerWidth,
			int backgroundColor,
			int edgeColor) {
		if (bannerWidth <= 0 || layout.height() == 0)
			return;

		int top = bottom - layout.height();
		graphics.fill(left, top, left + bannerWidth, bottom, backgroundColor);
		graphics.fill(left, top, left + bannerWidth, top + 1, edgeColor);
		// The scissor keeps scaled text inside the banner. The finally block undoes both the pose
		// and the scissor even if drawing throws.
		graphics.enableScissor(left, top, left + bannerWidth, bottom);
		graphics.pose().pushPose();
		try {
			graphics.pose().translate(left + 6, top + 4, 0);
			graphics.pose().scale(layout.scale(), layout.scale(), 1.0f);
			for (int index = 0; index < layout.lines().size(); index++)
				graphics.drawString(font, layout.lines().get(index), 0, index * (font.lineHeight + 2), 0xFFFFFFFF, false);
		} finally {
			graphics.pose().popPose();
			graphics.disableScissor();
		}
	}
}
