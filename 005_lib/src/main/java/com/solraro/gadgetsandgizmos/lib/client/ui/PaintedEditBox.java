/*
 * Text field that lets a supplied Painter draw a frame beneath EditBox's normal rendering. The
 * painter gets the widget bounds plus separate focused and hovered flags, and it runs only for
 * visible, bordered boxes.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Reusable text entry delegate that keeps Minecraft's caret/selection behaviour while
 * allowing an opaque panel to provide its own frame and focus ring.
 */
public final class PaintedEditBox extends EditBox {
    private final Painter painter;

    public PaintedEditBox(
            Font font,
            int x,
            int y,
            int width,
            int height,
            Component message,
            Painter painter
    ) {
        super(font, x, y, width, height, message);
        this.painter = Objects.requireNonNull(painter);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Invisible or borderless boxes skip the painter, and super is still called either way.
        if (this.isVisible() && this.isBordered()) {
            painter.draw(graphics, getX(), getY(), getWidth(), getHeight(), isFocused(), isHovered());
        }
        // Runs after the painter so the text, caret and selection are drawn on top of the custom
        // frame.
        super.renderWidget(graphics, mouseX, mouseY, partialTick);
    }

    @FunctionalInterface
    public interface Painter {
        /**
         * Receives the widget's current bounds on every frame, so moved or resized boxes need no
         * extra work.
         */
        void draw(GuiGraphics graphics, int x, int y, int width, int height, boolean focused, boolean hovered);
    }
}
