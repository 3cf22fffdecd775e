// Stand-in for Minecraft: the type of a dimension (its sky, light and height rules; the stand-in keeps the height range), written from this project's calls; not the real API.
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height) {
    public static final DimensionType OVERWORLD = new DimensionType(-64, 384);
}
