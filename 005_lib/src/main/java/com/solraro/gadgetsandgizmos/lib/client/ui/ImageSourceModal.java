/*
 * Shows a modal that lets the user either type an HTTP(S) image URL or pick a file from disk,
 * drawn either plainly with a HelpModalStyle or with a fixed 190 by 87 textured panel. The first
 * render call creates the URL EditBox, so mouseClicked does nothing until a render has run. Mouse
 * input is mapped back into the same coordinates the current layout drew with, so the click
 * rectangles match the drawn buttons. Using a URL validates it, passes it to the apply callback
 * and then closes. Uploading closes and then runs the upload callback.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;

import java.net.URI;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Presents URL and file-upload choices for an image setting. */
public final class ImageSourceModal {
    private final String initial;
    private final Consumer<String> apply;
    private final Runnable upload;
    private final Runnable close;
    /**
     * The layout fields x, y and width are recomputed by every plain render and reused by
     * mouseClicked; error stays empty until a rejected submit and then replaces the footer or
     * prompt text.
     */
    private EditBox url; private int x, y, width; private String error = "";
    private TextureAppearance appearance;
    /**
     * The textured layout's scale and top-left corner are written only by renderTextured; until
     * then they are 1, 0 and 0, so the drag and release conversions leave coordinates unchanged.
     */
    private float pointerScale = 1f; private int pointerLeft, pointerTop;

    public ImageSourceModal(String initial, Consumer<String> apply, Runnable upload, Runnable close) {
        this.initial = initial == null ? "" : initial; this.apply = apply; this.upload = upload; this.close = close;
    }

    /** Draws the modal with the given textures instead of the plain style. */
    public ImageSourceModal withAppearance(TextureAppearance appearance) {
        this.appearance = Objects.requireNonNull(appearance); return this;
    }

    /**
     * A set appearance takes over the whole render, and the style argument is then unused.
     */
    public void render(GuiGraphics g, Font font, int screenWidth, int screenHeight, int mouseX, int mouseY, HelpModalStyle s) {
        if (appearance != null) { renderTextured(g, font, screenWidth, screenHeight, mouseX, mouseY); return; }
        // Width is the screen width less 24, clamped to 160..360, and the panel is 166 tall and
        // centred. For a 300 wide screen: min(360, max(160, 276)) = 276 and x = (300 - 276) / 2 =
        // 12.
        width = Math.min(360, Math.max(160, screenWidth - 24)); x = (screenWidth - width) / 2; y = (screenHeight - 166) / 2;
        // Only an initial value starting with "http" is prefilled, so a non-URL source such as a
        // file path starts the field empty.
        if (url == null) { url = new EditBox(font, x + 12, y + 49, width - 24, 20, Component.literal("Image URL")); url.setMaxLength(4096); url.setValue(initial.startsWith("http") ? initial : ""); url.setFocused(true); }
        // The box is repositioned every frame so that a screen resize moves it along with the
        // panel.
        url.setX(x + 12); url.setY(y + 49); url.setWidth(width - 24);
        g.fill(0, 0, screenWidth, screenHeight, 0xB0000000); g.fill(x, y, x + width, y + 166, s.background());
        g.renderOutline(x, y, width, 166, s.border());
        g.drawString(font, "Upload Image", x + 12, y + 12, s.text(), false); g.drawString(font, "URL", x + 12, y + 34, s.muted(), false);
        url.render(g, mouseX, mouseY, 0);
        drawButton(g, font, x + 12, y + 80, width - 24, "Use URL", mouseX, mouseY, s);
        drawButton(g, font, x + 12, y + 108, width - 24, "Upload file from disk", mouseX, mouseY, s);
        g.drawString(font, error.isBlank() ? "Esc to cancel" : error, x + 12, y + 145, error.isBlank() ? s.muted() : 0xFFFF8888, false);
        // The regions marked here use the same rectangles that mouseClicked tests, with the whole
        // modal under an empty name.
        UiRegions.mark(g, "", x, y, width, 166); UiRegions.markText(g, "url", url.getX(), url.getY(), url.getWidth(), url.getHeight(), url.getValue());
        UiRegions.mark(g, "use_url", x + 12, y + 80, width - 24, 20); UiRegions.mark(g, "upload", x + 12, y + 108, width - 24, 20);
    }

    private void renderTextured(GuiGraphics g, Font font, int screenWidth, int screenHeight, int mouseX, int mouseY) {
        // The scale fits the 190 by 87 panel inside the screen with an 8 pixel margin and never
        // enlarges it. On a 150 by 200 screen: min(1, min(134/190, 184/87)) is about 0.705, and
        // pointerLeft = round((150 - 134) / 2) = 8.
        pointerScale = Math.min(1f, Math.min(Math.max(1, screenWidth - 16) / 190f, Math.max(1, screenHeight - 16) / 87f));
        pointerLeft = Math.round((screenWidth - 190f * pointerScale) / 2f); pointerTop = Math.round((screenHeight - 87f * pointerScale) / 2f);
        // The mouse is converted into panel-local units, the space in which the buttons and the
        // EditBox are laid out, so hover tests work under scaling.
        double localX = (mouseX - pointerLeft) / pointerScale, localY = (mouseY - pointerTop) / pointerScale;
        // This EditBox lives in panel-local coordinates (28, 42) and is drawn only through the
        // pose transform below.
        if (url == null) { url = new EditBox(font, 28, 42, 134, 10, Component.literal("Image URL")); url.setBordered(false); url.setMaxLength(2048); url.setValue(initial.startsWith("http") ? initial : ""); url.setFocused(true); }
        g.fill(0, 0, screenWidth, screenHeight, 0xA8000000);
        g.pose().pushPose();
        // The finally block pops the pose even if drawing throws, so the screen's transform stack
        // stays balanced.
        try {
            g.pose().translate(pointerLeft, pointerTop, 0); g.pose().scale(pointerScale, pointerScale, 1);
            appearance.panel().draw(g, 0, 0);
            GuiControlPreviews.drawFittedText(g, font, Component.literal("Upload Image"), 8, 2, 174, 12, 1, appearance.titleColor(), true);
            GuiControlPreviews.drawFittedText(g, font, Component.literal(error.isBlank() ? "Image URL" : error), 8, 24, 174, 12, 1, error.isBlank() ? appearance.promptColor() : 0xFFAA2222, false);
            url.render(g, (int) localX, (int) localY, 0);
            drawTextureButton(g, font, 6, 47, "Cancel", localX, localY); drawTextureButton(g, font, 56, 62, "From disk", localX, localY); drawTextureButton(g, font, 122, 62, "Use URL", localX, localY);
            UiRegions.mark(g, "", 0, 0, 190, 87); UiRegions.markText(g, "url", 28, 42, 134, 10, url.getValue());
            UiRegions.mark(g, "cancel", 6, 72, 47, 12); UiRegions.mark(g, "upload", 56, 72, 62, 12); UiRegions.mark(g, "use_url", 122, 72, 62, 12);
        } finally { g.pose().popPose(); }
    }

