// Stand-in for Mojang Blaze3D: an offscreen framebuffer drawn into a texture, written from this project's calls; not the real API.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(useDepth);
        resize(width, height, clearError);
    }
}
