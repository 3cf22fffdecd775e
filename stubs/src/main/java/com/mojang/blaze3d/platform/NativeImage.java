// Stand-in for Mojang Blaze3D: an RGBA image in memory (pixels kept in an int array; uploads nothing), written from this project's calls; not the real API.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Reads a PNG (decoded with ImageIO; pixels stored as ABGR like the game). */
    public static NativeImage read(InputStream stream) throws IOException {
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(stream);
        if (image == null) {
            throw new IOException("Not a readable image");
        }
        NativeImage out = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < out.height; y++) {
            for (int x = 0; x < out.width; x++) {
                int argb = image.getRGB(x, y);
                out.setPixelRGBA(x, y, argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF);
            }
        }
        return out;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int color) {
        pixels[y * width + x] = color;
    }

    public void upload(int level, int xOffset, int yOffset, boolean mipmap) {
    }

    public void upload(int level, int xOffset, int yOffset, int unpackSkipPixels, int unpackSkipRows, int width, int height,
            boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
    }

    @Override
    public void close() {
    }
    /** Reads the bound texture's pixels into the image (plain: no GPU, so the pixels stay). */
    public void downloadTexture(int level, boolean opaque) {
    }
    /** Mirrors the image top to bottom. */
    public void flipY() {
        for (int y = 0; y < getHeight() / 2; y++) {
            for (int x = 0; x < getWidth(); x++) {
                int top = getPixelRGBA(x, y);
                setPixelRGBA(x, y, getPixelRGBA(x, getHeight() - 1 - y));
                setPixelRGBA(x, getHeight() - 1 - y, top);
            }
        }
    }
}
