// Stand-in for Minecraft: the type of a dimension (its sky, light and height rules; the stand-in keeps the height range), written from this project's calls; not the real API.
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height) {
    public static final DimensionType OVERWORLD = new DimensionType(-64, 384);

    /** Whether the dimension has a natural day cycle (the stand-in's types all do). */
    public boolean natural() {
        return true;
    }

    /** Where a dimension's saved data lives under the world folder. */
    public static java.nio.file.Path getStorageFolder(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, java.nio.file.Path root) {
        if (dimension.equals(net.minecraft.world.level.Level.OVERWORLD)) return root;
        if (dimension.equals(net.minecraft.world.level.Level.END)) return root.resolve("DIM1");
        if (dimension.equals(net.minecraft.world.level.Level.NETHER)) return root.resolve("DIM-1");
        return root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }
}
