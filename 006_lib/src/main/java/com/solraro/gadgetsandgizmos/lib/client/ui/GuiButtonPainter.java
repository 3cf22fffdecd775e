/*
 * Callback type for custom button drawing that receives the hover state and the partial tick.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;

@FunctionalInterface
public interface GuiButtonPainter {

    void draw(GuiGraphics graphics, Button button, boolean hovered, float partialTick);

}
