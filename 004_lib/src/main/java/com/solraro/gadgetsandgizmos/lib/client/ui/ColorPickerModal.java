/*
 * A modal colour picker drawn over a screen or tablet canvas: a saturation/brightness square, a hue
 * strip, a hex field, a preview swatch and Cancel / Done buttons. Every change is reported through
 * onChange (opaque ARGB) so callers can preview it live; Done (or Enter) runs onConfirm and Cancel
 * (or Escape, or a click outside the modal) runs onCancel, and either closes the modal. render()
 * lays the modal out and must run before the mouse methods, which hit-test the last layout.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiNineSlice;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
import com.solraro.gadgetsandgizmos.lib.text.LocalizedText;

import java.util.Locale;
import java.util.Objects;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.lwjgl.glfw.GLFW;

/**
 * Holds the colour as hue, saturation and brightness floats (each 0..1) plus a hex string that
 * mirrors them and may be partial while the user types. Each render call first centres the modal
 * and stores its corner in left/top; field(), inSquare(), inStrip() and every mouse method measure
 * from that stored corner. Square, strip and hex input change the HSV state and report color()
 * through onChange. Once confirm() or cancel() clears open, rendering stops and the mouse and key
 * methods fall through with no effect.
 */
public final class ColorPickerModal {
    public static final int WIDTH = 150;
    public static final int HEIGHT = 118;
    private static final int SQUARE = 80;
    private static final int STRIP = 10;

    /** Flat colours of the modal when no texture is given. */
    public record Chrome(int panel, int border, int raised, int hovered, int accent, int secondary, int actionText) {
        public static final Chrome DEFAULT = new Chrome(0xF0202228, 0xFF5A5F6B, 0xFF343842, 0xFF4A505C, 0xFFE3BA63,
            0xFFA4A4A4, 0xFFECECEC);
    }

    /** Painted look: the panel texture stretched over the modal, a nine-slice for the buttons and field, and text colours. */
    public record TextureAppearance(GuiTextureRegion panel, GuiNineSlice button, int titleColor, int textColor) {
        public TextureAppearance {
            Objects.requireNonNull(panel, "panel");
            Objects.requireNonNull(button, "button");
        }
    }

    private final IntConsumer onChange;
    private final Runnable onConfirm;
    private final Runnable onCancel;
    /**
     * Hue also picks the row of the strip and, with saturation and brightness, the marker position
     * in the square.
     */
    private float hue;
    private float saturation;
    private float brightness;
    /**
     * Six uppercase hex digits of the colour, rewritten by changed() and setFromRgb(); while
     * typing it can hold fewer than six.
     */
    private String hex;
    private boolean hexFocused;
    private boolean open = true;
    /**
     * -1 when no drag is active, 0 while dragging in the square, 1 in the hue strip; set by
     * mouseClicked and cleared by mouseReleased.
     */
    private int dragging = -1;
    /**
     * Top-left of the modal from the last layout; both stay 0 until a render call, so hit tests
     * before the first frame measure from the origin.
     */
    private int left;
    private int top;

    public ColorPickerModal(int initialColor, IntConsumer onChange, Runnable onConfirm, Runnable onCancel) {
        // Null callbacks become no-ops, so the rest of the class calls them without checks.
        this.onChange = onChange == null ? value -> { } : onChange;
        this.onConfirm = onConfirm == null ? () -> { } : onConfirm;
        this.onCancel = onCancel == null ? () -> { } : onCancel;
        setFromRgb(initialColor);
    }

    public boolean isOpen() {
        return open;
    }

    /** The current colour as opaque ARGB. */
    public int color() {
        // The alpha byte is forced to opaque; hsvToRgb only fills the low 24 bits.
        return 0xFF000000 | hsvToRgb(hue, saturation, brightness);
    }

    /** The small swatch button that opens a picker; brighter when hovered. */
    public static void renderButton(GuiGraphics graphics, int x, int y, int size, boolean hovered) {
        graphics.fill(x, y, x + size, y + size, hovered ? 0xFFFFFFFF : 0xFFB0B0B0);
        // One pixel of frame on each side, four quadrants inside; e.g. size 10 gives inner 8 and
        // half 4, so each quadrant is 4x4.
        int inner = Math.max(1, size - 2);
        int half = Math.max(1, inner / 2);
        graphics.fill(x + 1, y + 1, x + 1 + half, y + 1 + half, 0xFFE04848);
        graphics.fill(x + 1 + half, y + 1, x + 1 + inner, y + 1 + half, 0xFF48C060);
        graphics.fill(x + 1, y + 1 + half, x + 1 + half, y + 1 + inner, 0xFF4878E0);
        graphics.fill(x + 1 + half, y + 1 + half, x + 1 + inner, y + 1 + inner, 0xFFE0C848);
    }

