/*
 * Renders a scrollable grid of keyboard shortcut entries inside a help-modal frame, drawn either
 * with flat style fills or with a texture appearance. When the contextual and full lists differ,
 * two tabs switch between them. Cell positions are cached in `cells` and rebuilt lazily during
 * render whenever `layoutWidth` no longer matches the viewport width. Anything that changes layout
 * resets `layoutWidth` to -1 to force a rebuild: appearance, a tab click or a tab key toggle.
 * Every input handler recomputes the panel geometry from screen size exactly as render does.
 * Scrollbar dragging spans mouseClicked, mouseDragged and mouseReleased through the `dragging`
 * flag.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Shortcut modal with optional contextual/all pages and an optional textured appearance. */
public final class ShortcutsModal {
	private final Component title;
	private final List<Shortcut> contextual;
	private final List<Shortcut> all;
	/**
	 * Reconfigured on every render from `contentHeight` and the current viewport height.
	 */
	private final ListScrollState scroll = new ListScrollState();
	/**
	 * Positions are relative to the viewport's top-left corner, before the scroll offset is
	 * subtracted.
	 */
	private List<Cell> cells = List.of();
	/**
	 * The -1 sentinel never equals a viewport width, since body widths are at least 1, so it
	 * forces the next render to run layout.
	 */
	private int layoutWidth = -1;
	private int contentHeight;
	/**
	 * Chooses which list layout uses and which tab is drawn as active.
	 */
	private boolean allSelected;
	private boolean dragging;
	private TextureAppearance appearance;

	public ShortcutsModal(Component title, List<Shortcut> shortcuts) {
		this(title, shortcuts, shortcuts);
	}

	public ShortcutsModal(Component title, List<Shortcut> contextual, List<Shortcut> all) {
		this.title = title;
		// Defensive copies; `List.copyOf` throws on null elements.
		this.contextual = List.copyOf(contextual);
		this.all = List.copyOf(all);
	}

	public ShortcutsModal withAppearance(TextureAppearance appearance) {
		this.appearance = appearance;
		// Appearance changes the column threshold, cell heights and viewport, so the cached layout
		// is invalidated.
		layoutWidth = -1;
		return this;
	}

