// Stand-in for Veil: how a texture is filtered and wrapped, written from this project's calls; not the real API.
package foundry.veil.api.client.render.texture;

public record TextureFilter(boolean blur, boolean mipmap, int wrap) {
    /** No blur, no mipmaps, clamped to the edge. */
    public static final TextureFilter CLAMP = new TextureFilter(false, false, 0x812F);
}
