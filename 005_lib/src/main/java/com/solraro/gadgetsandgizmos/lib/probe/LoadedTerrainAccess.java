/*
 * Reads blocks of a level without loading chunks: a position in a chunk that is not loaded reads
 * as null. beginTick binds the level and forgets the chunks looked up before, so one instance can
 * be reused tick after tick while each tick sees the chunks loaded at that time.
 */
package com.solraro.gadgetsandgizmos.lib.probe;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** Block reads limited to loaded chunks, with the chunks of a tick cached. */
public final class LoadedTerrainAccess {
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private Level level;

    /** Binds the level for this tick; chunks looked up earlier are looked up again. */
    public void beginTick(Level level) {
        this.level = level;
        chunks.clear();
    }

    /** The loaded chunk holding the block column, or null (also before beginTick). */
    public LevelChunk chunkAt(int blockX, int blockZ) {
        if (level == null) return null;
        int chunkX = blockX >> 4;
        int chunkZ = blockZ >> 4;
        long key = ChunkPos.asLong(chunkX, chunkZ);
        if (chunks.containsKey(key)) return chunks.get(key);
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
        chunks.put(key, chunk);
        return chunk;
    }

    /** The block state, or null when its chunk is not loaded or the position is outside the build height. */
    public BlockState blockState(BlockPos pos) {
        if (level == null || level.isOutsideBuildHeight(pos)) return null;
        LevelChunk chunk = chunkAt(pos.getX(), pos.getZ());
        return chunk == null ? null : chunk.getBlockState(pos);
    }
}
