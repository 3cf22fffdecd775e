/*
 * Button whose whole look comes from a supplied painter, while click handling and default
 * narration stay with Button.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A Button subclass that fully delegates rendering to a GuiButtonPainter. */
public final class PaintedButton extends Button {
    private final GuiButtonPainter painter;

    public PaintedButton(int x, int y, int width, int height, Component message,
                         OnPress onPress, GuiButtonPainter painter) {
        super(x, y, width, height, message, onPress, Button.DEFAULT_NARRATION);
        this.painter = Objects.requireNonNull(painter);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Passes hover-or-focus as one flag, so a keyboard-focused button paints the same as a
        // hovered one; none of Button's own drawing runs.
        painter.draw(graphics, this, isHoveredOrFocused(), partialTick);
    }
}
