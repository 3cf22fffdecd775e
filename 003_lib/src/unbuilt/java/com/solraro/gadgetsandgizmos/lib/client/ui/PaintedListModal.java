/*
 * Shows a fixed-size painted panel fitted onto the screen, with a clipped list of entries, a
 * scrollbar, a title, a footer and a close button. Each entry point rebuilds the transform from
 * the screen size and maps screen mouse positions into panel-local units before hit-testing. Entry
 * count, row stride and list height are fed to ListScrollState, which supplies every row offset,
 * the first visible index and the thumb fraction. Thumb dragging state links mouseClicked,
 * mouseDragged and mouseReleased. Every input handler returns true, so input never passes through
 * the modal.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A painted modal containing a scrollable set of addressable entries.
 */
public final class PaintedListModal<T> {
	/**
	 * Fixed thumb size in panel units. Layout requires a taller track, so track.height() -
	 * THUMB_HEIGHT stays positive as a divisor.
	 */
	private static final int THUMB_HEIGHT = 9;

	private final Appearance appearance;
	private final Function<T, Component> label;
	private final Function<T, List<Component>> tooltip;
	private final ListScrollState scroll = new ListScrollState();

	private List<T> entries = List.of();
	/**
	 * Set only by a left click on the track. Cleared on release, on close and by resetScroll.
	 */
	private boolean dragging;
	/**
	 * Distance from the thumb's top to the grab point, so the thumb does not jump under the cursor
	 * while dragged.
	 */
	private double dragOffset;

	public PaintedListModal(Appearance appearance, Function<T, Component> label, Function<T, List<Component>> tooltip) {
		this.appearance = Objects.requireNonNull(appearance);
		this.label = Objects.requireNonNull(label);
		this.tooltip = Objects.requireNonNull(tooltip);
		configureScroll();
	}

	/**
	 * A null list is treated as empty, and the list is copied only when its contents change.
	 * configureScroll still runs every time, so the scroll range follows the entry count.
	 */
	public void setEntries(List<T> entries) {
		List<T> next = entries == null ? List.of() : entries;
		if (!this.entries.equals(next))
			this.entries = List.copyOf(next);
		configureScroll();
	}

	public void resetScroll() {
		dragging = false;
		scroll.scrollToFraction(0);
	}

	/**
	 * Gives the panel's on-screen rectangle, with its scaled size rounded up so it covers partial
	 * pixels.
	 */
	public Region screenBounds(int screenWidth, int screenHeight) {
		GuiCanvasTransform transform = transform(screenWidth, screenHeight);
		return new Region(
				transform.x(),
				transform.y(),
				(int) Math.ceil(appearance.panel().width() * transform.scale()),
				(int) Math.ceil(appearance.panel().height() * transform.scale()));
	}

	public void render(
			GuiGraphics graphics,
			net.minecraft.client.gui.Font font,
			int screenWidth,
			int screenHeight,
			int screenMouseX,
			int screenMouseY,
			Component title,
			Component empty,
			Component footer,
			Component closeHint) {
		GuiCanvasTransform transform = transform(screenWidth, screenHeight);
		double mouseX = transform.localX(screenMouseX);
		double mouseY = transform.localY(screenMouseY);
		Layout layout = appearance.layout();
		Colors colors = appearance.colors();
		// The backdrop is filled before the pose is pushed, so it covers the whole screen in
		// screen units.
		graphics.fill(0, 0, screenWidth, screenHeight, colors.backdrop());
		graphics.pose().pushPose();
		graphics.pose().translate(transform.x(), transform.y(), 0.0f);
		graphics.pose().scale(transform.scale(), transform.scale(), 1.0f);
		try {
			appearance.panel().draw(graphics, 0, 0);
			drawText(graphics, font, title, layout.title(), 1.0f, colors.primary());
			if (layout.close().contains(mouseX, mouseY))
				highlight(graphics, layout.close());
			drawText(graphics, font, Component.literal("\u00d7"), layout.close(), 1.0f, colors.primary());
			drawText(graphics, font, footer, layout.footer(), 0.70f, colors.footer());
			Region list = layout.entries();
			// The clip keeps partly scrolled rows from drawing outside the list area.
			try (GuiPoseScissor clip = GuiPoseScissor.push(graphics, list.x(), list.y(), list.right(), list.bottom())) {
				// Rows start at the first visible index and stop at the first row whose top
				// reaches the list's bottom edge.
				for (int index = scroll.firstVisibleIndex(); index < entries.size(); index++) {
					Region row = row(index);
					if (row.y() >= list.bottom())
						break;
					appearance.row().draw(graphics, row.x(), row.y());
					if (row.contains(mouseX, mouseY))
						highlight(graphics, row);
					drawText(graphics, font, label.apply(entries.get(index)), new Region(row.x() + 4, row.y() + 2, row.width() - 8, row.height() - 4), 1.0f, colors.primary());
				}
				if (entries.isEmpty())
					drawText(graphics, font, empty, list, 0.90f, colors.muted());
			}
			// The scrollbar appears only when the entries overflow the list height.
			if (scroll.maximumOffset() > 0) {
				Region track = layout.scrollbar();
				graphics.fill(track.x() + 1, track.y(), track.right() - 1, track.bottom(), colors.track());
				int top = thumbTop();
				graphics.fill(track.x(), top, track.right(), top + THUMB_HEIGHT, colors.thumb());
			}
		} finally {
			graphics.pose().popPose();
		}

		// Tooltips are drawn after popPose at screen coordinates. An entry's tooltip takes
		// priority over the close hint.
		int hovered = entryAt(mouseX, mouseY);
		if (hovered >= 0) {
			List<Component> lines = tooltip.apply(entries.get(hovered));
			if (lines != null && !lines.isEmpty())
				graphics.renderTooltip(font, lines, Optional.empty(), screenMouseX, screenMouseY);
		} else if (layout.close().contains(mouseX, mouseY)) {
			graphics.renderTooltip(font, closeHint, screenMouseX, screenMouseY);
		}
	}

