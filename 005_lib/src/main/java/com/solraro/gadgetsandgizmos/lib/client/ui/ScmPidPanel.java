/*
 * Draws and handles input for a scrollable PID tuning view: a loop dropdown, X/Y/Z axis buttons, a
 * row per gain with an override toggle and value editor, an optional pole-placement plot, and a
 * P/I/D summary of every loop and axis. Live values come from the telemetry compound stored under
 * ScmPidTuning.key(loop, axis). Edits are written to the tuning object and followed by the changed
 * callback. render must run before input is handled, because it stores the bounds that
 * mouseClicked, mouseScrolled and movePole read. render, mouseClicked and contentHeight repeat the
 * same vertical offsets, so a layout change must be made in all three.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.mojang.blaze3d.platform.Window;
import com.solraro.gadgetsandgizmos.lib.scm.ScmPidTuning;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** PID tuner panel with per-gain overrides and pole placement. */
public final class ScmPidPanel {
    /**
     * ARGB colours for the built-in drawing; canvas fills the pole plot, and the other six colours
     * are also handed to the loop dropdown when it opens.
     */
    public record Theme(
            int text, int muted, int accent,
            int panel, int border, int hover, int canvas
    ) {
    }

    @FunctionalInterface
    public interface ButtonPainter {
        /**
         * Replaces the built-in button drawing once set through theme; selected marks the current
         * axis or an enabled override, and pressable marks only the loop dropdown button.
         */
        void draw(
                GuiGraphics graphics, int x, int y, int width, String label,
                int mouseX, int mouseY, boolean selected, boolean pressable
        );
    }

    @FunctionalInterface
    public interface PanelPainter {
        void draw(GuiGraphics graphics, int x, int y, int width, int height);
    }

    /** Opens an editor for a single numeric value. */
    @FunctionalInterface
    public interface NumberEditor {
        /**
         * The panel's setter always enables the override for the edited gain and then runs the
         * changed callback.
         */
        void edit(String label, double initial, Consumer<Double> setter);
    }

    private final Font font;
    private final Supplier<ScmPidTuning> tuning;
    /**
     * Read on every frame and click; each loop/axis compound holds Active, "Live" plus the gain
     * name for live values, and P, I, D for the summary.
     */
    private final Supplier<CompoundTag> telemetry;
    private final Runnable changed;
    private final NumberEditor editor;

    private ScmPidTuning.Loop loop = ScmPidTuning.Loop.ANGULAR_RECOVERY;
    /**
     * 0, 1 or 2 for X, Y or Z.
     */
    private int axis;
    /**
     * Pixel offset into the content, kept within 0 and contentHeight minus the visible height.
     */
    private int scroll;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * -1 while no pole is held, 0 for the first pole, 1 for the second.
     */
    private int dragging = -1;
    private boolean poles;
    /**
     * Width of the plotted real axis; poles span -range to 0, and the imaginary axis spans half of
     * range above and below the centre line.
     */
    private double range = 5;
    private double first = -1;
    private double second = -1;
    private double imaginary;
    private Theme theme = new Theme(
            0xFFE0EDF4, 0xFF91A9B8, 0xFF91D9FF,
            0xFF233546, 0xFF405467, 0xFF38536A, 0xFF081017);
    private ButtonPainter buttonPainter;
    private PanelPainter panelPainter;
    private ChoiceDropdown selector;

    public ScmPidPanel(
            Font font,
            Supplier<ScmPidTuning> tuning,
            Supplier<CompoundTag> telemetry,
            Runnable changed,
            NumberEditor editor
    ) {
        this.font = font;
        this.tuning = tuning;
        this.telemetry = telemetry;
        this.changed = changed;
        this.editor = editor;
    }

    public void theme(Theme theme, ButtonPainter buttons, PanelPainter panels) {
        this.theme = theme;
        buttonPainter = buttons;
        panelPainter = panels;
    }

    public boolean dropdownOpen() { return selector != null && selector.isOpen(); }

    public void closeDropdown() {
        if (selector != null) selector.close();
    }

    /** Draws the loop selector dropdown, if one exists. */
    public void renderDropdown(GuiGraphics graphics, int mx, int my) {
        if (selector != null) selector.render(graphics, mx, my);
    }

    public boolean keyPressed(int key) {
        return selector != null && selector.keyPressed(key);
    }

    public boolean charTyped(char character) {
        return selector != null && selector.charTyped(character);
    }

