// Stand-in for Minecraft: the colour a block shows on maps, written from this project's calls; not the real API.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor();
    public static final MapColor WATER = new MapColor();
    public static final MapColor COLOR_GREEN = new MapColor();

    private MapColor() {
    }
}
