// Stand-in for EMI: something EMI can draw, written from this project's calls; not the real API.
package dev.emi.emi.api.render;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface EmiRenderable {
    void render(GuiGraphics draw, int x, int y, float delta);
}
