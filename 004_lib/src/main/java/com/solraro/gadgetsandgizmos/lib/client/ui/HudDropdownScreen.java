/*
 * Shows a dropdown list over its parent screen, anchored at a control rectangle, and passes the
 * chosen option key to a callback. The render, click, scroll and key handlers each fetch the
 * options from the supplier again and recompute the clamped control box, the visible row count and
 * the popup box from the current screen size, so the layout follows resizes and changing option
 * lists. The scroll offset and the focused index are the only mutable state. Keys move the focus
 * and pull the scroll along so the focused row stays visible, while a click or Enter closes back
 * to the parent before the callback fires.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.StyledText;
import com.solraro.gadgetsandgizmos.lib.display.DropdownOptions;
import com.solraro.gadgetsandgizmos.lib.display.HudStyleCatalog;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class HudDropdownScreen extends Screen {
	private final Screen parent;
	private final Supplier<List<DropdownOptions.Option>> options;
	private final Consumer<String> selection;
	private final HudWidgetRenderer.Style style;
	private final HudStyleCatalog.DropdownStyle preset;
	private final HudControlRenderer.Rect anchor;
	private final String selected;
	private final String prompt;
	private int scroll;
	private int focused;

	/**
	 * Focus starts on the entry whose key matches selected, or on index 0 when nothing matches or
	 * the list is empty.
	 */
	public HudDropdownScreen(Screen parent, Supplier<List<DropdownOptions.Option>> options, String selected, String prompt, HudWidgetRenderer.Style style, HudStyleCatalog.DropdownStyle preset, HudControlRenderer.Rect anchor, Consumer<String> selection) {
		super(Component.literal(prompt));
		this.parent = parent;
		this.options = options;
		this.selected = selected;
		this.prompt = prompt;
		this.style = style;
		this.preset = preset;
		this.anchor = anchor;
		this.selection = selection;
		List<DropdownOptions.Option> entries = options.get();
		this.focused = 0;
		for (int idx = 0; idx < entries.size(); idx++) {
			if (entries.get(idx).key().equals(selected)) {
				this.focused = idx;
				break;
			}
		}
	}

	/**
	 * Row height follows the font size but never drops below 18, e.g. fontSize 9.2 gives ceil 10 +
	 * 8 = 18 and fontSize 14 gives 22.
	 */
	private int rowHeight() {
		return Math.max(18, (int)Math.ceil(style.fontSize()) + 8);
	}

	/**
	 * Width is at least 80 and at most the screen width minus 8; height is at least 18. The
	 * position is then clamped to keep a 4-pixel margin, e.g. anchor x 300 with width 100 on a
	 * 320-wide screen moves to x 216.
	 */
	private HudControlRenderer.Rect control() {
		double w = Math.max(1, Math.min(this.width - 8, Math.max(80, this.anchor.width())));
		double h = Math.min(this.height - 8, Math.max(18, this.anchor.height()));
		return new HudControlRenderer.Rect(Math.clamp(this.anchor.x(), 4, Math.max(4, this.width - w - 4)), Math.clamp(this.anchor.y(), 4, Math.max(4, this.height - h - 4)), w, h);
	}

	/**
	 * Row count is capped at 8, at the entry count and at what fits in the larger gap above or
	 * below the control after 6 pixels of padding, and is never below 1; e.g. 20 entries, a
	 * 100-pixel gap and 18-pixel rows give (100-6)/18 = 5.
	 */
	private int rows(int count) {
		HudControlRenderer.Rect bounds = control();
		double space = Math.max(bounds.y() - 4, this.height - bounds.bottom() - 4);
		return Math.max(1, Math.min(Math.min(8, Math.max(1, count)), (int)((space - 6) / rowHeight())));
	}

	private HudControlRenderer.Rect popup(int count) {
		HudControlRenderer.Rect bounds = control();
		// Adds 2 pixels of padding above and below the rows; the popup starts 2 pixels under the
		// control and shares its x and width.
		int h = rows(count) * rowHeight() + 4;
		double y = bounds.bottom() + 2;
		// Open upwards when there is no room below the control
		if (y + h > this.height - 4) y = Math.max(4, bounds.y() - h - 2);
		return new HudControlRenderer.Rect(bounds.x(), y, bounds.width(), h);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// Drawing the parent first keeps the previous screen visible behind the popup.
		if (this.parent != null) this.parent.render(graphics, mouseX, mouseY, partialTick);
		List<DropdownOptions.Option> entries = this.options.get();
		// Re-clamped every frame because the list or the screen may have changed since the last
		// scroll; the largest offset is the entry count minus the visible rows.
		this.scroll = Math.clamp(this.scroll, 0, Math.max(0, entries.size() - rows(entries.size())));
		HudControlRenderer.Rect bounds = control();
		String text = this.prompt;
		DropdownOptions.Option current = DropdownOptions.find(entries, this.selected);
		// The closed control shows the selected option's label, or the prompt when the selected
		// key is not in the list.
		if (current != null) text = current.label();
		graphics.pose().pushPose();
		try {
			// Raising z by 500 draws everything above the parent; the finally block pops this
			// outer pose even if drawing throws.
			graphics.pose().translate(0, 0, 500);
			graphics.pose().pushPose();
			graphics.pose().translate(bounds.x(), bounds.y(), 0);
			HudWidgetRenderer.dropdown(HudWidgetRenderer.gui(graphics, this.font), this.font, this.style, (int)bounds.width(), (int)bounds.height(), text, this.preset, true, false);
			graphics.pose().popPose();
			HudControlRenderer.Rect popup = popup(entries.size());
			HudWidgetRenderer.Canvas canvas = HudWidgetRenderer.gui(graphics, this.font);
			HudControlRenderer.Palette basePalette = this.style.palette();
			HudControlRenderer.Palette menu = new HudControlRenderer.Palette(basePalette.track(), basePalette.accent(), basePalette.gradient(), basePalette.track(), basePalette.border(), basePalette.borderWidth(), basePalette.radius(), basePalette.scale());
			HudDropdownRenderer.panel(canvas, popup, menu, this.preset, false);
			graphics.pose().translate(0, 0, 2);
			int visible = rows(entries.size());
			for (int row = 0; row < visible; row++) {
				int idx = this.scroll + row;
				double y = popup.y() + 2 + row * rowHeight();
				// Rows past the last entry stop the loop; when the list is empty, the first row
				// shows a placeholder instead.
				if (idx >= entries.size()) {
					if (entries.isEmpty()) drawLabel(graphics, "No options", popup.x() + 6, y, popup.width() - 12);
					break;
				}
				DropdownOptions.Option option = entries.get(idx);
				boolean hover = mouseX >= popup.x() && mouseX < popup.right() && mouseY >= y && mouseY < y + rowHeight();
				// Hovered, focused and selected rows get a tint: hover uses the gradient colour at
				// 55% of its alpha, the others use the accent at 30%, so an accent alpha of 255
				// becomes 76.
				if (hover || idx == this.focused || option.key().equals(this.selected)) {
					int accent = hover ? this.style.palette().gradient() : this.style.palette().accent();
					HudControlRenderer.panel(canvas, new HudControlRenderer.Rect(popup.x() + 2, y, popup.width() - 4, rowHeight()), ((int)((accent >>> 24) * (hover ? .55 : .3)) << 24) | (accent & 0xFFFFFF), 0, 0, this.style.palette().radius());
				}
				// Leaves 16 pixels rather than 12 so labels stay clear of the scrollbar.
				drawLabel(graphics, option.label(), popup.x() + 6, y, popup.width() - 16);
			}
			if (entries.size() > visible) {
				// Scrollbar thumb
				graphics.pose().translate(0, 0, 1);
				// Thumb length is proportional to the visible share and at least 6, e.g. 8 of 32
				// rows in a 148-high popup gives 144*8/32 = 36; its offset is the scroll fraction
				// of the remaining track.
				double h = Math.max(6, (popup.height() - 4) * visible / entries.size());
				double y = popup.y() + 2 + (popup.height() - 4 - h) * this.scroll / (entries.size() - visible);
				HudControlRenderer.panel(canvas, new HudControlRenderer.Rect(popup.right() - 4, y, 2, h), this.style.palette().accent(), 0, 0, 1);
			}
		} finally {
			graphics.pose().popPose();
		}
	}

	private void drawLabel(GuiGraphics graphics, String text, double x, double y, double width) {
		// Scales text to fontSize relative to the font's line height. The fit width is divided by
		// the scale so the text still fits once scaled, and the label is centred vertically in its
		// row.
		float scale = (float)Math.max(.05, this.style.fontSize() / this.font.lineHeight);
		Component label = StyledText.fit(this.font, text, this.style.fontStyle(), Math.max(1, (int)(width / scale)));
		HudWidgetRenderer.Canvas canvas = HudWidgetRenderer.gui(graphics, this.font);
		canvas.text(label, x, y + ((float)rowHeight() - this.font.lineHeight * scale) / 2, scale, this.style.textColor());
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Any button other than the left one closes without selecting.
		if (button != 0) {
			onClose();
			return true;
		}
		List<DropdownOptions.Option> entries = this.options.get();
		HudControlRenderer.Rect popup = popup(entries.size());
		// The hit test skips the 2-pixel padding. A click below the last entry does nothing and
		// leaves the popup open, while a click outside the popup closes it; every click is
		// consumed.
		if (mouseX >= popup.x() && mouseX < popup.right() && mouseY >= popup.y() + 2 && mouseY < popup.bottom() - 2) {
			int idx = this.scroll + (int)((mouseY - popup.y() - 2) / rowHeight());
			if (idx < entries.size()) select(entries.get(idx).key());
		} else {
			onClose();
		}
		return true;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
		int count = this.options.get().size();
		// Each wheel event moves exactly one row whatever its magnitude; scrolling up (positive)
		// lowers the offset.
		this.scroll = Math.clamp(this.scroll - (int)Math.signum(vertical), 0, Math.max(0, count - rows(count)));
		return true;
	}

	@Override
	public boolean keyPressed(int key, int scan, int modifiers) {
		List<DropdownOptions.Option> entries = this.options.get();
		if (key == GLFW.GLFW_KEY_ESCAPE) {
			onClose();
			return true;
		}
		// With no entries, only Escape is handled here.
		if (entries.isEmpty()) return super.keyPressed(key, scan, modifiers);
		if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE) {
			// The clamp guards against a focus index left stale by a list that has shrunk.
			select(entries.get(Math.clamp(this.focused, 0, entries.size() - 1)).key());
			return true;
		}
		if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END) {
			// Home and End jump to the ends; the arrows step by one without wrapping.
			this.focused = key == GLFW.GLFW_KEY_HOME ? 0 : key == GLFW.GLFW_KEY_END ? entries.size() - 1 : Math.clamp(this.focused + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1), 0, entries.size() - 1);
			// Clamps scroll into the range that keeps the focused row on screen, e.g. focus 10
			// with 5 rows allows offsets 6 to 10.
			this.scroll = Math.clamp(this.scroll, Math.max(0, this.focused - rows(entries.size()) + 1), this.focused);
			return true;
		}
		return super.keyPressed(key, scan, modifiers);
	}

	/**
	 * Closes first, so the callback runs with the parent already restored; it fires only when the
	 * key differs from the initial selection.
	 */
	private void select(String key) {
		onClose();
		if (!key.equals(this.selected)) this.selection.accept(key);
	}

	@Override
	public void onClose() {
		this.minecraft.setScreen(this.parent);
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running while the dropdown is open.
		return false;
	}
}
