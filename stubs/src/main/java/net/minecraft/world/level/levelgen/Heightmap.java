// Stand-in for Minecraft: per-column height maps of a chunk, written from this project's calls; not the real API.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE,
        WORLD_SURFACE_WG,
        OCEAN_FLOOR,
        OCEAN_FLOOR_WG,
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES
    }
}