	public boolean mouseClicked(int screenWidth, int screenHeight, double screenMouseX, double screenMouseY, int button, Consumer<T> selected, Runnable closed) {
		// Clicks with other buttons are swallowed without any effect.
		if (button != 0)
			return true;
		GuiCanvasTransform transform = transform(screenWidth, screenHeight);
		double mouseX = transform.localX(screenMouseX);
		double mouseY = transform.localY(screenMouseY);
		// Clicking the close control, or anywhere outside the panel, ends any drag and runs
		// closed.
		if (appearance.layout().close().contains(mouseX, mouseY)
				|| mouseX < 0 || mouseY < 0 || mouseX >= appearance.panel().width() || mouseY >= appearance.panel().height()) {
			dragging = false;
			closed.run();
			return true;
		}

		Region track = appearance.layout().scrollbar();
		if (scroll.maximumOffset() > 0 && track.contains(mouseX, mouseY)) {
			int thumb = thumbTop();
			// A click on the thumb keeps its grab point. A click elsewhere on the track centres
			// the thumb on the cursor with offset 4.5.
			dragOffset = mouseY >= thumb && mouseY < thumb + THUMB_HEIGHT ? mouseY - thumb : THUMB_HEIGHT / 2.0;
			dragging = true;
			dragTo(mouseY);
			return true;
		}

		int index = entryAt(mouseX, mouseY);
		if (index >= 0)
			selected.accept(entries.get(index));
		return true;
	}

	/**
	 * Only the vertical position matters while dragging the thumb.
	 */
	public boolean mouseDragged(int screenWidth, int screenHeight, double screenMouseY, int button) {
		if (dragging && button == 0)
			dragTo(transform(screenWidth, screenHeight).localY(screenMouseY));
		return true;
	}

	public boolean mouseReleased() {
		dragging = false;
		return true;
	}

	public boolean mouseScrolled(int screenWidth, int screenHeight, double screenMouseX, double screenMouseY, double delta) {
		GuiCanvasTransform transform = transform(screenWidth, screenHeight);
		double mouseX = transform.localX(screenMouseX);
		double mouseY = transform.localY(screenMouseY);
		if (appearance.layout().entries().contains(mouseX, mouseY)
				|| appearance.layout().scrollbar().contains(mouseX, mouseY))
			scroll.scrollBy((int) Math.round(-delta * rowStride()));
		return true;
	}

	public boolean keyPressed(int key, Runnable closed) {
		// 256 runs closed, 268 and 269 jump to the start and end, and 267 and 266 move one list
		// height forward and back. Other keys are swallowed.
		if (key == 256)
			closed.run();
		else if (key == 268)
			scroll.scrollToFraction(0.0);
		else if (key == 269)
			scroll.scrollToFraction(1.0);
		else if (key == 267)
			scroll.scrollBy(appearance.layout().entries().height());
		else if (key == 266)
			scroll.scrollBy(-appearance.layout().entries().height());
		return true;
	}

	private void configureScroll() {
		scroll.configure(entries.size(), rowStride(), appearance.layout().entries().height());
	}

	private int rowStride() {
		return appearance.row().height() + appearance.layout().rowGap();
	}

	private GuiCanvasTransform transform(int screenWidth, int screenHeight) {
		return GuiCanvasTransform.fit(appearance.panel().width(), appearance.panel().height(), screenWidth, screenHeight, 8);
	}

	/**
	 * Rows are centred horizontally in the list and placed vertically by the scroll state's offset
	 * for that index.
	 */
	private Region row(int index) {
		Region list = appearance.layout().entries();
		return new Region(
				list.x() + (list.width() - appearance.row().width()) / 2,
				list.y() + scroll.rowOffset(index),
				appearance.row().width(),
				appearance.row().height());
	}