    public void render(GuiGraphics graphics, int x, int y, int width, int height, int mx, int my) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Re-clamped every frame because the content shrinks by 172 px when pole placement is
        // hidden, and the panel height can change between frames.
        scroll = Math.clamp(scroll, 0, Math.max(0, contentHeight() - height));
        graphics.enableScissor(x, y, x + width, y + height);
        // Rows are laid out from this baseline, 40 px below the scrolled top, with the header
        // panel drawn 40 px above it.
        int by = y - scroll + 40;
        panel(graphics, x, by - 40, width, 50);
        text(graphics, "Configure PID", x + 10, by - 30, theme.text);
        text(graphics, "Control loop gains and pole placement", x + 10, by - 12, theme.muted);
        button(graphics, x, by + 18, width, label(loop), mx, my, false, true);
        for (int i = 0; i < 3; i++) {
            button(graphics, x + i * width / 3, by + 40, width / 3 - 2, String.valueOf("XYZ".charAt(i)), mx, my, axis == i, false);
        }
        var data = sample();
        text(graphics, data.isEmpty() ? "Waiting for this control loop"
                : data.getBoolean("Active") ? "Live calculated gains" : "Last calculated (inactive)", x, by + 64, theme.muted);
        for (var gain : ScmPidTuning.Gain.values()) {
            // Each gain row is 48 px tall; the fixed 228 px step that follows leaves room for
            // three rows after the 80 px offset.
            int ry = by + 80 + gain.ordinal() * 48;
            var value = tuning.get().override(loop, axis, gain);
            text(graphics, gain + " live: " + format(data.getDouble("Live" + gain)), x, ry, theme.text);
            button(graphics, x + width - 62, ry - 3, 62, value.enabled() ? "Override" : "Live",
                    mx, my, value.enabled(), false);
            // Shows the override value when it is enabled, otherwise the live telemetry value.
            button(graphics, x, ry + 12, width,
                    gain + " = " + format(value.enabled() ? value.value() : data.getDouble("Live" + gain)) + "  (edit)",
                    mx, my);
        }
        by += 228;
        button(graphics, x, by, width, poles ? "Hide pole placement" : "Show pole placement", mx, my);
        by += 26;
        if (poles) {
            // While a pole is held, the fields hold the values being dragged; otherwise they are
            // recomputed from the current gains on every frame.
            if (dragging < 0) readPoles();
            text(graphics, "Drag poles: Re < 0, Im +/-", x, by - 2, theme.muted);
            text(graphics, velocityLoop() ? "Rate pole sets I/D to zero" : "PD design sets I to zero",
                    x, by + 11, theme.muted);
            by += 30;
            // The canvas is 100 px tall; the line at +50 is Im = 0, and the line at the right edge
            // is Re = 0.
            graphics.fill(x, by, x + width, by + 100, theme.canvas);
            graphics.renderOutline(x, by, width, 100, theme.border);
            graphics.fill(x, by + 50, x + width, by + 51, theme.border);
            graphics.fill(x + width - 2, by, x + width - 1, by + 100, theme.border);
            drawPole(graphics, first, imaginary, by);
            drawPole(graphics, second, -imaginary, by);
            // Shows a complex pair as "a +/- bi" or two real poles as "a, b".
            text(graphics, format(first) + (imaginary > 0 ? " +/- " + format(imaginary) + "i" : ", " + format(second)),
                    x, by + 105, theme.accent);
            text(graphics, "-" + format(range) + " < Re < 0", x, by + 118, theme.muted);
            by += 142;
        }
        text(graphics, "All loops: P / I / D", x, by, theme.accent);
        by += 16;
        for (var other : ScmPidTuning.Loop.values()) for (int i = 0; i < 3; i++) {
            var sample = telemetry.get().getCompound(ScmPidTuning.key(other, i));
            String label = shortLabel(other) + " " + "XYZ".charAt(i) + ": ";
            if (sample.isEmpty()) label += "idle";
            else label += format(sample.getDouble("P")) + "/" + format(sample.getDouble("I")) + "/" + format(sample.getDouble("D"));
            text(graphics, label, x, by, other == loop && i == axis ? theme.accent : theme.muted);
            by += 13;
        }
        graphics.disableScissor();
        // The handle is proportional to the visible fraction, at least 12 px; height 200 and
        // content 600 give a 196 px bar and a 65 px handle, which reaches y+133..y+198 at the
        // maximum scroll of 400.
        if (contentHeight() > height) {
            int barHeight = Math.max(1, height - 4);
            int handle = Math.max(12, barHeight * height / contentHeight());
            int offset = y + 2 + scroll * (barHeight - handle) / Math.max(1, contentHeight() - height);
            graphics.fill(x + width - 2, offset, x + width, offset + handle, theme.accent);
        }
        // Drawn after the scissor is disabled, so the open list can extend past the panel.
        renderDropdown(graphics, mx, my);
    }

    /**
     * Hit-tests by repeating render's layout arithmetic; any left click inside the panel is
     * consumed even if it hits no control.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        // An open selector takes every click while it is shown.
        if (dropdownOpen()) return selector.mouseClicked(mx, my, button);
        if (button != 0 || !inside(mx, my, x, y, width, height)) return false;
        int by = y - scroll + 40;
        if (inside(mx, my, x, by + 18, width, 18)) {
            // A fresh dropdown is built on each open with the current theme colours; the chosen
            // option's value is the enum name, which is mapped back to the loop.
            selector = new ChoiceDropdown(font, new ChoiceDropdown.Colors(
                    theme.panel, theme.border, theme.text, theme.muted, theme.accent, theme.hover));
            Window window = Minecraft.getInstance().getWindow();
            selector.open("PID control loop", Arrays.stream(ScmPidTuning.Loop.values())
                            .map(value -> new ChoiceDropdown.Option(value.name(), label(value), ItemStack.EMPTY)).toList(),
                    x, by + 18, width, 18, window.getGuiScaledWidth(), window.getGuiScaledHeight(),
                    selected -> loop = ScmPidTuning.Loop.valueOf(selected.value()));
            return true;
        }
        if (inside(mx, my, x, by + 40, width, 18)) {
            // Splits the row into thirds; width 180 and a click 130 px in give 390 / 180 = 2, so
            // Z.
            axis = Math.clamp((int)(mx - x) * 3 / Math.max(1, width), 0, 2);
            return true;
        }
        for (var gain : ScmPidTuning.Gain.values()) {
            int ry = by + 80 + gain.ordinal() * 48;
            var value = tuning.get().override(loop, axis, gain);
            if (inside(mx, my, x + width - 62, ry - 3, 62, 18)) {
                // Flips the override; a configured value is kept, otherwise the override is seeded
                // with the live telemetry value so that turning it on leaves the gain unchanged.
                tuning.get().set(loop, axis, gain, !value.enabled(), tuning.get().configured(loop, axis, gain)
                        ? value.value() : sample().getDouble("Live" + gain));
                changed.run();
                return true;
            }
            if (inside(mx, my, x, ry + 12, width, 18)) {
                // Captured so that a later callback writes to the loop and axis the editor was
                // opened for, even if the selection changes meanwhile.
                var selectedLoop = loop;
                int selectedAxis = axis;
                editor.edit(label(loop) + " " + "XYZ".charAt(axis) + " " + gain,
                        value.enabled() ? value.value() : sample().getDouble("Live" + gain),
                        number -> {
                            tuning.get().set(selectedLoop, selectedAxis, gain, true, number);
                            changed.run();
                        });
                return true;
            }
        }
        by += 228;
        if (inside(mx, my, x, by, width, 18)) {
            poles = !poles;
            return true;
        }
        by += 26;
        // The plot begins 30 px below the toggle section, matching render's two hint lines.
        if (poles && inside(mx, my, x, by + 30, width, 100)) {
            readPoles();
            double pointer = real(mx);
            // A complex pair is picked by half: above the centre line (by+80) is the first pole,
            // which is drawn at +imaginary. Real poles are picked by whichever is nearer to the
            // pointer.
            dragging = imaginary > 0 ? my < by + 80 ? 0 : 1
                    : Math.abs(pointer - first) <= Math.abs(pointer - second) ? 0 : 1;
            movePole(mx, my);
            return true;
        }
        // 188 skips the plot block (30 + 142) and the 16 px summary heading; without the plot only
        // the heading is skipped.
        if (poles) by += 188;
        else by += 16;
        if (my >= by) {
            // Each summary line is 13 px; entry 7 selects loop index 7 / 3 = 2 and axis 7 % 3 = 1,
            // which is Y.
            int entry = (int)(my - by) / 13;
            // Only the summary entries select a loop and axis; other clicks are consumed.
            if (entry >= 0 && entry < ScmPidTuning.Loop.values().length * 3) {
                loop = ScmPidTuning.Loop.values()[entry / 3];
                axis = entry % 3;
                scroll = 0;
            }
        }
        return true;
    }

    public boolean mouseDragged(double mx, double my) {
        if (dragging < 0) return false;
        movePole(mx, my);
        return true;
    }

    /**
     * Gains are written during the drag, but the changed callback runs only once, on release.
     */
    public void mouseReleased() {
        if (dragging < 0) return;
        dragging = -1;
        changed.run();
    }

    public boolean mouseScrolled(double mx, double my, double amount) {
        if (dropdownOpen()) return selector.mouseScrolled(mx, my, amount);
        if (!inside(mx, my, x, y, width, height)) return false;
        // Each scroll unit moves 22 px; a positive amount scrolls toward the top.
        scroll = Math.clamp(scroll - (int) Math.round(amount * 22), 0, Math.max(0, contentHeight() - height));
        return true;
    }

    /**
     * Writes gains for velocity loops and a pole set for other loops, based on the pointer
     * position inside the plot.
     */
    private void movePole(double mx, double my) {
        double pointer = real(mx);
        // Distance from the plot's horizontal axis, scaled to the imaginary range.
        double magnitude = Math.abs((y - scroll + 374 - my) / 50 * range * 0.5);
        if (velocityLoop()) {
            first = second = pointer;
            imaginary = 0;
            tuning.get().set(loop, axis, ScmPidTuning.Gain.P, true, -pointer);
            tuning.get().set(loop, axis, ScmPidTuning.Gain.I, true, 0);
            tuning.get().set(loop, axis, ScmPidTuning.Gain.D, true, 0);
            return;
        }
        // A pointer within 3.5% of range from the centre line snaps to real poles; with range 5,
        // that is within 0.175.
        if (magnitude < range * 0.035) magnitude = 0;
        if (magnitude > 0) {
            first = second = pointer;
            // Both poles share the pointer's real part; the imaginary part is capped at the plot's
            // half-height and so that the pole's modulus stays at or below 1000.
            imaginary = Math.min(Math.sqrt(1_000_000 - pointer * pointer), Math.min(range * 0.5, magnitude));
        } else {
            imaginary = 0;
            // Keeps the pole that is not dragged in the same bounds that real() applies.
            first = Math.clamp(first, -990, -0.001);
            second = Math.clamp(second, -990, -0.001);
            if (dragging == 0) first = pointer; else second = pointer;
        }
        // Stores the pole set for the current loop and axis; once the drag ends, readPoles derives
        // the displayed poles from the resulting gains.
        tuning.get().poles(loop, axis, first, second, imaginary);
    }

    /**
     * The right edge is 0 and width - 2 px to the left is -range; with width 202 and range 5, a
     * point 101 px from the right edge maps to -2.525, with the magnitude clamped to
     * 0.001..min(990, range).
     */
    private double real(double mx) {
        return -Math.clamp((x + width - 1 - mx) / Math.max(1, width - 2) * range, 0.001, Math.min(990, range));
    }

    /**
     * Takes the roots of s² + d·s + p from the resolved P and D, falling back to 1 and 2 when no
     * telemetry exists, which gives a double pole at -1. Velocity loops use the single pole -p.
     * range is then set to 1.5 times the largest extent, at least 1.
     */
    private void readPoles() {
        var data = sample();
        double p = tuning.get().resolve(loop, axis, ScmPidTuning.Gain.P, data.isEmpty() ? 1 : data.getDouble("LiveP"));
        double d = tuning.get().resolve(loop, axis, ScmPidTuning.Gain.D, data.isEmpty() ? 2 : data.getDouble("LiveD"));
        if (velocityLoop()) {
            first = second = -p;
            imaginary = 0;
            range = Math.max(1, p * 1.5);
        } else {
            // For example, p = 2 and d = 2 give a discriminant of -4, imaginary = 1 and both real
            // parts -1, so range = max(1, 2 × 1.5) = 3.
            double discriminant = d * d - 4 * p;
            imaginary = discriminant < 0 ? Math.sqrt(-discriminant) / 2 : 0;
            first = -d / 2 + (discriminant > 0 ? Math.sqrt(discriminant) / 2 : 0);
            second = -d / 2 - (discriminant > 0 ? Math.sqrt(discriminant) / 2 : 0);
            range = Math.max(1, Math.max(Math.abs(first), Math.max(Math.abs(second), imaginary * 2)) * 1.5);
        }
    }

    /**
     * Maps the pole value onto the plot: 0 lands on the right edge and -range lands width - 2 px
     * to its left, while offset moves the mark 100 px per range above the centre line.
     */
    private void drawPole(GuiGraphics graphics, double pole, double offset, int top) {
        int px = x + width - 1 + (int)(pole / range * (width - 2));
        int py = top + 50 - (int)(offset / range * 100);
        graphics.drawString(font, "x", px - 2, py - 4, theme.accent, false);
    }

    private CompoundTag sample() { return telemetry.get().getCompound(ScmPidTuning.key(loop, axis)); }
    private boolean velocityLoop() {
        return loop == ScmPidTuning.Loop.LINEAR_VELOCITY || loop == ScmPidTuning.Loop.ANGULAR_VELOCITY;
    }

    /**
     * Mirrors render: 254 is 228 + 26, 426 adds the 30 + 142 px plot block, then come the 16 px
     * heading, three 13 px lines per loop and an 8 px margin.
     */
    private int contentHeight() {
        return 40 + (poles ? 426 : 254) + 16 + ScmPidTuning.Loop.values().length * 3 * 13 + 8;
    }

    private void text(GuiGraphics graphics, String value, int left, int top, int color) {
        // Cuts text to the panel width minus 4 px instead of wrapping it.
        graphics.drawString(font, font.plainSubstrByWidth(value, Math.max(1, width - 4)), left, top, color, false);
    }

    private void button(
            GuiGraphics graphics, int left, int top, int buttonWidth, String label,
            int mx, int my
    ) {
        button(graphics, left, top, buttonWidth, label, mx, my, false, false);
    }

    /**
     * The built-in button is 18 px tall and shows the hover colour while the mouse is over it.
     */
    private void button(
            GuiGraphics graphics, int left, int top, int buttonWidth, String label,
            int mx, int my, boolean selected, boolean pressable
    ) {
        if (buttonPainter != null) {
            buttonPainter.draw(graphics, left, top, buttonWidth, label, mx, my, selected, pressable);
            return;
        }
        graphics.fill(left, top, left + buttonWidth, top + 18, inside(mx, my, left, top, buttonWidth, 18) ? theme.hover : theme.panel);
        graphics.renderOutline(left, top, buttonWidth, 18, selected ? theme.accent : theme.border);
        if (pressable) {
            // Dropdown buttons draw their label with the dropdown arrow.
            GuiDropdownControl.drawContents(graphics, font, label, left, top, buttonWidth, 18, 1.0,
                    new GuiDropdownControl.Colors(theme.panel, theme.border, theme.text, theme.accent));
        } else {
            graphics.drawCenteredString(font, font.plainSubstrByWidth(label, Math.max(1, buttonWidth - 4)),
                    left + buttonWidth / 2,
                    top + 5, selected ? theme.accent : theme.text);
        }
    }

    private void panel(GuiGraphics graphics, int left, int top, int panelWidth, int panelHeight) {
        if (panelPainter != null) panelPainter.draw(graphics, left, top, panelWidth, panelHeight);
        else {
            graphics.fill(left, top, left + panelWidth, top + panelHeight, theme.panel);
            graphics.renderOutline(left, top, panelWidth, panelHeight, theme.border);
        }
    }

    /**
     * Half-open bounds, so adjacent boxes never both match one point.
     */
    private static boolean inside(
            double mx, double my, int left, int top, int boxWidth, int boxHeight
    ) {
        return mx >= left && mx < left + boxWidth && my >= top && my < top + boxHeight;
    }
    /**
     * ANGULAR_RECOVERY becomes "angular recovery".
     */
    private static String label(ScmPidTuning.Loop value) {
        return value.name().replace('_', ' ').toLowerCase(Locale.ROOT);
    }
    /**
     * Derived only from the enum ordinal: ordinals 0–2 get "Lin " and the rest get "Ang ", and the
     * remainder of ordinal / 3 chooses the suffix.
     */
    private static String shortLabel(ScmPidTuning.Loop value) {
        return (value.ordinal() < 3 ? "Lin " : "Ang ") + switch (value.ordinal() % 3) {
            case 0 -> "Pos";
            case 1 -> "PD";
            default -> "Vel";
        };
    }
    /**
     * Three significant digits; 0.0123456 prints as "0.0123" and 1234.5 as "1.23e+03".
     */
    private static String format(double value) { return String.format(Locale.ROOT, "%.3g", value); }
}
