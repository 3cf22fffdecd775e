// Stand-in for Minecraft client: one baked face of a model (packed vertex data), written from this project's calls; not the real API.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

/**
 * Stores one baked face's vertex data, tint, facing, sprite and shading flags as given.
 */
public class BakedQuad {
    protected final int[] vertices;
    protected final int tintIndex;
    protected final Direction direction;
    private final boolean shade;

    protected final net.minecraft.client.renderer.texture.TextureAtlasSprite sprite;
    private final boolean hasAmbientOcclusion;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, boolean shade) {
        this(vertices, tintIndex, direction, null, shade, true);
    }

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
            boolean shade) {
        this(vertices, tintIndex, direction, sprite, shade, true);
    }

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
            boolean shade, boolean hasAmbientOcclusion) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
        this.shade = shade;
        this.hasAmbientOcclusion = hasAmbientOcclusion;
    }

    /** The sprite the quad is textured with (a blank one when it was made without). */
    public net.minecraft.client.renderer.texture.TextureAtlasSprite getSprite() {
        // A quad made without a sprite gives a blank sprite in this stub, where Minecraft returns
        // the sprite it stores.
        return sprite != null ? sprite : net.minecraft.client.renderer.texture.TextureAtlasSprite.blank(
            net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS, net.minecraft.resources.ResourceLocation.withDefaultNamespace("missingno"));
    }

    public boolean hasAmbientOcclusion() {
        return hasAmbientOcclusion;
    }

    public int[] getVertices() {
        return vertices;
    }

    public boolean isTinted() {
        return tintIndex != -1;
    }

    public int getTintIndex() {
        return tintIndex;
    }

    public Direction getDirection() {
        return direction;
    }

    public boolean isShade() {
        return shade;
    }
}