	private int entryAt(double mouseX, double mouseY) {
		Region list = appearance.layout().entries();
		if (!list.contains(mouseX, mouseY))
			return -1;
		// Dividing by the stride gives a candidate row. The contains check then rejects the gap
		// between rows and the side margins of a centred row.
		int index = (int) ((mouseY - list.y() + scroll.offset()) / rowStride());
		return index >= 0 && index < entries.size() && row(index).contains(mouseX, mouseY) ? index : -1;
	}

	/**
	 * Maps the scroll fraction onto the thumb's free travel. With track y 20, height 59 and
	 * fraction 0.5, the top is 20 + round(0.5 * 50) = 45.
	 */
	private int thumbTop() {
		Region track = appearance.layout().scrollbar();
		return track.y() + (int) Math.round(scroll.fraction() * (track.height() - THUMB_HEIGHT));
	}

	/**
	 * Inverse of thumbTop with the grab offset removed. With track y 20, height 59, offset 4.5 and
	 * mouse 45, the fraction is 20.5 / 50 = 0.41.
	 */
	private void dragTo(double mouseY) {
		Region track = appearance.layout().scrollbar();
		scroll.scrollToFraction((mouseY - track.y() - dragOffset) / (track.height() - THUMB_HEIGHT));
	}

	private static void highlight(GuiGraphics graphics, Region bounds) {
		// A translucent white fill inset by one pixel, so the control's outline stays visible.
		graphics.fill(bounds.x() + 1, bounds.y() + 1, bounds.right() - 1, bounds.bottom() - 1, 0x22FFFFFF);
	}

	private static void drawText(GuiGraphics graphics, net.minecraft.client.gui.Font font, Component text, Region bounds, float maximumScale, int color) {
		// The scale shrinks text to fit both the width and the height, capped at maximumScale. For
		// bounds 40x10, text width 80 and line height 9, min(1, 0.5, 1.11) gives 0.5; Math.max(1,
		// ...) guards against empty text.
		float scale = Math.min(maximumScale, Math.min(bounds.width() / (float) Math.max(1, font.width(text)), bounds.height() / (float) font.lineHeight));
		graphics.pose().pushPose();
		// Text is centred on the bounds' midpoint and lifted by z 1 above fills drawn at the same
		// depth.
		graphics.pose().translate(bounds.x() + bounds.width() / 2.0f, bounds.y() + bounds.height() / 2.0f, 1.0f);
		graphics.pose().scale(scale, scale, 1.0f);
		graphics.drawString(font, text, -font.width(text) / 2, -font.lineHeight / 2, color, true);
		graphics.pose().popPose();
	}

	/**
	 * Rectangle in panel units with an exclusive right and bottom edge. Zero or negative sizes are
	 * rejected.
	 */
	public record Region(int x, int y, int width, int height) {
		public Region {
			if (width <= 0 || height <= 0)
				throw new IllegalArgumentException("GUI regions must have positive dimensions");
		}

		public int right() { return x + width; }
		public int bottom() { return y + height; }
		public boolean contains(double mouseX, double mouseY) {
			return mouseX >= x && mouseX < right() && mouseY >= y && mouseY < bottom();
		}
	}

	public record Layout(Region title, Region entries, Region close, Region footer, Region scrollbar, int rowGap) {
		public Layout {
			Objects.requireNonNull(title);
			Objects.requireNonNull(entries);
			Objects.requireNonNull(close);
			Objects.requireNonNull(footer);
			Objects.requireNonNull(scrollbar);
			// The track needs room for the thumb to move and at least 3 pixels of width, because
			// the track fill is inset by 1 on each side.
			if (rowGap < 0 || scrollbar.height() <= THUMB_HEIGHT || scrollbar.width() < 3)
				throw new IllegalArgumentException("List gaps and scrollbar dimensions must be usable");
		}
	}

	public record Colors(int backdrop, int primary, int muted, int footer, int track, int thumb) {}
	public record Appearance(GuiTextureRegion panel, GuiTextureRegion row, Layout layout, Colors colors) {
		public Appearance {
			Objects.requireNonNull(panel);
			Objects.requireNonNull(row);
			Objects.requireNonNull(layout);
			Objects.requireNonNull(colors);
			// Every layout region must lie wholly inside the panel texture. Entry backgrounds must
			// be at least 9x5 and no wider than the list area.
			for (Region region : java.util.List.of(layout.title(), layout.entries(), layout.close(), layout.footer(), layout.scrollbar()))
				if (region.x() < 0 || region.y() < 0 || region.right() > panel.width() || region.bottom() > panel.height())
					throw new IllegalArgumentException("List controls must fit inside the painted panel");
			if (row.width() < 9 || row.height() < 5 || row.width() > layout.entries().width())
				throw new IllegalArgumentException("Entry backgrounds must fit inside the list");
		}
	}
}
