/*
 * Shows a modal text prompt with a title, a label, one edit box and Cancel and confirm buttons,
 * drawn either as flat filled rectangles or over a texture panel. Each render pass recomputes the
 * layout (bounds, field position and button rectangles) and records the parts for tutorials
 * through UiRegions, so the input handlers rely on render having run at least once. In texture
 * mode render also stores a canvas transform, which the mouse handlers use to map screen
 * coordinates into panel-local ones. Confirming a non-blank value runs the close callback first
 * and then hands the text to the confirm callback.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Small text prompt; the caller chooses title, label and initial value. */
public final class TextInputModal {
    private final Font font;
    private final Component title;
    private final Component label;
    private final EditBox input;
    private final Consumer<String> confirmed;
    private final Runnable closed;
    /**
     * Placeholder 1x1 rectangle until the first render replaces it; cancel() and accept() take
     * their flat-mode positions from it.
     */
    private HelpModalFrame.Rect bounds = new HelpModalFrame.Rect(0, 0, 1, 1);
    private HelpModalStyle style = new HelpModalStyle(0xFF17212D, 0xFF202D3B, 0xFF3B4F69, 0xFFEAF2FF, 0xFF91A4BC, 0xFFAEBEFF);
    private Painter painter;
    private TextureAppearance texture;
    /**
     * Set only in texture mode; null means mouse coordinates are already in the same space as
     * bounds and the button rectangles.
     */
    private GuiCanvasTransform transform;
    private Component confirmLabel = Component.literal("Create");

    public TextInputModal(Font font, Component title, Component label, String initial, int maxLength,
            Consumer<String> confirmed, Runnable closed) {
        this.font = font; this.title = title; this.label = label; this.confirmed = confirmed; this.closed = closed;
        // The starting position and width are temporary, because render moves the box every frame
        // and resizes it to fit the modal.
        input = new EditBox(font, 0, 0, 296, 18, label);
        input.setMaxLength(maxLength); input.setValue(initial); input.setFocused(true);
    }
    public void appearance(HelpModalStyle style, Painter painter) { this.style = style; this.painter = painter; }
    public void texture(TextureAppearance appearance) {
        // The edit box's own border is turned off while a texture is set, and turned back on when
        // the texture is cleared with null.
        this.texture = appearance; input.setBordered(appearance == null);
    }
    public void confirmLabel(Component label) { confirmLabel = label; }
    public String value() { return input.getValue(); }
    public void value(String value) { input.setValue(value); }
    public void render(GuiGraphics gfx, int sw, int sh, int mx, int my, float pt) {
        if (texture != null) { renderTexture(gfx, sw, sh, mx, my, pt); return; }
        transform = null;
        // The modal is at most 320 wide and keeps an 8-pixel margin on each side of narrower
        // screens; on a 200-wide screen w is 184 and the left edge lands at x 8.
        int w = Math.min(320, sw - 16), h = 126;
        bounds = new HelpModalFrame.Rect((sw - w) / 2, (sh - h) / 2, w, h);
        gfx.fill(0, 0, sw, sh, 0xA8000000);
        paint(gfx, Surface.PANEL, bounds, false);
        paint(gfx, Surface.HEADER, new HelpModalFrame.Rect(bounds.x(), bounds.y(), w, 26), false);
        gfx.drawString(font, title, bounds.x() + 10, bounds.y() + 9, style.text(), false);
        gfx.drawString(font, label, bounds.x() + 12, bounds.y() + 36, style.muted(), false);
        input.setX(bounds.x() + 12); input.setY(bounds.y() + 51);
        // The width is set only when it differs, so the cursor is re-applied once after a resize
        // instead of on every frame.
        if (input.getWidth() != w - 24) {
            input.setWidth(w - 24);
            input.setCursorPosition(input.getCursorPosition());
        }
        input.render(gfx, mx, my, pt);
        button(gfx, cancel(), "Cancel", mx, my); button(gfx, accept(), confirmLabel.getString(), mx, my);
        // Marking runs after drawing, so the recorded regions use the positions that were just
        // laid out.
        markParts(gfx);
    }

    private void markParts(GuiGraphics gfx) {
        UiRegions.mark(gfx, "", bounds.x(), bounds.y(), bounds.width(), bounds.height());
        UiRegions.markText(gfx, "field", input.getX(), input.getY(), input.getWidth(), input.getHeight(),
                input.getValue());
        HelpModalFrame.Rect cancel = cancel();
        UiRegions.mark(gfx, "cancel", cancel.x(), cancel.y(), cancel.width(), cancel.height());
        HelpModalFrame.Rect accept = accept();
        UiRegions.mark(gfx, "accept", accept.x(), accept.y(), accept.width(), accept.height());
    }

