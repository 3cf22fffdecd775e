// Stand-in for Minecraft: a level's chunk provider, written from this project's calls; not the real API.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.lighting.LevelLightEngine;

public class ChunkSource {
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final net.minecraft.world.level.Level level;

    public ChunkSource() {
        this(null);
    }

    public ChunkSource(net.minecraft.world.level.Level level) {
        this.level = level;
    }

    private final java.util.Map<Long, LevelChunk> chunks = new java.util.concurrent.ConcurrentHashMap<>();

    /** The chunk if it is loaded, without loading it; every chunk of a stand-in level is loaded (one object per position). */
    public LevelChunk getChunkNow(int x, int z) {
        return level == null ? null : chunks.computeIfAbsent(net.minecraft.world.level.ChunkPos.asLong(x, z),
                key -> new LevelChunk(level, new net.minecraft.world.level.ChunkPos(x, z)));
    }

    /** The chunk at x, z; the stand-in's chunks are all loaded, so load makes no difference. */
    public LevelChunk getChunk(int x, int z, boolean load) {
        return getChunkNow(x, z);
    }

    /** The chunk at x, z up to the status; the stand-in's chunks are all loaded and full. */
    public ChunkAccess getChunk(int x, int z, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load) {
        return getChunkNow(x, z);
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }
    /** Whether the chunk is loaded. */
    public boolean hasChunk(int x, int z) {
        return getChunkNow(x, z) != null;
    }
}
