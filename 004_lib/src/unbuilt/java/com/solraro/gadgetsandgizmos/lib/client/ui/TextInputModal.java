/*
 * Shows a one-line text prompt as an overlay inside another screen and handles its mouse and
 * keyboard input. Each frame, render lays the panel out in one of two ways: centered and painted
 * with the style or painter, or drawn from a textured panel fitted to the screen. It stores the
 * resulting bounds and transform, which the cancel and accept rectangles and the mouse handlers
 * reuse, so hit tests follow the most recent render. Confirming passes a non-blank value to the
 * consumer after the close callback runs. Every input method returns true, so the modal swallows
 * all events while shown.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class TextInputModal {
    private final Font font;
    private final Component title;
    private final Component label;
    private final EditBox input;
    private final Consumer<String> confirmed;
    private final Runnable closed;
    /**
     * Placeholder until the first render replaces it; in the painted layout the button rectangles
     * are derived from it.
     */
    private HelpModalFrame.Rect bounds = new HelpModalFrame.Rect(0, 0, 1, 1);
    /**
     * Palette used until appearance is called; its text colour also labels the textured buttons.
     */
    private HelpModalStyle style = new HelpModalStyle(0xFF17212D, 0xFF202D3B, 0xFF3B4F69,
            0xFFEAF2FF, 0xFF91A4BC, 0xFFAEBEFF);
    private Painter painter;
    private TextureAppearance texture;
    /**
     * Non-null only after a textured render; the mouse handlers use it to map screen coordinates
     * into texture pixels, and the painted render resets it to null so coordinates pass through
     * unchanged.
     */
    private GuiCanvasTransform transform;
    private Component confirmLabel = Component.literal("Create");

    /**
     * Tells the painter which part of the panel it is drawing.
     */
    public enum Surface { PANEL, HEADER, BUTTON }
    /** Paints the modal's panel, header and button surfaces in the default (untextured) layout. */
    @FunctionalInterface
    public interface Painter { void draw(GuiGraphics graphics, Surface surface, int x, int y, int width, int height, boolean hovered); }

    /**
     * A rectangle in texture-local pixels, used for the field and button areas of a textured
     * panel.
     */
    public record Bounds(int x, int y, int width, int height) {
        private HelpModalFrame.Rect rect() { return new HelpModalFrame.Rect(x, y, width, height); }
    }

    /** Textured layout: background panel plus the areas used by the input field and the buttons. */
    public record TextureAppearance(GuiTextureRegion panel, Bounds input, Bounds cancel, Bounds accept,
            int titleY, int labelX, int labelY, int titleColor, int labelColor, float scale) {}

    public TextInputModal(Font font, Component title, Component label, String initial, int maxLength,
                          Consumer<String> confirmed, Runnable closed) {
        this.font = font; this.title = title; this.label = label; this.confirmed = confirmed; this.closed = closed;
        // The 296 width is replaced on the first painted render. The max length is set before the
        // value, so the initial text is subject to the limit.
        input = new EditBox(font, 0, 0, 296, 18, label); input.setMaxLength(maxLength); input.setValue(initial);
        // Focused from the start so typing goes straight into the field.
        input.setFocused(true);
    }
    /**
     * A null painter falls back to plain fills and outlines in the style colours (see paint).
     */
    public void appearance(HelpModalStyle style, Painter painter) { this.style = style; this.painter = painter; }
    /** Switches to a textured layout; null restores the default painted layout. */
    public void texture(TextureAppearance appearance) { texture = appearance; input.setBordered(appearance == null); }
    public void confirmLabel(Component label) { confirmLabel = label; }
    public String value() { return input.getValue(); } public void value(String value) { input.setValue(value); }

    public void render(GuiGraphics graphics, int screenWidth, int screenHeight, int mouseX, int mouseY, float partialTick) {
        if (texture != null) { renderTexture(graphics, screenWidth, screenHeight, mouseX, mouseY, partialTick); return; }
        transform = null;
        // The width is capped at 320 and keeps an 8 px margin on each side of narrow screens. For
        // example, screenWidth 200 gives width 184 at x 8.
        int width = Math.min(320, screenWidth - 16), height = 126;
        bounds = new HelpModalFrame.Rect((screenWidth - width) / 2, (screenHeight - height) / 2, width, height);
        graphics.fill(0, 0, screenWidth, screenHeight, 0xA8000000);
        paint(graphics, Surface.PANEL, bounds, false); paint(graphics, Surface.HEADER, new HelpModalFrame.Rect(bounds.x(), bounds.y(), width, 26), false);
        graphics.drawString(font, title, bounds.x() + 10, bounds.y() + 9, style.text(), false);
        graphics.drawString(font, label, bounds.x() + 12, bounds.y() + 36, style.muted(), false);
        // The width is reset only when it changes. Setting the cursor to its own position
        // afterwards makes the box recompute which part of the text is visible at the new width.
        input.setX(bounds.x() + 12); input.setY(bounds.y() + 51); if (input.getWidth() != width - 24) { input.setWidth(width - 24); input.setCursorPosition(input.getCursorPosition()); }
        input.render(graphics, mouseX, mouseY, partialTick);
        button(graphics, cancel(), "Cancel", mouseX, mouseY); button(graphics, accept(), confirmLabel.getString(), mouseX, mouseY);
    }

    /**
     * All drawing here happens in texture pixels under a translate and scale pose, so the
     * texture.* positions are used without conversion.
     */
    private void renderTexture(GuiGraphics graphics, int screenWidth, int screenHeight, int mouseX, int mouseY, float partialTick) {
        GuiTextureRegion tex = texture.panel();
        transform = GuiCanvasTransform.fit(tex.width(), tex.height(), screenWidth, screenHeight, 8, texture.scale());
        // Bounds become the texture's own rectangle, so cancel() and accept() work in the same
        // local space.
        bounds = new HelpModalFrame.Rect(0, 0, tex.width(), tex.height());
        // The mouse is converted once so hover checks and the edit box see the same space as the
        // drawing.
        int lx = (int) transform.localX(mouseX), ly = (int) transform.localY(mouseY);
        graphics.fill(0, 0, screenWidth, screenHeight, 0xA8000000);
        // The matching pop sits in the finally block, which keeps the pose stack balanced even if
        // a draw throws.
        graphics.pose().pushPose(); graphics.pose().translate(transform.x(), transform.y(), 0); graphics.pose().scale(transform.scale(), transform.scale(), 1);
        try {
            tex.draw(graphics, 0, 0);
            // The title is trimmed to the texture width minus 16 and then centered; a 176-wide
            // panel allows 160 px of title.
            String shown = font.plainSubstrByWidth(title.getString(), tex.width() - 16);
            graphics.drawString(font, shown, (tex.width() - font.width(shown)) / 2, texture.titleY(), texture.titleColor(), false);
            graphics.drawString(font, label, texture.labelX(), texture.labelY(), texture.labelColor(), false);
            var b = texture.input(); input.setX(b.x()); input.setY(b.y()); input.setHeight(b.height()); input.setWidth(b.width());
            input.render(graphics, lx, ly, partialTick);
            textureButton(graphics, cancel(), "Cancel", lx, ly); textureButton(graphics, accept(), confirmLabel.getString(), lx, ly);
        } finally { graphics.pose().popPose(); }
    }

    /**
     * The texture already shows the button art, so only a hover highlight and a centered label are
     * added.
     */
    private void textureButton(GuiGraphics graphics, HelpModalFrame.Rect rect, String shown, int lx, int ly) {
        if (rect.contains(lx, ly)) graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), 0x30FFFFFF);
        // Vertical centering: a 21 px rect with a 9 px line height puts the text 6 px down.
        graphics.drawCenteredString(font, shown, rect.x() + rect.width() / 2, rect.y() + (rect.height() - font.lineHeight) / 2, style.text());
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Uses the same conversion as renderTexture, so clicks line up with what was drawn.
        if (transform != null) { mouseX = transform.localX(mouseX); mouseY = transform.localY(mouseY); }
        // Other mouse buttons are consumed without effect.
        if (button != 0) return true;
        if (cancel().contains(mouseX, mouseY)) { closed.run(); return true; }
        if (accept().contains(mouseX, mouseY)) { confirm(); return true; }
        // Clicks anywhere else, even outside the panel, go to the edit box and are still consumed.
        input.mouseClicked(mouseX, mouseY, button); return true;
    }
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Drag deltas are divided by the scale too, so the distance moved matches local pixels.
        if (transform != null) { mouseX = transform.localX(mouseX); mouseY = transform.localY(mouseY); deltaX /= transform.scale(); deltaY /= transform.scale(); }
        input.mouseDragged(mouseX, mouseY, button, deltaX, deltaY); return true; }
    public boolean charTyped(char character, int modifiers) { input.charTyped(character, modifiers); return true; }
    public boolean keyPressed(int key, int scan, int modifiers) {
        // 256 closes without confirming, while 257 and 335 both confirm; every other key goes to
        // the edit box.
        if (key == 256) closed.run(); else if (key == 257 || key == 335) confirm(); else input.keyPressed(key, scan, modifiers);
        return true;
    }
    /**
     * Empty or whitespace-only text does nothing and the modal stays open. The value is read
     * before closed runs, and the consumer is called last, after the modal is already closed.
     */
    private void confirm() { if (!input.getValue().isBlank()) { String value = input.getValue(); closed.run(); confirmed.accept(value); } }
    /**
     * Painted layout: 76x21 buttons placed 12 px above the bottom. Cancel spans right-172 to
     * right-96, leaving an 8 px gap before accept, which ends 12 px from the right edge.
     */
    private HelpModalFrame.Rect cancel() { return texture == null ? new HelpModalFrame.Rect(bounds.right() - 172, bounds.bottom() - 33, 76, 21) : texture.cancel().rect(); }
    private HelpModalFrame.Rect accept() { return texture == null ? new HelpModalFrame.Rect(bounds.right() - 88, bounds.bottom() - 33, 76, 21) : texture.accept().rect(); }
    private void button(GuiGraphics graphics, HelpModalFrame.Rect rect, String shown, int mouseX, int mouseY) {
        paint(graphics, Surface.BUTTON, rect, rect.contains(mouseX, mouseY));
        // The label sits a fixed 6 px below the button top instead of being centered on the font
        // height.
        graphics.drawString(font, shown, rect.x() + (rect.width() - font.width(shown)) / 2, rect.y() + 6, style.text(), false);
    }
    private void paint(GuiGraphics graphics, Surface surface, HelpModalFrame.Rect rect, boolean hovered) {
        // The default fill is the border colour when hovered, the background for the panel, and
        // the panel colour for the header and buttons; an outline in the border colour is always
        // drawn.
        if (painter != null) painter.draw(graphics, surface, rect.x(), rect.y(), rect.width(), rect.height(), hovered);
        else { graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), hovered ? style.border() : surface == Surface.PANEL ? style.background() : style.panel()); graphics.renderOutline(rect.x(), rect.y(), rect.width(), rect.height(), style.border()); }
    }
}
