/*
 * Asks for an image URL, either on a plain styled panel or, after withAppearance, on a fixed
 * 190×87 textured panel scaled to fit the screen. render creates the EditBox on its first call and
 * records the layout (x, y, width or pointerScale, pointerLeft, pointerTop) that the input methods
 * reuse for hit-testing. Submitting validates the URL and then calls apply followed by close,
 * while the upload path calls close before upload. Every input method returns true, so the modal
 * takes all events while it is shown.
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

/** Modal that asks for an image URL or hands off to a file upload. */
public final class ImageSourceModal {
    private final String initial;
    private final Consumer<String> apply;
    private final Runnable upload;
    private final Runnable close;
    private EditBox url;
    /**
     * Plain-mode layout, written by render and read by mouseClicked.
     */
    private int x, y, width;
    /**
     * Empty means no error; the footer or prompt shows this text instead when it is set.
     */
    private String error = "";
    private TextureAppearance appearance;
    /**
     * Textured-mode mapping from screen to panel space; the defaults of 1 and 0 make the drag and
     * release mapping an identity in plain mode.
     */
    private float pointerScale = 1f;
    private int pointerLeft, pointerTop;

    /** Textured panel (190×87) plus the button texture drawn behind each action. */
    public record TextureAppearance(GuiTextureRegion panel, GuiTextureRegion button,
                                    int titleColor, int promptColor) {
        /**
         * Rejects null regions and any panel that is not exactly 190×87, because every textured
         * coordinate below assumes that size.
         */
        public TextureAppearance {
            Objects.requireNonNull(panel);
            Objects.requireNonNull(button);
            if (panel.width() != 190 || panel.height() != 87) {
                throw new IllegalArgumentException("Expected a 190 by 87 text-input panel");
            }
        }
    }

    public ImageSourceModal(String initial, Consumer<String> apply, Runnable upload, Runnable close) {
        // A null initial value becomes empty, so the startsWith checks during render are always
        // safe to call.
        this.initial = initial == null ? "" : initial;
        this.apply = apply;
        this.upload = upload;
        this.close = close;
    }

    /** Draws the modal on the given textured panel instead of the plain panel. */
    public ImageSourceModal withAppearance(TextureAppearance appearance) {
        // Call before the first render: the EditBox is built once with the geometry of whichever
        // mode renders first, and the textured path never moves it.
        this.appearance = Objects.requireNonNull(appearance);
        return this;
    }

    public void render(GuiGraphics graphics, Font font, int screenWidth, int screenHeight,
                       int mouseX, int mouseY, HelpModalStyle style) {
        if (appearance != null) {
            renderTextured(graphics, font, screenWidth, screenHeight, mouseX, mouseY);
            return;
        }
        // Width is clamped between 160 and 360 with 12-pixel margins, and the height is fixed at
        // 166; a 300-wide screen gives width 276 and x 12.
        width = Math.min(360, Math.max(160, screenWidth - 24));
        x = (screenWidth - width) / 2;
        y = (screenHeight - 166) / 2;
        // Created once so that typed text and focus survive across frames; it is prefilled only
        // when the initial value starts with "http".
        if (url == null) {
            url = new EditBox(font, x + 12, y + 49, width - 24, 20, Component.literal("Image URL"));
            url.setMaxLength(4096);
            url.setValue(initial.startsWith("http") ? initial : "");
            url.setFocused(true);
        }
        // Repositioned every frame so that the box follows screen resizes.
        url.setX(x + 12);
        url.setY(y + 49);
        url.setWidth(width - 24);
        graphics.fill(0, 0, screenWidth, screenHeight, 0xB0000000);
        graphics.fill(x, y, x + width, y + 166, style.background());
        graphics.renderOutline(x, y, width, 166, style.border());
        graphics.drawString(font, "Upload Image", x + 12, y + 12, style.text(), false);
        graphics.drawString(font, "URL", x + 12, y + 34, style.muted(), false);
        url.render(graphics, mouseX, mouseY, 0);
        drawButton(graphics, font, x + 12, y + 80, width - 24, "Use URL", mouseX, mouseY, style);
        drawButton(graphics, font, x + 12, y + 108, width - 24, "Upload file from disk", mouseX, mouseY, style);
        graphics.drawString(font, error.isBlank() ? "Esc to cancel" : error, x + 12, y + 145,
                error.isBlank() ? style.muted() : 0xFFFF8888, false);
    }

