/*
 * Draws the vanilla checkbox sprite and its label on one line, shrinking the label rather than
 * wrapping it when space runs short. Selection is not stored here: selected reads the supplier on
 * every call, and onPress passes the inverted value to the changed callback, so the owner must
 * update what the supplier reports. Narration gives the label with its on/off state, plus a usage
 * hint while the widget is active.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Checkbox that always renders on one line while keeping Minecraft's checkbox
 * sprite, hitbox, input and accessibility behavior.
 */
public final class CompactCheckbox extends AbstractButton {

    private final Font font;
    /**
     * Read on each render, press and narration; this widget never caches it.
     */
    private final BooleanSupplier selected;
    private final Consumer<Boolean> changed;

    public CompactCheckbox(
            int x,
            int y,
            int width,
            int height,
            Component label,
            Font font,
            BooleanSupplier selected,
            Consumer<Boolean> changed
    ) {
        super(x, y, width, height, label);
        this.font = font;
        this.selected = selected;
        this.changed = changed;
    }

    public boolean selected() {
        return this.selected.getAsBoolean();
    }

    @Override
    public void onPress() {
        // Nothing changes visibly until the owner's state, and so the supplier's value, is
        // updated.
        this.changed.accept(!selected());
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Nothing is drawn for a collapsed or fully transparent widget.
        if (this.width <= 0 || this.height <= 0 || this.alpha <= 0.0F) {
            return;
        }
        // The box is 10 pixels unless the widget is smaller in either dimension.
        int boxSize = Math.min(10, Math.min(this.width, this.height));
        // The gap is up to 4 pixels and shrinks to whatever width remains after the box.
        int gap = Math.min(4, Math.max(0, this.width - boxSize));
        int labelWidth = this.font.width(getMessage());
        // Scale is capped at 1 and fits the label to both the height and the remaining width: with
        // width 100, box 10, gap 4 and a 120-pixel label it is 86/120 ≈ 0.72. Math.max(1, ...)
        // avoids dividing by zero for an empty label.
        float scale = Math.min(1.0F, Math.min(
                (float) this.height / this.font.lineHeight,
                (float) (this.width - boxSize - gap) / Math.max(1, labelWidth)
        ));
        // Centers box, gap and scaled label together: width 100, a 60-pixel label and scale 1 give
        // an offset of (100-10-4-60)/2 = 13.
        int contentLeft = getX() + Math.round((this.width - boxSize - gap - labelWidth * scale) / 2.0F);
        // Picks one of four vanilla sprites from selection and hover/focus state.
        String sprite = "widget/checkbox"
                + (selected() ? "_selected" : "")
                + (isHoveredOrFocused() ? "_highlighted" : "");

        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        // Applies the widget's alpha to the sprite, and the reset afterwards keeps later drawing
        // unfaded.
        graphics.setColor(1.0F, 1.0F, 1.0F, this.alpha);
        graphics.blitSprite(
                ResourceLocation.withDefaultNamespace(sprite),
                contentLeft,
                getY() + (this.height - boxSize) / 2,
                boxSize,
                boxSize
        );
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);

        // Scale reaches zero or below when the box and gap use the whole width, so the label is
        // skipped.
        if (scale <= 0.0F) {
            return;
        }
        graphics.pose().pushPose();
        try {
            // Moves to the label origin and centers the scaled line height vertically.
            graphics.pose().translate(
                    contentLeft + boxSize + gap,
                    getY() + (this.height - this.font.lineHeight * scale) / 2.0F,
                    0.0F
            );
            graphics.pose().scale(scale, scale, 1.0F);
            // An inactive widget draws its label in a dimmer gray.
            graphics.drawString(
                    this.font,
                    getMessage(),
                    0,
                    0,
                    this.active ? 0xE0E0E0 : 0xA0A0A0,
                    false
            );
        } finally {
            // Popping in finally restores the pose even if drawing throws.
            graphics.pose().popPose();
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage().copy()
                .append(": ")
                .append(Component.translatable(selected() ? "options.on" : "options.off")));
        // The usage hint differs for focused and hovered states and is omitted when inactive.
        if (this.active) {
            output.add(NarratedElementType.USAGE, Component.translatable(isFocused()
                    ? "narration.checkbox.usage.focused"
                    : "narration.checkbox.usage.hovered"));
        }
    }
}
