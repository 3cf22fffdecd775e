// Stand-in for Minecraft client: the glyph providers of one font id, written from this project's calls; not the real API.
package net.minecraft.client.gui.font;

public class FontSet implements AutoCloseable {
    private final net.minecraft.resources.ResourceLocation name;

    public FontSet(net.minecraft.resources.ResourceLocation name) {
        this.name = name;
    }

    public net.minecraft.resources.ResourceLocation name() {
        return name;
    }

    @Override
    public void close() {
    }
    /** The metrics of a code point's glyph (the stand-in's glyphs are 6 wide, one more when bold). */
    public com.mojang.blaze3d.font.GlyphInfo getGlyphInfo(int codePoint, boolean filterFishyGlyphs) {
        return () -> 6.0F;
    }
}