	public void render(GuiGraphics graphics, Font font, int screenWidth, int screenHeight,
			int mouseX, int mouseY, HelpModalStyle style) {
		HelpModalFrame.Rect panel = HelpModalFrame.bounds(screenWidth, screenHeight, 700, frame());
		HelpModalFrame.Rect viewport = body(panel);
		if (layoutWidth != viewport.width()) {
			layout(font, viewport.width());
		}
		scroll.configure(contentHeight, 1, viewport.height());
		HelpModalFrame.render(graphics, font, screenWidth, screenHeight, panel,
				this.title, style, mouseX, mouseY, frame());
		if (tabs()) {
			for (int tabIndex = 0; tabIndex < 2; tabIndex++) {
				HelpModalFrame.Rect tab = tab(panel, tabIndex);
				boolean active = this.allSelected == (tabIndex == 1);
				String label = tabIndex == 0 ? "CONTEXTUAL SHORTCUTS" : "ALL SHORTCUTS";
				// The label shrinks to fit the tab but is never drawn larger than 0.85. For
				// example, a 190-wide tab with a 120-wide label gives min(0.85, 182/120) = 0.85,
				// while an 80-wide tab gives 72/120 = 0.6.
				float scale = Math.min(0.85F, (tab.width() - 8.0F) / Math.max(1, font.width(label)));
				graphics.pose().pushPose();
				graphics.pose().translate(tab.x() + 4, tab.y() + 7, 0.0F);
				graphics.pose().scale(scale, scale, 1.0F);
				graphics.drawString(font, label, 0, 0, active ? style.accent() : style.muted(), false);
				graphics.pose().popPose();
				if (active) {
					graphics.fill(tab.x(), tab.bottom() - 2, tab.right(), tab.bottom(), style.accent());
				}
			}
		}
		// Clipping stops 7 pixels short of the right edge, leaving the strip that the scrollbar
		// and the drag hit-test at mouseClicked use.
		try (var clip = GuiPoseScissor.push(graphics, viewport.x(), viewport.y(),
				viewport.right() - 7, viewport.bottom())) {
			for (Cell cell : this.cells) {
				int cellX = viewport.x() + cell.x();
				int cellY = viewport.y() + cell.y() - this.scroll.offset();
				// Skips cells lying entirely above or below the visible viewport.
				if (cellY + cell.height() >= viewport.y() && cellY < viewport.bottom()) {
					if (this.appearance != null) {
						drawPaintedCell(graphics, font, cell, cellX, cellY, style);
						continue;
					}
					// The key box sits against the cell's right edge with a 9-pixel margin.
					int keyBodyX = cellX + cell.width() - cell.keyWidth() - 9;
					// One line step per key line plus 4 pixels of padding above and below,
					// matching the `keyY + 4` text start.
					int keyHeight = cell.keys().size() * (font.lineHeight + 2) + 8;
					int keyY = cellY + (cell.height() - keyHeight) / 2;
					graphics.fill(cellX, cellY, cellX + cell.width(), cellY + cell.height(), style.panel());
					graphics.renderOutline(cellX, cellY, cell.width(), cell.height(), style.border());
					graphics.fill(keyBodyX, keyY, keyBodyX + cell.keyWidth(), keyY + keyHeight, style.background());
					graphics.renderOutline(keyBodyX, keyY, cell.keyWidth(), keyHeight, style.border());
					for (int i = 0; i < cell.keys().size(); i++) {
						var key = cell.keys().get(i);
						graphics.drawString(font, key,
								keyBodyX + (cell.keyWidth() - font.width(key)) / 2,
								keyY + 4 + i * (font.lineHeight + 2), style.text(), false);
					}
					int textX = cellX + 10;
					// Vertically centres the description block in the cell.
					int textY = cellY + (cell.height() - cell.text().size() * (font.lineHeight + 2)) / 2;
					for (int i = 0; i < cell.text().size(); i++) {
						graphics.drawString(font, cell.text().get(i), textX,
								textY + i * (font.lineHeight + 2), style.muted(), false);
					}
				}
			}
		}
		HelpModalFrame.scrollbar(graphics, viewport, this.scroll, style);
	}

	private void drawPaintedCell(GuiGraphics graphics, Font font, Cell cell, int x, int y, HelpModalStyle style) {
		HelpModalFrame.texture(graphics, this.appearance.entry(),
				new HelpModalFrame.Rect(x, y, cell.width(), cell.height()));
		// Scales the divider from texture pixels to cell pixels. For example, an entry 200 wide
		// with dividerX 80, drawn in a 150-wide cell, gives round(150*80/200) = 60.
		int dividerX = Math.round((float) (cell.width() * this.appearance.dividerX())
				/ this.appearance.entry().width());
		HelpModalFrame.text(graphics, font, cell.shortcut().description(),
				new HelpModalFrame.Rect(x + 5, y + 3, Math.max(1, dividerX - 10),
						Math.max(1, cell.height() - 6)), style.muted(), false);
		HelpModalFrame.text(graphics, font, Component.literal(cell.shortcut().keys()),
				new HelpModalFrame.Rect(x + dividerX + 3, y + 3, Math.max(1, cell.width() - dividerX - 6),
						Math.max(1, cell.height() - 6)), style.text(), true);
	}