    /**
     * Everything inside the pushed pose is drawn in panel-local units with the panel's top-left
     * corner at 0,0, so bounds holds the panel size rather than a screen position.
     */
    private void renderTexture(GuiGraphics gfx, int sw, int sh, int mx, int my, float pt) {
        GuiTextureRegion texture = this.texture.panel();
        transform = GuiCanvasTransform.fit(texture.width(), texture.height(), sw, sh, 8, this.texture.scale());
        bounds = new HelpModalFrame.Rect(0, 0, texture.width(), texture.height());
        // Mouse coordinates are mapped into panel-local space so that hover tests match the local
        // rectangles drawn under the transform.
        int localX = (int) transform.localX(mx);
        int localY = (int) transform.localY(my);
        gfx.fill(0, 0, sw, sh, 0xA8000000);
        // The pose push and pop are paired through finally, so the stack stays balanced even if a
        // draw throws.
        gfx.pose().pushPose();
        try {
            gfx.pose().translate(transform.x(), transform.y(), 0);
            gfx.pose().scale(transform.scale(), transform.scale(), 1);
            texture.draw(gfx, 0, 0);
            // The title is trimmed to the panel width minus 16 and then centred on its trimmed
            // width.
            String heading = font.plainSubstrByWidth(title.getString(), texture.width() - 16);
            gfx.drawString(font, heading, (texture.width() - font.width(heading)) / 2, this.texture.titleY(),
                    this.texture.titleColor(), false);
            gfx.drawString(font, label, this.texture.labelX(), this.texture.labelY(), this.texture.labelColor(), false);
            Bounds inputBounds = this.texture.input();
            input.setX(inputBounds.x()); input.setY(inputBounds.y());
            // Unlike flat mode, texture mode sets the field's height from the appearance as well
            // as its width.
            input.setHeight(inputBounds.height()); input.setWidth(inputBounds.width());
            input.render(gfx, localX, localY, pt);
            textureButton(gfx, cancel(), "Cancel", localX, localY);
            textureButton(gfx, accept(), confirmLabel.getString(), localX, localY);
            markParts(gfx);
        } finally { gfx.pose().popPose(); }
    }

    /**
     * Texture buttons get only a translucent hover overlay and a centred label; the button art
     * itself comes from the panel texture.
     */
    private void textureButton(GuiGraphics gfx, HelpModalFrame.Rect rect, String label, int mx, int my) {
        if (rect.contains(mx, my)) gfx.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), 0x30FFFFFF);
        gfx.drawCenteredString(font, label, rect.x() + rect.width() / 2, rect.y() + (rect.height() - font.lineHeight) / 2,
                style.text());
    }
    /**
     * Every click is consumed so nothing behind the modal reacts; in texture mode the point is
     * first mapped to panel-local coordinates, matching the rectangles that cancel() and accept()
     * return.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        if (transform != null) { mx = transform.localX(mx); my = transform.localY(my); }
        // Any button other than 0 is swallowed without effect.
        if (button != 0) return true;
        if (cancel().contains(mx, my)) { closed.run(); return true; }
        if (accept().contains(mx, my)) { confirm(); return true; }
        input.mouseClicked(mx, my, button); return true;
    }
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Drag deltas are also divided by the scale, so a 10-pixel screen drag at scale 2 moves 5
        // local units.
        if (transform != null) { mx = transform.localX(mx); my = transform.localY(my); dx /= transform.scale(); dy /= transform.scale(); }
        input.mouseDragged(mx, my, button, dx, dy); return true;
    }
    public boolean charTyped(char value, int modifiers) { input.charTyped(value, modifiers); return true; }
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Key 256 closes without confirming, 257 and 335 both confirm, and any other key goes to
        // the edit box; the key is always reported as handled.
        if (key == GLFW.GLFW_KEY_ESCAPE) closed.run();
        else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) confirm();
        else input.keyPressed(key, scan, modifiers);
        return true;
    }
    /**
     * Blank or whitespace-only text is ignored and the modal stays open; otherwise the value is
     * read before closed runs, so the consumer receives the text as it was typed even if closing
     * changes the box.
     */
    private void confirm() { if (!input.getValue().isBlank()) { String value = input.getValue(); closed.run(); confirmed.accept(value); } }
    /**
     * In flat mode both buttons are 76x21 with their bottoms 12 above the modal's bottom edge:
     * cancel spans right-172 to right-96 and accept spans right-88 to right-12, leaving an 8-pixel
     * gap.
     */
    private HelpModalFrame.Rect cancel() { return texture == null
            ? new HelpModalFrame.Rect(bounds.right() - 172, bounds.bottom() - 33, 76, 21)
            : texture.cancel().rect(); }
    private HelpModalFrame.Rect accept() { return texture == null
            ? new HelpModalFrame.Rect(bounds.right() - 88, bounds.bottom() - 33, 76, 21)
            : texture.accept().rect(); }
    private void button(GuiGraphics gfx, HelpModalFrame.Rect rect, String label, int mx, int my) {
        paint(gfx, Surface.BUTTON, rect, rect.contains(mx, my));
        gfx.drawString(font, label, rect.x() + (rect.width() - font.width(label)) / 2, rect.y() + 6, style.text(), false);
    }
    /**
     * Without a custom painter, a hovered surface fills with the border colour, the panel body
     * uses the background colour, and the header and buttons use the panel colour, each with a
     * border outline.
     */
    private void paint(GuiGraphics gfx, Surface surface, HelpModalFrame.Rect rect, boolean hover) {
        if (painter != null) painter.draw(gfx, surface, rect.x(), rect.y(), rect.width(), rect.height(), hover);
        else { gfx.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), hover ? style.border()
                : surface == Surface.PANEL ? style.background() : style.panel());
            gfx.renderOutline(rect.x(), rect.y(), rect.width(), rect.height(), style.border()); }
    }

    /**
     * Panel-local rectangle taken from a texture appearance; rect() converts it for hit testing
     * and button drawing.
     */
    public record Bounds(int x, int y, int width, int height) {
        private HelpModalFrame.Rect rect() { return new HelpModalFrame.Rect(x, y, width, height); }
    }

    /**
     * Describes the texture-mode layout in the panel texture's own pixel space, with scale passed
     * to the canvas fit.
     */
    public record TextureAppearance(GuiTextureRegion panel, Bounds input, Bounds cancel, Bounds accept,
            int titleY, int labelX, int labelY, int titleColor, int labelColor, float scale) {}

    public enum Surface { PANEL, HEADER, BUTTON }
    @FunctionalInterface public interface Painter { void draw(GuiGraphics gfx, Surface surface, int x, int y, int w, int h, boolean active); }
}
