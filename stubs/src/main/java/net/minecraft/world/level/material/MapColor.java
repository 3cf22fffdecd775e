// Stand-in for Minecraft: the colour a block shows on maps, written from this project's calls; not the real API.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor();
    public static final MapColor WATER = new MapColor(0x4040FF);
    public static final MapColor COLOR_GREEN = new MapColor(0x667F33);
    public static final MapColor GRASS = new MapColor(0x7FB238);

    /** The base colour, 0xRRGGBB. */
    public final int col;

    private MapColor() {
        this(0);
    }

    private MapColor(int col) {
        this.col = col;
    }

    /** The shades a map draws a colour in (multipliers 180, 220, 255, 135 of 255). */
    public enum Brightness {
        LOW(180), NORMAL(220), HIGH(255), LOWEST(135);

        public final int modifier;

        Brightness(int modifier) {
            this.modifier = modifier;
        }
    }

    /** The shaded colour as ABGR with full alpha (how map pixels are stored); NONE gives 0. */
    public int calculateRGBColor(Brightness brightness) {
        if (this == NONE) return 0;
        int r = (col >> 16 & 255) * brightness.modifier / 255;
        int g = (col >> 8 & 255) * brightness.modifier / 255;
        int b = (col & 255) * brightness.modifier / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }
}
