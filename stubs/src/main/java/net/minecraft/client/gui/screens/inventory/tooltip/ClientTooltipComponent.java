// Stand-in for Minecraft client: one drawn part of a tooltip, written from this project's calls; not the real API.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public interface ClientTooltipComponent {
    int getHeight();

    int getWidth(Font font);

    default void renderImage(Font font, int x, int y, GuiGraphics graphics) {
    }
}