    private void renderTextured(GuiGraphics graphics, Font font, int screenWidth, int screenHeight,
                                int mouseX, int mouseY) {
        // Shrinks the panel to fit with 8 pixels of margin on each side and never enlarges it past
        // 1. A 150-wide screen gives 134/190 ≈ 0.705 and left = round(16/2) = 8.
        pointerScale = Math.min(1f, Math.min(Math.max(1, screenWidth - 16) / 190f,
                Math.max(1, screenHeight - 16) / 87f));
        pointerLeft = Math.round((screenWidth - 190f * pointerScale) / 2);
        pointerTop = Math.round((screenHeight - 87f * pointerScale) / 2);
        // The mouse is mapped into panel space so that hover tests and the EditBox work in
        // unscaled coordinates.
        double localX = (mouseX - pointerLeft) / pointerScale;
        double localY = (mouseY - pointerTop) / pointerScale;
        if (url == null) {
            // Placed in panel coordinates and borderless, since the panel texture draws the field.
            url = new EditBox(font, 28, 42, 134, 10, Component.literal("Image URL"));
            url.setBordered(false);
            url.setMaxLength(2048);
            url.setValue(initial.startsWith("http") ? initial : "");
            url.setFocused(true);
        }
        graphics.fill(0, 0, screenWidth, screenHeight, 0xA8000000);
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(pointerLeft, pointerTop, 0);
            graphics.pose().scale(pointerScale, pointerScale, 1);
            appearance.panel().draw(graphics, 0, 0);
            GuiControlPreviews.drawFittedText(graphics, font, Component.literal("Upload Image"),
                    8, 2, 174, 12, 1, appearance.titleColor(), true);
            GuiControlPreviews.drawFittedText(graphics, font,
                    Component.literal(error.isBlank() ? "Image URL" : error), 8, 24, 174, 12, 1,
                    error.isBlank() ? appearance.promptColor() : 0xFFAA2222, false);
            url.render(graphics, (int) localX, (int) localY, 0);
            // These button rectangles (6/47, 56/62 and 122/62, all at y 72 with height 12) are
            // repeated in mouseClicked and must change together.
            drawTextureButton(graphics, font, 6, 47, "Cancel", localX, localY);
            drawTextureButton(graphics, font, 56, 62, "From disk", localX, localY);
            drawTextureButton(graphics, font, 122, 62, "Use URL", localX, localY);
        } finally {
            graphics.pose().popPose();
        }
    }

    private void drawTextureButton(GuiGraphics graphics, Font font, int left, int size,
                                   String label, double mouseX, double mouseY) {
        appearance.button().draw(graphics, left, 72, size, 12);
        if (inside(mouseX, mouseY, left, 72, size, 12)) {
            // The hover highlight is inset one pixel inside the button texture.
            graphics.fill(left + 1, 73, left + size - 1, 83, 0x33FFFFFF);
        }
        GuiControlPreviews.drawFittedText(graphics, font, Component.literal(label), left + 2, 73,
                size - 4, 10, 1, 0xFFFFFFFF, true);
    }

    private void drawButton(GuiGraphics graphics, Font font, int left, int top, int size,
                            String title, int mouseX, int mouseY, HelpModalStyle style) {
        graphics.fill(left, top, left + size, top + 20,
                inside(mouseX, mouseY, left, top, size, 20) ? style.border() : style.panel());
        graphics.drawCenteredString(font, title, left + size / 2, top + 6, style.text());
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Before the first render there is no layout, so the click is only swallowed.
        if (url == null) return true;
        if (appearance != null) {
            // Textured mode converts to panel space first, so the click that falls through reaches
            // the EditBox in its own coordinates.
            mouseX = (mouseX - pointerLeft) / pointerScale;
            mouseY = (mouseY - pointerTop) / pointerScale;
            if (button == 0 && inside(mouseX, mouseY, 6, 72, 47, 12)) { close.run(); return true; }
            if (button == 0 && inside(mouseX, mouseY, 56, 72, 62, 12)) {
                close.run(); upload.run(); return true;
            }
            if (button == 0 && inside(mouseX, mouseY, 122, 72, 62, 12)) { submit(); return true; }
        }
        if (appearance == null && button == 0 && inside(mouseX, mouseY, x + 12, y + 80, width - 24, 20)) {
            submit();
            return true;
        }
        if (appearance == null && button == 0 && inside(mouseX, mouseY, x + 12, y + 108, width - 24, 20)) {
            close.run();
            upload.run();
            return true;
        }
        url.mouseClicked(mouseX, mouseY, button);
        // Focus follows whether this click landed inside the box.
        url.setFocused(inside(mouseX, mouseY, url.getX(), url.getY(), url.getWidth(), url.getHeight()));
        return true;
    }

    private void submit() {
        // Surrounding whitespace is stripped; an invalid URL sets the error and leaves the modal
        // open.
        String source = url.getValue().strip();
        if (!validUrl(source)) {
            error = "Enter a valid HTTP or HTTPS image URL.";
            return;
        }
        apply.accept(source);
        close.run();
    }

    public static boolean validUrl(String source) {
        try {
            URI uri = URI.create(source);
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && !uri.getHost().isBlank();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public boolean keyPressed(int key, int scan, int modifiers) {
        // Escape closes, and Enter or keypad Enter submits once the box exists.
        if (key == 256) { close.run(); return true; }
        if (key == 257 || key == 335) {
            if (url != null) submit();
            return true;
        }
        if (url != null) url.keyPressed(key, scan, modifiers);
        return true;
    }

    public boolean charTyped(char val, int modifiers) {
        if (url != null) url.charTyped(val, modifiers);
        return true;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag deltas are divided by the scale as well as the positions, so text selection tracks
        // the scaled panel.
        if (url != null) url.mouseDragged((mouseX - pointerLeft) / pointerScale,
                (mouseY - pointerTop) / pointerScale, button, dragX / pointerScale, dragY / pointerScale);
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (url != null) url.mouseReleased((mouseX - pointerLeft) / pointerScale,
                (mouseY - pointerTop) / pointerScale, button);
        return true;
    }

    /**
     * Half-open test: the right and bottom edges lie outside.
     */
    private static boolean inside(double x, double y, int left, int top, int width, int height) {
        return x >= left && x < left + width && y >= top && y < top + height;
    }
}
