/*
 * Shows a number as a scaled, read-only label and swaps in an InlineTextEditor when the field
 * gains focus. The editor starts with the formatted current value. Confirming sends the text
 * through accept, which parses, clamps and optionally rounds it, then reports it through changed
 * only if it differs from the supplied value. Cancelling drops the editor and leaves the value
 * alone. While the editor is open, mouse and key events are forwarded to it. Rendering and
 * narration re-read the supplier every time, so the label follows outside changes.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** A scaled value field that opens an inline text editor only after focus/click. */
public final class InlineNumberField extends AbstractWidget {
	private final Font font;
	private final double min;
	private final double max;
	private final boolean wholeNumbers;
	private final int textInset;
	private final DoubleSupplier selected;
	private final DoubleFunction<Component> label;
	private final DoubleFunction<String> format;
	private final DoubleConsumer changed;
	private InlineTextEditor editor;

	public InlineNumberField(int x, int y, int width, int height, Font font, int textInset,
			double min, double max, boolean wholeNumbers, DoubleSupplier selected,
			DoubleFunction<Component> label, DoubleFunction<String> format, DoubleConsumer changed) {
		super(x, y, width, height, label.apply(selected.getAsDouble()));
		// Bounds must be finite with max strictly above min, and the inset must leave some width
		// for text; for example min 0 with max 0, or an inset equal to the width, throws.
		if (!Double.isFinite(min) || !Double.isFinite(max) || max <= min
				|| textInset < 0 || textInset >= width) {
			throw new IllegalArgumentException("Invalid inline number bounds");
		}
		this.font = font;
		this.min = min;
		this.max = max;
		this.wholeNumbers = wholeNumbers;
		this.textInset = textInset;
		this.selected = selected;
		this.label = label;
		this.format = format;
		this.changed = changed;
	}
	public boolean editing() {
		return editor != null && editor.isOpen();
	}
	/**
	 * The editor and focus are cleared before parsing, so the field closes even when the text is
	 * rejected; unparseable, NaN or infinite input is ignored silently and changed is not called.
	 */
	private void accept(String text) {
		editor = null;
		super.setFocused(false);
		try {
			double val = Double.parseDouble(text.strip());
			if (!Double.isFinite(val)) return;
			val = Math.clamp(val, min, max);
			// Rounding happens after the first clamp and is clamped again so the rounded value
			// stays in range; with bounds 0 to 10, an input of 7.6 becomes 8.
			if (wholeNumbers) val = Math.clamp(Math.round(val), min, max);
			// Skipping equal values avoids reporting a change when the user confirms the text
			// unchanged.
			if (val != selected.getAsDouble()) changed.accept(val);
		} catch (NumberFormatException ignored) {
		}
	}
	/**
	 * The editor was built with this::accept as its confirm callback, so committing here ends in
	 * the same parse-and-clamp path.
	 */
	public void commit() {
		if (editing()) editor.accept();
	}
	@Override public void setFocused(boolean focused) {
		// Gaining focus builds a fresh editor only when none is open; losing focus commits the
		// pending text instead of discarding it.
		if (focused && !editing()) {
			editor = new InlineTextEditor(font, getMessage(), format.apply(selected.getAsDouble()), 32, this::accept, () -> {
				// The cancel callback calls the base setFocused directly, so it does not re-enter
				// this override and commit the text it is cancelling.
				editor = null;
				super.setFocused(false);
			});
			editor.setDecorated(false);
			positionEditor();
		} else if (!focused) commit();
		super.setFocused(focused);
	}
	private void positionEditor() {
		// Places the editor at the text inset, centred vertically on one font line, and leaves a
		// 10-pixel right margin with a minimum width of 1.
		editor.setBounds(getX() + textInset, getY() + (height - font.lineHeight) / 2,
				Math.max(1, width - textInset - 10), 1F);
	}
	@Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// A click outside the field commits before the base class handles the click, so clicking
		// elsewhere confirms the edit.
		if (editing() && !isMouseOver(mouseX, mouseY)) commit();
		return super.mouseClicked(mouseX, mouseY, button);
	}
	@Override public void onClick(double mouseX, double mouseY) {
		// The first click only opens the editor; later clicks re-sync its bounds and forward the
		// click as the left button, so the caret can be placed.
		if (!editing()) {
			setFocused(true);
		} else {
			positionEditor();
			editor.mouseClicked(mouseX, mouseY, 0);
		}
	}
	@Override protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
		if (editing()) editor.mouseDragged(mouseX, mouseY, 0);
	}
	@Override public void onRelease(double mouseX, double mouseY) {
		if (editing()) editor.mouseReleased(mouseX, mouseY, 0);
	}
	@Override public boolean keyPressed(int key, int scanCode, int modifiers) {
		if (!editing()) return false;
		// Tab commits the value and leaves the key unhandled so focus can move on.
		if (key == GLFW.GLFW_KEY_TAB) {
			commit();
			return false;
		}
		return editor.keyPressed(key, scanCode, modifiers);
	}
	@Override public boolean charTyped(char codePoint, int modifiers) {
		return editing() && editor.charTyped(codePoint, modifiers);
	}
	@Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		setMessage(label.apply(selected.getAsDouble()));
		if (editing()) {
			positionEditor();
			editor.render(graphics, mouseX, mouseY, partialTick);
		} else {
			// Text is scaled down to fit the width after the inset and margin, never enlarged;
			// with 90 pixels free and a 120-pixel label the scale is 0.75, and the vertical
			// centring uses the scaled line height.
			float scale = Math.min(1F, (float) Math.max(1, width - textInset - 10)
					/ Math.max(1, font.width(getMessage())));
			graphics.pose().pushPose();
			try {
				graphics.pose().translate(getX() + textInset,
						getY() + (height - font.lineHeight * scale) / 2F, 0F);
				graphics.pose().scale(scale, scale, 1F);
				graphics.drawString(font, getMessage(), 0, 0, active ? 0xE2E2E2 : 0xA0A0A0, true);
			} finally {
				graphics.pose().popPose();
			}
		}
	}
	@Override protected void updateWidgetNarration(NarrationElementOutput output) {
		output.add(NarratedElementType.TITLE, label.apply(selected.getAsDouble()));
	}
}
