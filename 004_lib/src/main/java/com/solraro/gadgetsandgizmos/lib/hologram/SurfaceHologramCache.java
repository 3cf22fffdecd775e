/*
 * Caches sampled hologram chunks per server level and limits how many new samples each game tick
 * may take. get() returns a cached chunk while it is younger than refreshTicks. Otherwise it
 * samples again through SurfaceHologramSampler if the tick's budget allows, and returns empty if
 * not. Each level's entries form a least-recently-used map trimmed to capacity.
 */
package com.solraro.gadgetsandgizmos.lib.hologram;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class SurfaceHologramCache {

    /**
     * Weak keys let a level's cache be collected once nothing else holds the level.
     */
    private final Map<ServerLevel, Cache> levels = new WeakHashMap<>();
    private final int capacity;
    private final int refreshTicks;
    private final int chunksPerTick;

    public SurfaceHologramCache(int capacity, int refreshTicks, int chunksPerTick) {
        if (capacity < 1 || refreshTicks < 1 || chunksPerTick < 1) {
            throw new IllegalArgumentException("Invalid cache budget");
        }
        this.capacity = capacity;
        this.refreshTicks = refreshTicks;
        this.chunksPerTick = chunksPerTick;
    }

    public Optional<HologramChunk> get(ServerLevel level, ChunkPos pos, boolean masked) {
        return get(level, pos, masked, HologramSlice.SURFACE);
    }

    public Optional<HologramChunk> get(ServerLevel level, ChunkPos pos, boolean masked, HologramSlice slice) {
        Cache cache = levels.computeIfAbsent(level, ignored -> new Cache());
        long now = level.getGameTime();
        // The first call in a new game tick resets the sampling budget. tick starts at
        // Long.MIN_VALUE, so the very first call resets it too.
        if (cache.tick != now) {
            cache.tick = now;
            cache.remaining = chunksPerTick;
        }
        Key key = new Key(pos.toLong(), masked, slice);
        Entry entry = cache.entries.get(key);
        // A stale entry is not returned once the budget is spent. With chunksPerTick 2, a third
        // miss in one tick yields empty, and the caller must ask again later.
        if (entry != null && now - entry.tick < refreshTicks) return Optional.of(entry.chunk);
        if (cache.remaining <= 0) return Optional.empty();

        cache.remaining--;
        HologramChunk chunk = SurfaceHologramSampler.sample(level, pos, masked, slice);
        cache.entries.put(key, new Entry(now, chunk));
        // Access order makes the iterator's first key the least recently read or written one, so
        // that key is evicted first.
        while (cache.entries.size() > capacity) {
            var oldest = cache.entries.keySet().iterator().next();
            cache.entries.remove(oldest);
        }
        return Optional.of(chunk);
    }

    public void clear() {
        levels.clear();
    }

    private static final class Cache {
        /**
         * The true third argument selects access order, which the eviction in get depends on.
         */
        private final Map<Key, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);
        private long tick = Long.MIN_VALUE;
        private int remaining;
    }

    /**
     * Record equality covers position, mask flag and slice, so each combination of slice and mask
     * is cached separately for the same chunk.
     */
    private record Key(long pos, boolean masked, HologramSlice slice) {}

    private record Entry(long tick, HologramChunk chunk) {}
}
