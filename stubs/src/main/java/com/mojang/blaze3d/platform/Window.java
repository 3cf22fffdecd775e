// Stand-in for Mojang Blaze3D: the game window (the stand-in: 854x480 at GUI scale 2, no native handle), written from this project's calls; not the real API.
package com.mojang.blaze3d.platform;

public class Window {
    private int width = 854;
    private int height = 480;
    private double guiScale = 2.0;

    public long getWindow() {
        return 0L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double scale) {
        guiScale = scale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }

    /** The largest scale (up to the preferred one, 0 meaning no limit) that keeps at least 320x240 scaled pixels; even when unicode is forced. */
    public int calculateScale(int preferred, boolean forceUnicode) {
        int scale = 1;
        while (scale != preferred && scale < width && scale < height && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        if (forceUnicode && scale % 2 != 0) {
            scale++;
        }
        return scale;
    }
}
