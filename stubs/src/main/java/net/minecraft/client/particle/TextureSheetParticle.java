// Stand-in for Minecraft client: a particle drawn with one sprite of the particle sheet (no drawing here), written from this project's calls; not the real API.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class TextureSheetParticle extends SingleQuadParticle {
    protected TextureAtlasSprite sprite;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    /** Takes a random sprite of the set. */
    public void pickSprite(SpriteSet sprites) {
        setSprite(sprites.get(random));
    }
}
