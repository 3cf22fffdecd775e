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

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
