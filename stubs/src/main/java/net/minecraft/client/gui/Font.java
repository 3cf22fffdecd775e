// Stand-in for Minecraft client: the text renderer (the stand-in measures 6 px per char), written from this project's calls; not the real API.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.length() * 6;
    }
}
