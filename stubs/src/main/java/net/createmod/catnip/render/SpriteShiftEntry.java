// Stand-in for Catnip: a swap from one atlas sprite to another, with UV mapping between them, written from this project's calls; not the real API.
package net.createmod.catnip.render;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class SpriteShiftEntry {
    protected TextureAtlasSprite original;
    protected TextureAtlasSprite target;

    public SpriteShiftEntry() {
    }

    public SpriteShiftEntry(TextureAtlasSprite original, TextureAtlasSprite target) {
        this.original = original;
        this.target = target;
    }

    public void set(TextureAtlasSprite original, TextureAtlasSprite target) {
        this.original = original;
        this.target = target;
    }

    public TextureAtlasSprite getOriginal() {
        return original;
    }

    public TextureAtlasSprite getTarget() {
        return target;
    }

    /** The position 0..16 across the sprite of an atlas U inside it. */
    public static float getUnInterpolatedU(TextureAtlasSprite sprite, float u) {
        float width = sprite.getU1() - sprite.getU0();
        return width == 0.0F ? 0.0F : (u - sprite.getU0()) / width * 16.0F;
    }

    /** The position 0..16 down the sprite of an atlas V inside it. */
    public static float getUnInterpolatedV(TextureAtlasSprite sprite, float v) {
        float height = sprite.getV1() - sprite.getV0();
        return height == 0.0F ? 0.0F : (v - sprite.getV0()) / height * 16.0F;
    }

    /** The target's U for an atlas U of the original (same place across the sprite). */
    public float getTargetU(float localU) {
        return target.getU(getUnInterpolatedU(original, localU));
    }

    public float getTargetV(float localV) {
        return target.getV(getUnInterpolatedV(original, localV));
    }
}
