/*
 * Wraps a borderless EditBox as a one-shot inline editor placed at a pixel position and scale over
 * other UI. The mouse and key handlers convert screen coordinates into the field's local units and
 * forward them. Editing ends through accept or cancel, and each fires its callback once. After
 * that, every handler returns false and render draws nothing.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class InlineTextEditor {

    private final EditBox field;
    private final Font font;
    private final Consumer<String> accepted;
    private final Runnable cancelled;
    private boolean rightAligned;
    private boolean open = true;
    private boolean decorated = true;
    private int x, y;
    private float scale = 1;
    /**
     * Cursor index where a left-button press landed, or -1 when no drag is active.
     */
    private int dragAnchor = -1;

    public InlineTextEditor(Font font, Component narration, String initialValue, int maxLength, Consumer<String> accepted, Runnable cancelled) {
        this.font = font;
        this.field = new EditBox(font, 0, 0, 1, font.lineHeight + 2, narration);
        this.field.setBordered(false);
        this.field.setTextColor(0xFFFFFFFF);
        this.field.setTextShadow(false);
        String value = initialValue == null ? "" : initialValue;
        // The limit is raised to at least the initial text's length, so the initial value fits
        // within it.
        this.field.setMaxLength(Math.max(Math.max(1, maxLength), value.length()));
        this.field.setValue(value);
        this.field.setFocused(true);
        // Anchors the selection at index 0, against wherever setValue left the cursor.
        this.field.setHighlightPos(0);
        this.accepted = accepted == null ? ignored -> {} : accepted;
        this.cancelled = cancelled == null ? () -> {} : cancelled;
    }

    public void setBounds(int left, int top, int width, float scale) {
        x = left;
        y = top;
        this.scale = Float.isFinite(scale) && scale > 0 ? scale : 1;
        // Width is stored in local units, so 100 screen pixels at scale 2 give a field 50 wide.
        int localWidth = Math.max(1, (int)Math.floor(width / this.scale));
        field.setWidth(localWidth);
    }

    public void setDecorated(boolean decorated) { this.decorated = decorated; }
    public void setTextColor(int color) { field.setTextColor(color); }
    public void setRightAligned(boolean rightAligned) { this.rightAligned = rightAligned; }
    /**
     * Right alignment shifts the text so it ends one unit inside the right edge: width 50 and text
     * 20 give an offset of 29, and overlong text gets 0.
     */
    private int alignmentOffset() { return rightAligned ? Math.max(0, field.getWidth() - font.width(field.getValue()) - 1) : 0; }
    public boolean isOpen() { return open; }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if(!open) return;
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1);
        if(decorated) {
            graphics.fill(-1, -1, field.getWidth() + 1, field.getHeight() + 1, 0xDD17202B);
            graphics.fill(0, field.getHeight(), field.getWidth(), field.getHeight() + 1, 0xFFFFFFFF);
        }
        int offset = alignmentOffset();
        graphics.pose().translate(offset, 0, 0);
        // The mouse position is converted to local units, minus the alignment shift applied to the
        // pose just above.
        field.render(graphics, (int)((mouseX - x) / scale) - offset, (int)((mouseY - y) / scale), partialTick);
        graphics.pose().popPose();
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if(!open) return false;
        double localX = (mouseX - x) / scale;
        double localY = (mouseY - y) / scale;
        if(localX < 0 || localX >= field.getWidth() || localY < 0 || localY >= field.getHeight()) {
            // A click outside commits the edit and returns false, so the click can still act on
            // what lies beneath.
            accept();
            return false;
        }
        if(button == 0) {
            field.onClick(localX - alignmentOffset(), localY);
            dragAnchor = field.getCursorPosition();
        }
        return true;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button) {
        if(!open) return false;
        if(button == 0 && dragAnchor >= 0) {
            field.onClick((mouseX - x) / scale - alignmentOffset(), (mouseY - y) / scale);
            // Moves the cursor to the drag point, then restores the press anchor, so the text
            // between them is highlighted.
            field.setHighlightPos(dragAnchor);
        }
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if(!open) return false;
        dragAnchor = -1;
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if(!open) return false;
        if(keyCode == 257 || keyCode == 335) accept();
        else if(keyCode == 256) cancel();
        else field.keyPressed(keyCode, scanCode, modifiers);
        // Every key is consumed while open, including keys the field ignores.
        return true;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        if(!open) return false;
        field.charTyped(codePoint, modifiers);
        return true;
    }

    public void accept() {
        if(!open) return;
        // Closing before the callback runs makes a repeated accept or cancel from inside the
        // callback a no-op.
        open = false;
        field.setFocused(false);
        accepted.accept(field.getValue());
    }

    public void cancel() {
        if(!open) return;
        open = false;
        field.setFocused(false);
        cancelled.run();
    }

}
