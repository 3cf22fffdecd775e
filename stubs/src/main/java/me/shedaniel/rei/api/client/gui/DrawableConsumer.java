// Stand-in for REI: a draw callback, written from this project's calls; not the real API.
package me.shedaniel.rei.api.client.gui;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface DrawableConsumer {
    void render(GuiGraphics graphics, int mouseX, int mouseY, float delta);
}
