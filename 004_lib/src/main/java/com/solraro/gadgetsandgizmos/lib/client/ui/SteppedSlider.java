/*
 * Slider whose reported value is always min + k * step, clamped to [min, max], except after
 * synchronize. The inherited 0 to 1 value is kept in step with selected, and applyValue calls the
 * changed callback only when the snapped value really differs. With a PaintedSliderStyle, the
 * slider draws itself and maps clicks through the style; without one, it keeps the vanilla drawing
 * and input.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

/** Slider over a finite rounded list of numeric values. */
public final class SteppedSlider extends AbstractSliderButton {
    private final double min;
    private final double max;
    private final double step;
    private final java.util.function.DoubleFunction<Component> label;
    private final java.util.function.DoubleConsumer changed;
    private final PaintedSliderStyle style;
    /**
     * The snapped value reported to callers; the inherited value field holds its position as a 0
     * to 1 fraction.
     */
    private double selected;

    public SteppedSlider(
            int x,
            int y,
            int width,
            int height,
            double min,
            double max,
            double step,
            double initial,
            java.util.function.DoubleFunction<Component> label,
            java.util.function.DoubleConsumer changed) {
        this(x, y, width, height, min, max, step, initial, label, changed, null);
    }

    public SteppedSlider(
            int x,
            int y,
            int width,
            int height,
            double min,
            double max,
            double step,
            double initial,
            java.util.function.DoubleFunction<Component> label,
            java.util.function.DoubleConsumer changed,
            PaintedSliderStyle style) {
        super(x, y, width, height, Component.empty(), 0);
        // Rejects non-finite bounds, an empty or reversed range and non-positive steps, which
        // would break the fraction and rounding maths.
        if (!Double.isFinite(min) || !Double.isFinite(max) || !Double.isFinite(step) || max <= min || step <= 0) {
            throw new IllegalArgumentException("Invalid slider range");
        }
        this.min = min;
        this.max = max;
        this.step = step;
        this.label = label;
        this.changed = changed;
        this.style = style;
        // A non-finite initial value falls back to min; value is set directly rather than through
        // applyValue, so construction never calls changed.
        selected = quantize(Double.isFinite(initial) ? initial : min);
        this.value = (selected - min) / (max - min);
        updateMessage();
    }

    public double selected() {
        return selected;
    }

    public double fraction() {
        return (selected - min) / (max - min);
    }

    /** Sets the value from outside, clamped to the range but not snapped to a step. */
    public void synchronize(double target) {
        if (!Double.isFinite(target)) {
            return;
        }
        selected = Math.clamp(target, min, max);
        // The callback is not called here, and a later applyValue compares its snapped result
        // against this possibly unsnapped value.
        value = fraction();
        updateMessage();
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (style == null) {
            super.renderWidget(graphics, mouseX, mouseY, partialTick);
        } else {
            style.draw(graphics, getX(), getY(), width, height, fraction(), isHoveredOrFocused());
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        if (style == null) {
            super.onClick(mouseX, mouseY);
        } else {
            selectAt(mouseX);
        }
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        if (style == null) {
            super.onDrag(mouseX, mouseY, dragX, dragY);
        } else {
            selectAt(mouseX);
        }
    }

    private void selectAt(double mouseX) {
        // The style converts the mouse x into a fraction, and applyValue snaps it and reports any
        // change.
        value = style.fractionAt(mouseX, getX(), width);
        applyValue();
        updateMessage();
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (active && (key == InputConstants.KEY_LEFT || key == InputConstants.KEY_RIGHT)) {
            // Steps from the current selected value rather than the raw fraction: with min 0 and
            // step 0.25, Right from 0.5 gives 0.75.
            double next = quantize(selected + (key == InputConstants.KEY_LEFT ? -step : step));
            value = (next - min) / (max - min);
            applyValue();
            updateMessage();
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    private double quantize(double raw) {
        // Rounds to the nearest step and then clamps: with min 0, max 1 and step 0.4, raw 0.9
        // gives 0.8, while raw 1.0 gives 1.2, clamped to 1.0.
        return Math.clamp(min + Math.round((raw - min) / step) * step, min, max);
    }

    @Override
    protected void updateMessage() {
        // Without a label function, the message stays empty.
        if (label != null) {
            setMessage(label.apply(selected));
        }
    }

    @Override
    protected void applyValue() {
        // Turns the 0 to 1 value back into the range and snaps it; dragging within one step leaves
        // selected unchanged and calls nothing.
        double next = quantize(min + value * (max - min));
        if (next == selected) {
            return;
        }
        selected = next;
        changed.accept(next);
    }
}
