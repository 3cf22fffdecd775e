/*
 * Wraps a borderless EditBox so it can be drawn at any screen position and scale, converting mouse
 * coordinates into the field's unscaled local space before forwarding clicks and drags. The owner
 * calls setBounds before render and routes its input events here. Every handler returns false once
 * the editor has closed, so events fall through to the owner. Enter, or a click outside the field,
 * commits through accept, which closes the editor and fires the accepted callback only when the
 * validator passes. Escape closes it without any check and runs the cancelled callback. Each
 * callback runs at most once, because open is never set back to true.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Single-line text editor drawn over a scaled rectangle, committed with Enter and cancelled with Escape. */
public final class InlineTextEditor {
    private final EditBox field;
    private final Font font;
    private boolean rightAligned;
    private final Consumer<String> accepted;
    private final Runnable cancelled;
    private boolean open = true;
    private boolean decorated = true;
    private int x;
    private int y;
    private float scale = 1f;
    /**
     * -1 means no drag is in progress; otherwise it holds the caret index recorded on the last
     * primary-button press inside the field.
     */
    private int dragAnchor = -1;
    private Predicate<String> validator = ignored -> true;

    public InlineTextEditor(Font font, Component message, String text, int maximumLength, Consumer<String> accepted, Runnable cancelled) {
        this.font = font;
        this.field = new EditBox(font, 0, 0, 1, font.lineHeight + 2, message);
        field.setBordered(false);
        field.setTextColor(0xffffffff);
        field.setTextShadow(false);
        String initial = text == null ? "" : text;
        // The limit is at least 1 and never below the initial text's length, so the starting value
        // is not cut off; for example, a limit of 0 with text "abc" gives 3.
        field.setMaxLength(Math.max(Math.max(1, maximumLength), initial.length()));
        field.setValue(initial);
        field.setFocused(true);
        // Anchors the selection at the start of the text, so the span between it and the caret is
        // selected when editing begins.
        field.setHighlightPos(0);
        // Null callbacks become no-ops, so accept and cancel can invoke them without null checks.
        this.accepted = accepted == null ? ignored -> {} : accepted;
        this.cancelled = cancelled == null ? () -> {} : cancelled;
    }

    /** Places the editor at a screen position; width is given in screen pixels and divided by the scale. */
    public void setBounds(int x, int y, int width, float scale) {
        this.x = x;
        this.y = y;
        // Non-finite, zero or negative scales fall back to 1, so the divisions here and in the
        // mouse handlers never divide by zero or mirror coordinates; for example, width 100 at
        // scale 2 gives an internal width of 50.
        this.scale = Float.isFinite(scale) && scale > 0f ? scale : 1f;
        // EditBox hit testing, caret placement and text clipping all use its internal width.
        field.setWidth(Math.max(1, (int) Math.floor(width / this.scale)));
    }

    public void setDecorated(boolean decorated) {
        this.decorated = decorated;
    }

    public void setTextColor(int color) {
        field.setTextColor(color);
    }

    public void setFilter(Predicate<String> filter) {
        field.setFilter(Objects.requireNonNull(filter));
    }

    public void setResponder(Consumer<String> responder) {
        field.setResponder(responder);
    }

    /** Sets the check applied on commit; the editor refuses to accept while the value is invalid. */
    public void setValidator(Predicate<String> validator) {
        this.validator = Objects.requireNonNull(validator);
    }

    public boolean isValid() {
        return validator.test(field.getValue());
    }

    /** Shifts the text so that its end lines up with the right edge of the field. */
    public void setRightAligned(boolean rightAligned) {
        this.rightAligned = rightAligned;
    }

    private int alignmentOffset() {
        // The result is the free space to the left of the text in unscaled pixels; for example,
        // width 50 with text 30 wide gives 19, and text wider than the field gives 0, so text is
        // never pushed left.
        return rightAligned ? Math.max(0, field.getWidth() - font.width(field.getValue()) - 1) : 0;
    }

    public boolean isOpen() {
        return open;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!open) return;
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0f);
        graphics.pose().scale(scale, scale, 1f);
        if (decorated) {
            // Draws a background with a one-pixel margin around the field and a one-pixel
            // underline directly below it, before the alignment shift is applied.
            graphics.fill(-1, -1, field.getWidth() + 1, field.getHeight() + 1, 0xdd17202b);
            graphics.fill(0, field.getHeight(), field.getWidth(), field.getHeight() + 1, 0xffffffff);
        }
        // Shift for alignment and map the mouse into the field's local, unscaled coordinates.
        int offset = alignmentOffset();
        graphics.pose().translate(offset, 0f, 0f);
        // The offset is subtracted from the mouse x because the pose was shifted right by the same
        // amount.
        field.render(graphics, (int) ((mouseX - x) / scale) - offset, (int) ((mouseY - y) / scale), partialTick);
        graphics.pose().popPose();
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!open) return false;
        double local = (mouseX - x) / scale;
        double vertical = (mouseY - y) / scale;
        // A press anywhere outside the field commits; returning open reports the click as consumed
        // only when validation failed and the editor stayed open, otherwise the owner can handle
        // the same click.
        if (local < 0 || local >= field.getWidth() || vertical < 0 || vertical >= field.getHeight()) {
            accept();
            return open;
        }
        // The primary button places the caret and remembers it as the anchor for a drag selection.
        if (button == 0) {
            // onClick expects coordinates relative to the text start, so subtracting the alignment
            // offset keeps caret placement in line with the shifted rendering.
            field.onClick(local - alignmentOffset(), vertical);
            dragAnchor = field.getCursorPosition();
        }
        return true;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button) {
        if (!open) return false;
        // Only drags that began with a primary press inside the field extend a selection; other
        // drags are swallowed and do nothing.
        if (button == 0 && dragAnchor >= 0) {
            field.onClick((mouseX - x) / scale - alignmentOffset(), (mouseY - y) / scale);
            // Moving the caret to the mouse and then restoring the anchor as the highlight end
            // selects the span between the press point and the current drag point.
            field.setHighlightPos(dragAnchor);
        }
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!open) return false;
        // Releasing any button ends a drag.
        dragAnchor = -1;
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!open) return false;
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) accept();
        else if (keyCode == GLFW.GLFW_KEY_ESCAPE) cancel();
        else field.keyPressed(keyCode, scanCode, modifiers); // includes Backspace/Delete and caret movement
        return true; // the editor consumes every key while open
    }

    public boolean charTyped(char codePoint, int modifiers) {
        if (!open) return false;
        field.charTyped(codePoint, modifiers);
        return true;
    }

    public void accept() {
        if (!open) return;
        // An invalid value leaves the editor open and focused, with no callback; callers detect
        // this through isOpen.
        if (!isValid()) return;
        // open is cleared before the callback, so a callback that re-enters accept or cancel
        // returns immediately.
        open = false;
        field.setFocused(false);
        accepted.accept(field.getValue());
    }

    public void cancel() {
        if (!open) return;
        // As in accept, closing first means a re-entrant call from the callback does nothing.
        open = false;
        field.setFocused(false);
        cancelled.run();
    }
}