	private void layout(Font font, int width) {
		this.layoutWidth = width;
		List<Shortcut> visible = this.allSelected ? this.all : this.contextual;
		// Two columns appear once the viewport reaches 360 pixels, or 300 when textured; otherwise
		// there is one column.
		int columns = width >= (this.appearance == null ? 360 : 300) ? 2 : 1;
		int gap = 12;
		// Reserves 9 pixels on the right plus the gaps. A 400-wide flat viewport gives
		// (400-9-12)/2 = 189 per cell.
		int cellWidth = Math.max(1, (width - 9 - gap * (columns - 1)) / columns);
		ArrayList<Cell> built = new ArrayList<>();
		int y = 0;
		if (this.appearance != null) {
			// Keeps the entry texture's aspect ratio at the computed cell width.
			int cellHeight = Math.max(1, Math.round((float) (cellWidth * this.appearance.entry().height())
					/ this.appearance.entry().width()));
			for (int index = 0; index < visible.size(); index++) {
				built.add(new Cell((index % columns) * (cellWidth + gap),
						(index / columns) * (cellHeight + gap), cellWidth, cellHeight, 0, List.of(), List.of(),
						visible.get(index)));
			}
			this.cells = List.copyOf(built);
			// Computes rows times row pitch minus the trailing gap. For example, 5 entries in 2
			// columns at height 40 give 3*52-12 = 144.
			this.contentHeight = visible.isEmpty() ? 0
					: ((visible.size() + columns - 1) / columns) * (cellHeight + gap) - gap;
			return;
		}
		// Each row's height is the tallest wrapped cell in that row, with a minimum of 42. Cells
		// are collected with height 0 and then rebuilt once the row height is known.
		for (int start = 0; start < visible.size(); start += columns) {
			ArrayList<Cell> row = new ArrayList<>();
			int rowHeight = 42;
			for (int column = 0; column < columns && start + column < visible.size(); column++) {
				Shortcut shortcut = visible.get(start + column);
				// Key width is the text width plus 12, at least 34, and capped at 45% of the cell,
				// or at 34 if that cap is smaller. With cellWidth 189 the cap is 85, so a key
				// string 30 wide gets 42.
				int keyWidth = Math.min(Math.max(34, font.width(shortcut.keys()) + 12), Math.max(34, cellWidth * 45 / 100));
				List<FormattedCharSequence> keyLines = font.split(Component.literal(shortcut.keys()), Math.max(1, keyWidth - 10));
				List<FormattedCharSequence> textLines = font.split(Component.literal(
						shortcut.description().getString().toUpperCase(Locale.ROOT)),
						Math.max(1, cellWidth - keyWidth - 30));
				// Takes the larger of the key and description line counts, times the line step,
				// plus 18 of padding.
				rowHeight = Math.max(rowHeight, Math.max(keyLines.size(), textLines.size())
						* (font.lineHeight + 2) + 18);
				row.add(new Cell(column * (cellWidth + gap), y, cellWidth, 0, keyWidth,
						keyLines, textLines, shortcut));
			}
			for (Cell cell : row) {
				built.add(new Cell(cell.x(), y, cellWidth, rowHeight, cell.keyWidth(),
						cell.keys(), cell.text(), cell.shortcut()));
			}
			y += rowHeight + gap;
		}
		this.cells = List.copyOf(built);
		// An empty list leaves y at 0, so the max clamps -12 to 0.
		this.contentHeight = Math.max(0, y - gap);
	}

	public boolean mouseClicked(int screenWidth, int screenHeight, double mouseX, double mouseY,
			int button, Runnable close) {
		HelpModalFrame.Rect panel = HelpModalFrame.bounds(screenWidth, screenHeight, 700, frame());
		// After the close callback runs, handling continues, and the method still returns true.
		if (button == 0 && HelpModalFrame.close(panel, frame()).contains(mouseX, mouseY)) {
			close.run();
		}
		if (button == 0 && tabs()) {
			for (int index = 0; index < 2; index++) {
				if (tab(panel, index).contains(mouseX, mouseY)) {
					this.allSelected = index == 1;
					this.layoutWidth = -1;
					this.scroll.scrollToFraction(0.0);
					return true;
				}
			}
		}
		HelpModalFrame.Rect viewport = body(panel);
		// Only the rightmost 7 pixels of the viewport start a scrollbar drag.
		if (button == 0 && viewport.contains(mouseX, mouseY) && mouseX >= viewport.right() - 7) {
			this.dragging = true;
			drag(screenWidth, screenHeight, mouseY);
		}
		// Every click is reported as handled, including clicks outside the panel.
		return true;
	}

	public boolean mouseDragged(int screenWidth, int screenHeight, double mouseY) {
		if (this.dragging) {
			drag(screenWidth, screenHeight, mouseY);
		}
		return true;
	}

	private void drag(int screenWidth, int screenHeight, double mouseY) {
		HelpModalFrame.Rect viewport = body(HelpModalFrame.bounds(screenWidth, screenHeight, 700,
				frame()));
		// Maps the mouse position to a scroll fraction with an 8-pixel margin at each end. For a
		// viewport at y 100 with height 216, mouseY 108 maps to 0 and mouseY 308 maps to 200/200 =
		// 1.
		this.scroll.scrollToFraction((mouseY - viewport.y() - 8.0) / Math.max(1,
				viewport.height() - 16));
	}

