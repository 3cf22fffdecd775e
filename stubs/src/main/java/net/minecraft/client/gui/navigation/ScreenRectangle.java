// Stand-in for Minecraft client: a rectangle on the screen, written from this project's calls; not the real API.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
    private static final ScreenRectangle EMPTY = new ScreenRectangle(0, 0, 0, 0);

    public static ScreenRectangle empty() {
        return EMPTY;
    }

    public int right() {
        return left + width;
    }

    public int bottom() {
        return top + height;
    }

    /** The overlap of both rectangles, or null when they don't overlap. */
    public ScreenRectangle intersection(ScreenRectangle other) {
        int minX = Math.max(left, other.left);
        int minY = Math.max(top, other.top);
        int maxX = Math.min(right(), other.right());
        int maxY = Math.min(bottom(), other.bottom());
        return minX < maxX && minY < maxY ? new ScreenRectangle(minX, minY, maxX - minX, maxY - minY) : null;
    }
}
