// Stand-in for Minecraft client: the pixels of one atlas sprite (its frames), written from this project's calls; not the real API.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;
    private final int width;
    private final int height;
    private final int[][] frames;

    /** frames[i] holds width * height ABGR pixels, row by row (as NativeImage keeps them). */
    public SpriteContents(ResourceLocation name, int width, int height, int[][] frames) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.frames = frames;
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** The indices of the distinct frames (0 for an unanimated sprite). */
    public java.util.stream.IntStream getUniqueFrames() {
        return java.util.stream.IntStream.range(0, Math.max(1, frames.length));
    }

    int pixel(int frame, int x, int y) {
        if (frames.length == 0) return 0;
        return frames[frame][y * width + x];
    }
}