	public boolean mouseReleased() {
		this.dragging = false;
		return true;
	}

	public boolean mouseScrolled(double amount) {
		// One wheel unit moves 30 pixels, with the sign inverted.
		this.scroll.scrollBy((int) Math.round(-amount * 30.0));
		return true;
	}

	public boolean keyPressed(int key, Runnable close) {
		// Every key code is reported as handled. 258 only toggles the page when tabs exist.
		if (key == 256) {
			close.run();
		} else if (key == 258 && tabs()) {
			this.allSelected = !this.allSelected;
			this.layoutWidth = -1;
			this.scroll.scrollToFraction(0.0);
		} else if (key == 264 || key == 267) {
			this.scroll.scrollBy(key == 264 ? 22 : 140);
		} else if (key == 265 || key == 266) {
			this.scroll.scrollBy(key == 265 ? -22 : -140);
		} else if (key == 268) {
			this.scroll.scrollToFraction(0.0);
		} else if (key == 269) {
			this.scroll.scrollToFraction(1.0);
		}
		return true;
	}

	private boolean tabs() {
		// Compares the lists element by element. The single-list constructor produces equal
		// copies, so it never shows tabs.
		return !this.contextual.equals(this.all);
	}

	private HelpModalFrame.Rect tab(HelpModalFrame.Rect panel, int index) {
		// Each of the two tabs takes half the panel width less 20, capped at 190.
		int width = Math.min(190, Math.max(1, (panel.width() - 20) / 2));
		int y = this.appearance == null ? 32 : HelpModalFrame.close(panel, frame()).height() + 7;
		return new HelpModalFrame.Rect(panel.x() + 10 + index * width, panel.y() + y, width, 24);
	}

	private HelpModalFrame.Rect body(HelpModalFrame.Rect panel) {
		if (this.appearance != null) {
			HelpModalFrame.Rect content = HelpModalFrame.region(panel, frame(), this.appearance.content());
			// With tabs, the content region starts 28 pixels lower so the tab strip fits above it.
			return !tabs() ? content
					: new HelpModalFrame.Rect(content.x(), content.y() + 28, content.width(),
							Math.max(1, content.height() - 28));
		}
		// The flat layout uses a 38-pixel header, 28 more for tabs, a 14-pixel bottom margin and
		// 14-pixel side margins.
		int top = 38;
		if (tabs()) {
			top += 28;
		}
		int bottom = 14;
		return new HelpModalFrame.Rect(panel.x() + 14, panel.y() + top,
				Math.max(1, panel.width() - 28), Math.max(1, panel.height() - top - bottom));
	}
	private com.solraro.gadgetsandgizmos.lib.client.ui.HelpModalAppearance frame() {
		// Null when no appearance is set; it is passed to every HelpModalFrame call.
		return this.appearance == null ? null : this.appearance.frame();
	}

	public record Shortcut(String keys, Component description) {}

	public record TextureAppearance(com.solraro.gadgetsandgizmos.lib.client.ui.HelpModalAppearance frame,
			GuiTextureRegion entry, int dividerX,
			com.solraro.gadgetsandgizmos.lib.client.ui.HelpModalAppearance.Region content) {
		/**
		 * The divider must fall strictly inside the entry width so both text areas get a positive
		 * width. With an entry 200 wide, dividerX values of 0 or 200 are rejected.
		 */
		public TextureAppearance {
			java.util.Objects.requireNonNull(frame, "frame");
			java.util.Objects.requireNonNull(entry, "entry");
			java.util.Objects.requireNonNull(content, "content");
			if (dividerX <= 0 || dividerX >= entry.width())
				throw new IllegalArgumentException("Divider must be inside the entry");
		}
	}

	/**
	 * Textured layouts store keyWidth 0 and empty key and text lists, since painted cells wrap
	 * their text at draw time.
	 */
	private record Cell(int x, int y, int width, int height, int keyWidth,
			List<FormattedCharSequence> keys, List<FormattedCharSequence> text, Shortcut shortcut) {}
}
