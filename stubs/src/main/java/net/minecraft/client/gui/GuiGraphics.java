// Stand-in for Minecraft client: 2D drawing for screens (the stand-in draws nothing), written from this project's calls; not the real API.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public GuiGraphics() {
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }
}
