// Stand-in for Minecraft: a 16x16x16 section of a chunk (a view of the stand-in level's block map), written from this project's calls; not the real API.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Level level;
    private final int minX;
    private final int minY;
    private final int minZ;

    /** The section of the chunk at (chunkX, chunkZ) whose lowest block row is at sectionY * 16. */
    public LevelChunkSection(Level level, int chunkX, int sectionY, int chunkZ) {
        this.level = level;
        this.minX = chunkX << 4;
        this.minY = sectionY << 4;
        this.minZ = chunkZ << 4;
    }

    /** The state at section-relative coordinates 0..15. */
    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos(minX + x, minY + y, minZ + z));
    }

    public boolean hasOnlyAir() {
        return !maybeHas(state -> !state.isAir());
    }

    /** Whether some block of the section passes the test. */
    public boolean maybeHas(Predicate<BlockState> test) {
        for (java.util.Map.Entry<BlockPos, BlockState> entry : level.blocks().entrySet()) {
            BlockPos at = entry.getKey();
            if (at.getX() >> 4 == minX >> 4 && at.getY() >> 4 == minY >> 4 && at.getZ() >> 4 == minZ >> 4 && test.test(entry.getValue())) return true;
        }
        return false;
    }
}
