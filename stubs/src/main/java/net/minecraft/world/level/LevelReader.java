// Stand-in for Minecraft: read access to a level, written from this project's calls; not the real API.
package net.minecraft.world.level;

public interface LevelReader extends BlockAndTintGetter {
    boolean isClientSide();

    /** Whether the chunk holding the position is loaded (the stand-in's chunks all are). */
    default boolean hasChunkAt(net.minecraft.core.BlockPos pos) {
        return true;
    }
}
