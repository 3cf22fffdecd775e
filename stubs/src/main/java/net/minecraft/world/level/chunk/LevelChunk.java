// Stand-in for Minecraft: a loaded 16x16 column of a level, written from this project's calls; not the real API.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A view of the stand-in level's maps limited to this chunk. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public Level getLevel() {
        return level;
    }

    public BlockState getBlockState(BlockPos at) {
        return level.getBlockState(at);
    }

    /** The block entities standing in this chunk, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> found = new LinkedHashMap<>();
        for (BlockPos at : level.blocks().keySet()) {
            if (at.getX() >> 4 == pos.x && at.getZ() >> 4 == pos.z) {
                BlockEntity be = level.getBlockEntity(at);
                if (be != null) {
                    found.put(at, be);
                }
            }
        }
        return found;
    }
}