    public void render(GuiGraphics graphics, Font font, int screenWidth, int screenHeight, Chrome chrome, int mouseX, int mouseY) {
        if (!open) return;
        Chrome style = chrome == null ? Chrome.DEFAULT : chrome;
        // Layout must come first: body(), field() and labels() all read left/top.
        layout(screenWidth, screenHeight);
        graphics.fill(left, top, left + WIDTH, top + HEIGHT, style.border());
        graphics.fill(left + 1, top + 1, left + WIDTH - 1, top + HEIGHT - 1, style.panel());
        body(graphics, font, style.accent(), style.actionText());
        for (int i = 0; i < 3; i++) {
            int[] r = field(i);
            boolean hovered = contains(r, mouseX, mouseY);
            // The hex field also shows the hovered colour while it has focus, so focus stays
            // visible without the mouse over it.
            graphics.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], hovered || i == 0 && hexFocused ? style.hovered() : style.raised());
            graphics.renderOutline(r[0], r[1], r[2], r[3], i == 0 && hexFocused ? style.accent() : style.border());
        }
        labels(graphics, font, style.actionText());
    }

    public void renderTextured(GuiGraphics graphics, Font font, int screenWidth, int screenHeight, TextureAppearance appearance,
                               int mouseX, int mouseY) {
        if (!open) return;
        if (appearance == null) {
            render(graphics, font, screenWidth, screenHeight, Chrome.DEFAULT, mouseX, mouseY);
            return;
        }
        layout(screenWidth, screenHeight);
        appearance.panel().draw(graphics, left, top, WIDTH, HEIGHT);
        body(graphics, font, appearance.titleColor(), appearance.textColor());
        for (int i = 0; i < 3; i++) {
            int[] r = field(i);
            appearance.button().draw(graphics, r[0], r[1], r[2], r[3]);
            if (contains(r, mouseX, mouseY) || i == 0 && hexFocused) {
                graphics.fill(r[0] + 1, r[1] + 1, r[0] + r[2] - 1, r[1] + r[3] - 1, 0x22FFFFFF);
            }
        }
        labels(graphics, font, appearance.textColor());
    }

    private void layout(int screenWidth, int screenHeight) {
        // Centred in the given area; e.g. 320x180 gives left 85, top 31. Areas smaller than the
        // modal give negative corners.
        left = (screenWidth - WIDTH) / 2;
        top = (screenHeight - HEIGHT) / 2;
    }

    private void body(GuiGraphics graphics, Font font, int titleColor, int textColor) {
        graphics.drawString(font, LocalizedText.get("gadgetsngizmos.text.card_color"), left + 6, top + 5, titleColor, false);
        int sx = left + 6, sy = top + 17;
        // The square is drawn in 4 px cells: saturation grows to the right, brightness upwards.
        for (int cx = 0; cx < SQUARE; cx += 4) {
            for (int cy = 0; cy < SQUARE; cy += 4) {
                // Each 4 px cell samples its centre: the first cell uses saturation 2/80 = 0.025
                // and brightness 1 - 2/80 = 0.975.
                int rgb = hsvToRgb(hue, (cx + 2) / (float) SQUARE, 1F - (cy + 2) / (float) SQUARE);
                graphics.fill(sx + cx, sy + cy, sx + cx + 4, sy + cy + 4, 0xFF000000 | rgb);
            }
        }
        // Scaling by SQUARE - 1 matches pickSquare's division, so 0 and 1 land on the first and
        // last pixel of the square.
        int mx = sx + Math.round(saturation * (SQUARE - 1)), my = sy + Math.round((1F - brightness) * (SQUARE - 1));
        // Black marker on bright colours, white on dark ones, to keep it visible.
        graphics.renderOutline(mx - 2, my - 2, 5, 5, brightness > 0.5F ? 0xFF000000 : 0xFFFFFFFF);
        int hx = sx + SQUARE + 4;
        for (int cy = 0; cy < SQUARE; cy += 2) {
            // The strip is painted in 2 px rows with hue (cy + 1) / 80, running from red at the
            // top through the full circle.
            graphics.fill(hx, sy + cy, hx + STRIP, sy + cy + 2, 0xFF000000 | hsvToRgb((cy + 1) / (float) SQUARE, 1F, 1F));
        }
        int hy = sy + Math.round(hue * (SQUARE - 1));
        graphics.fill(hx - 1, hy, hx + STRIP + 1, hy + 1, 0xFFFFFFFF);
        int px = hx + STRIP + 6;
        // Swatch starts at the same x as the hex field and Done's right edge, and spans 36 px
        // below the square's top.
        graphics.fill(px, sy, left + WIDTH - 6, sy + 36, color());
        graphics.renderOutline(px, sy, left + WIDTH - 6 - px, 36, textColor);
    }

    private void labels(GuiGraphics graphics, Font font, int textColor) {
        int[] hexField = field(0);
        // The caret toggles every 500 ms while the field has focus.
        String shown = "#" + hex + (hexFocused && System.currentTimeMillis() / 500L % 2L == 0L ? "_" : "");
        graphics.drawString(font, shown, hexField[0] + 3, hexField[1] + 3, textColor, false);
        int[] cancel = field(1), done = field(2);
        String cancelLabel = LocalizedText.get("gadgetsngizmos.text.cancel");
        String doneLabel = LocalizedText.get("gadgetsngizmos.text.done");
        graphics.drawString(font, cancelLabel, cancel[0] + (cancel[2] - font.width(cancelLabel)) / 2, cancel[1] + 3, textColor, false);
        graphics.drawString(font, doneLabel, done[0] + (done[2] - font.width(doneLabel)) / 2, done[1] + 3, textColor, false);
    }

    /** 0 = hex field, 1 = Cancel, 2 = Done: {x, y, width, height}. */
    private int[] field(int index) {
        // Same x as the swatch: 6 + 80 + 4 + 10 + 6 = 106 past left, leaving 150 - 6 - 106 = 38 px
        // of width.
        int px = left + 6 + SQUARE + 4 + STRIP + 6;
        int width = left + WIDTH - 6 - px;
        return switch (index) {
            // The hex field sits at top + 57, just under the swatch, which ends at top + 53.
            case 0 -> new int[] {px, top + 57, width, 14};
            case 1 -> new int[] {left + 6, top + HEIGHT - 18, 66, 13};
            default -> new int[] {left + WIDTH - 72, top + HEIGHT - 18, 66, 13};
        };
    }

    private static boolean contains(int[] r, double x, double y) {
        return x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3];
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!open) return false;
        // A click outside closes the modal as Cancel and is still reported as used.
        if (mouseX < left || mouseY < top || mouseX >= left + WIDTH || mouseY >= top + HEIGHT) {
            cancel();
            return true;
        }
        // Recomputed on every click inside, so clicking any other part of the modal drops the hex
        // focus.
        hexFocused = contains(field(0), mouseX, mouseY);
        if (contains(field(1), mouseX, mouseY)) {
            cancel();
        } else if (contains(field(2), mouseX, mouseY)) {
            confirm();
        } else if (inSquare(mouseX, mouseY)) {
            dragging = 0;
            pickSquare(mouseX, mouseY);
        } else if (inStrip(mouseX, mouseY)) {
            dragging = 1;
            pickHue(mouseY);
        }
        // The modal takes every click inside it.
        return true;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button) {
        // Without an active drag an open modal still reports the event as used, so drags never
        // reach what lies beneath.
        if (!open || dragging < 0) return open;
        if (dragging == 0) pickSquare(mouseX, mouseY);
        else pickHue(mouseY);
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean was = dragging >= 0;
        dragging = -1;
        // A release counts as used while the modal is open, or when it ends a drag begun before
        // the modal closed.
        return open || was;
    }

    /** Escape cancels, Enter confirms, Backspace edits the hex field while it has focus. */
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!open) return false;
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> cancel();
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> confirm();
            case GLFW.GLFW_KEY_BACKSPACE -> {
                // Deleting a digit leaves the colour as it was; only a full six digits in
                // charTyped applies a new one.
                if (hexFocused && !hex.isEmpty()) hex = hex.substring(0, hex.length() - 1);
            }
            default -> { }
        }
        // Every key is reported as used while open, including ones the switch ignores.
        return true;
    }

    /** Hex digits typed into the focused field; six of them set the colour. */
    public boolean charTyped(char character, int modifiers) {
        if (!open) return false;
        // Non-hex characters are swallowed without effect, as is all typing while the field lacks
        // focus.
        if (!hexFocused || Character.digit(character, 16) < 0) return true;
        // A digit typed after six complete ones starts over: "12AB56" followed by '7' leaves "7".
        if (hex.length() >= 6) hex = "";
        hex += Character.toUpperCase(character);
        if (hex.length() == 6) {
            // Six hex digits fit an int without sign problems, so parseInt cannot fail here.
            setFromRgb(Integer.parseInt(hex, 16));
            onChange.accept(color());
        }
        return true;
    }

    private boolean inSquare(double x, double y) {
        return x >= left + 6 && y >= top + 17 && x < left + 6 + SQUARE && y < top + 17 + SQUARE;
    }

    private boolean inStrip(double x, double y) {
        int hx = left + 6 + SQUARE + 4;
        return x >= hx && y >= top + 17 && x < hx + STRIP && y < top + 17 + SQUARE;
    }

    private void pickSquare(double x, double y) {
        // x = left + 6 gives saturation 0 and left + 85 gives 1; clamping holds drags past the
        // edges at the limits.
        saturation = clamp((float) ((x - left - 6) / (SQUARE - 1)));
        brightness = 1F - clamp((float) ((y - top - 17) / (SQUARE - 1)));
        changed();
    }

    private void pickHue(double y) {
        // Same mapping as the square's y axis, with hue 0 at the top of the strip.
        hue = clamp((float) ((y - top - 17) / (SQUARE - 1)));
        changed();
    }

    private void changed() {
        // The hex text is rebuilt from the colour rounded to bytes, so it always shows six digits
        // after a pick.
        hex = String.format(Locale.ROOT, "%06X", color() & 0xFFFFFF);
        onChange.accept(color());
    }

    private void confirm() {
        open = false;
        onConfirm.run();
    }

    private void cancel() {
        open = false;
        onCancel.run();
    }

    private void setFromRgb(int rgb) {
        // Only the low 24 bits are read; any alpha in rgb is ignored.
        float r = (rgb >> 16 & 255) / 255F, g = (rgb >> 8 & 255) / 255F, b = (rgb & 255) / 255F;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), delta = max - min;
        float h = 0F;
        if (delta > 0F) {
            // Red is tested first, so ties go to it; e.g. 0x0000FF takes the last branch: (0 - 0 +
            // 4) / 6 = 0.667.
            if (max == r) h = ((g - b) / delta) / 6F;
            else if (max == g) h = ((b - r) / delta + 2F) / 6F;
            else h = ((r - g) / delta + 4F) / 6F;
            // Negative hues wrap around; e.g. 0xFF00FF gives (0 - 1) / 6 = -0.167, stored as
            // 0.833.
            if (h < 0F) h += 1F;
        }
        hue = h;
        // Black has no defined saturation, so it is set to 0 instead of dividing by zero.
        saturation = max == 0F ? 0F : delta / max;
        brightness = max;
        hex = String.format(Locale.ROOT, "%06X", rgb & 0xFFFFFF);
    }

    /** HSV (each 0..1) to 0xRRGGBB. */
    static int hsvToRgb(float h, float s, float v) {
        // A hue of 1 wraps to 0 so sector stays within 0..5; e.g. h = 0.5 gives sector 3, f = 0,
        // so r = p and g = b = v, a cyan.
        float hh = (h >= 1F ? 0F : h) * 6F;
        int sector = (int) Math.floor(hh);
        float f = hh - sector, p = v * (1F - s), q = v * (1F - s * f), t = v * (1F - s * (1F - f));
        float r, g, b;
        switch (sector) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        // Each channel is rounded to 0..255 and packed as 0xRRGGBB.
        return Math.round(r * 255F) << 16 | Math.round(g * 255F) << 8 | Math.round(b * 255F);
    }

    private static float clamp(float value) {
        return Math.max(0F, Math.min(1F, value));
    }
}