    private void drawTextureButton(GuiGraphics g, Font font, int left, int width, String label, double mouseX, double mouseY) {
        // All textured buttons sit on row 72 and are 12 tall; the hover tint is inset by one pixel
        // inside the button.
        appearance.button().draw(g, left, 72, width, 12); if (inside(mouseX, mouseY, left, 72, width, 12)) g.fill(left + 1, 73, left + width - 1, 83, 0x33FFFFFF);
        GuiControlPreviews.drawFittedText(g, font, Component.literal(label), left + 2, 73, width - 4, 10, 1, -1, true);
    }

    private void drawButton(GuiGraphics g, Font font, int left, int top, int width, String label, int mouseX, int mouseY, HelpModalStyle s) {
        g.fill(left, top, left + width, top + 20, inside(mouseX, mouseY, left, top, width, 20) ? s.border() : s.panel());
        g.drawCenteredString(font, label, left + width / 2, top + 6, s.text());
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Every mouse event is consumed even before the first render, which keeps clicks from
        // reaching whatever lies behind the modal.
        if (url == null) return true;
        if (appearance != null) {
            // Clicks go through the same local mapping as the textured render; the rectangles
            // below are the Cancel, From disk and Use URL buttons.
            mouseX = (mouseX - pointerLeft) / pointerScale; mouseY = (mouseY - pointerTop) / pointerScale;
            if (button == 0 && inside(mouseX, mouseY, 6, 72, 47, 12)) { close.run(); return true; }
            if (button == 0 && inside(mouseX, mouseY, 56, 72, 62, 12)) { close.run(); upload.run(); return true; }
            if (button == 0 && inside(mouseX, mouseY, 122, 72, 62, 12)) { submit(); return true; }
        }
        if (appearance == null && button == 0 && inside(mouseX, mouseY, x + 12, y + 80, width - 24, 20)) { submit(); return true; }
        if (appearance == null && button == 0 && inside(mouseX, mouseY, x + 12, y + 108, width - 24, 20)) { close.run(); upload.run(); return true; }
        // Any other click is forwarded to the EditBox, and focus follows whether the click landed
        // inside it.
        url.mouseClicked(mouseX, mouseY, button); url.setFocused(inside(mouseX, mouseY, url.getX(), url.getY(), url.getWidth(), url.getHeight())); return true;
    }

    private void submit() {
        String source = url.getValue().strip();
        // A rejected URL leaves the modal open with the error message shown; only a valid one
        // reaches apply, followed by close.
        if (!validUrl(source)) { error = "Enter a valid HTTP or HTTPS image URL."; return; }
        apply.accept(source); close.run();
    }

    public static boolean validUrl(String source) {
        try { URI uri = URI.create(source); return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null && !uri.getHost().isBlank(); }
        catch (RuntimeException ignored) { return false; }
    }

    /**
     * Key 256 (GLFW Escape) closes, and 257 or 335 (Enter and keypad Enter) submits. Every key
     * returns true, so nothing reaches the screen below while the modal is open.
     */
    public boolean keyPressed(int key, int scan, int mods) { if (key == GLFW.GLFW_KEY_ESCAPE) { close.run(); return true; } if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { if (url != null) submit(); return true; } if (url != null) url.keyPressed(key, scan, mods); return true; }
    public boolean charTyped(char c, int mods) { if (url != null) url.charTyped(c, mods); return true; }
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) { if (url != null) url.mouseDragged((mouseX - pointerLeft) / pointerScale, (mouseY - pointerTop) / pointerScale, button, dragX / pointerScale, dragY / pointerScale); return true; }
    public boolean mouseReleased(double mouseX, double mouseY, int button) { if (url != null) url.mouseReleased((mouseX - pointerLeft) / pointerScale, (mouseY - pointerTop) / pointerScale, button); return true; }
    private static boolean inside(double mouseX, double mouseY, int left, int top, int width, int height) { return mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + height; }

    /** A fixed 190 by 87 panel and a button texture for URL entry. */
    public record TextureAppearance(GuiTextureRegion panel, GuiTextureRegion button, int titleColor, int promptColor) {
        /**
         * The size check matters because the textured layout hard-codes positions for a 190 by 87
         * panel.
         */
        public TextureAppearance { Objects.requireNonNull(panel); Objects.requireNonNull(button); if (panel.width() != 190 || panel.height() != 87) throw new IllegalArgumentException("Expected a 190 by 87 text-input panel"); }
    }
}
