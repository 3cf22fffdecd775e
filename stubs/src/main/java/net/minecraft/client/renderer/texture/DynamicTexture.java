// Stand-in for Minecraft client: a texture drawn from an in-memory image, written from this project's calls; not the real API.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this(new NativeImage(width, height, useCalloc));
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
    }
}
