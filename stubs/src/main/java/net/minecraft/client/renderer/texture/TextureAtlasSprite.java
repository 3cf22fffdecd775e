// Stand-in for Minecraft client: a sprite placed in a texture atlas (its UV rectangle and contents), written from this project's calls; not the real API.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, float u0, float u1, float v0, float v1) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    /** A blank 16x16 sprite covering the whole atlas, the stand-in's answer for every lookup. */
    public static TextureAtlasSprite blank(ResourceLocation atlas, ResourceLocation name) {
        return new TextureAtlasSprite(atlas, new SpriteContents(name, 16, 16, new int[][] {new int[256]}), 0F, 1F, 0F, 1F);
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public SpriteContents contents() {
        return contents;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    /** The atlas U of a position 0..16 across the sprite. */
    public float getU(float offset) {
        return u0 + (u1 - u0) * offset / 16F;
    }

    public float getV(float offset) {
        return v0 + (v1 - v0) * offset / 16F;
    }

    /** ABGR pixel of a frame. */
    public int getPixelRGBA(int frame, int x, int y) {
        return contents.pixel(frame, x, y);
    }
}
