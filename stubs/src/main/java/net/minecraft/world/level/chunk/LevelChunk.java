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
public class LevelChunk implements ChunkAccess {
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

    /** Hands each block of this chunk whose state passes the test to the consumer. */
    public void findBlocks(java.util.function.Predicate<BlockState> test, java.util.function.BiConsumer<BlockPos, BlockState> found) {
        for (Map.Entry<BlockPos, BlockState> entry : new java.util.ArrayList<>(level.blocks().entrySet())) {
            BlockPos at = entry.getKey();
            if (at.getX() >> 4 == pos.x && at.getZ() >> 4 == pos.z && test.test(entry.getValue())) {
                found.accept(at, entry.getValue());
            }
        }
    }


    /** The chunk's sections from the bottom of the level to its top. */
    public LevelChunkSection[] getSections() {
        int min = level.getMinBuildHeight() >> 4, max = (level.getMaxBuildHeight() - 1) >> 4;
        LevelChunkSection[] sections = new LevelChunkSection[max - min + 1];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(level, pos.x, min + i, pos.z);
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return getSections()[index];
    }

    /** The section Y (block Y / 16) of the section at this index. */
    public int getSectionYFromSectionIndex(int index) {
        return (level.getMinBuildHeight() >> 4) + index;
    }

    public BlockEntity getBlockEntity(BlockPos at) {
        return level.getBlockEntity(at);
    }


    /** One above the highest non-air block of the column at chunk-local (x, z), or the level's bottom. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        int top = level.getMinBuildHeight();
        int worldX = (pos.x << 4) + (x & 15), worldZ = (pos.z << 4) + (z & 15);
        for (Map.Entry<BlockPos, BlockState> entry : level.blocks().entrySet()) {
            BlockPos at = entry.getKey();
            if (at.getX() == worldX && at.getZ() == worldZ && !entry.getValue().isAir()) top = Math.max(top, at.getY() + 1);
        }
        return top;
    }

    /** How many sections the chunk has (the level's height in sections). */
    public int getSectionsCount() {
        return ((level.getMaxBuildHeight() - 1) >> 4) - (level.getMinBuildHeight() >> 4) + 1;
    }
}
