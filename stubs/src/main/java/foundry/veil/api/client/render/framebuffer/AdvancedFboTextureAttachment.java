// Stand-in for Veil: a texture attached to a framebuffer (plain: no GL texture is made), written from this project's calls; not the real API.
package foundry.veil.api.client.render.framebuffer;

import foundry.veil.api.client.render.texture.TextureFilter;

public class AdvancedFboTextureAttachment {
    private final int attachmentType;
    private final int format;
    private final int internalFormat;
    private final int width;
    private final int height;
    private final int mipmapLevels;
    private final TextureFilter filter;
    private final String name;

    public AdvancedFboTextureAttachment(int attachmentType, int format, int internalFormat, int width, int height, int mipmapLevels,
            TextureFilter filter, String name) {
        this.attachmentType = attachmentType;
        this.format = format;
        this.internalFormat = internalFormat;
        this.width = width;
        this.height = height;
        this.mipmapLevels = mipmapLevels;
        this.filter = filter;
        this.name = name;
    }

    /** The GL texture id (0: the stand-in makes none). */
    public int getId() {
        return 0;
    }

    public void create() {
    }

    public void free() {
    }
}
