/*
 * Builds snapshots of a chunk region around a point: one surface sample per terrain column, the
 * physics bodies whose hulls overlap the region, and optionally the living entities inside it. A
 * per-level Cache keeps one Entry per loaded chunk. Each Entry listens for block section changes
 * and marks columns dirty, so only dirty columns are rescanned, within a per-tick column allowance
 * and a work budget slice. Finished surveys are memoized per tick by region and mode until a new
 * tick, a body revision change or a chunk invalidation clears them. withTerrainHeights reuses the
 * same chunk entries to answer maximum surface height queries, and every entry point must run on
 * the server thread.
 */
package com.solraro.gadgetsandgizmos.lib.hologram;

import com.solraro.gadgetsandgizmos.lib.navigation.TickWorkBudget;
import com.solraro.gadgetsandgizmos.lib.physics.BlockSectionChanges;
import com.solraro.gadgetsandgizmos.lib.physics.SableAssemblyHullApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableAssemblyTopologyInvalidation;
import com.solraro.gadgetsandgizmos.lib.physics.SableBodyMotion;
import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;
import com.solraro.gadgetsandgizmos.lib.util.LongKeySnapshot;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Per-level cached surveys of terrain columns, physics bodies and living entities.
 */
public final class WorldSurveyApi {
    /**
     * Weak keys let a level's cache be collected once the level is no longer referenced, even if
     * forget is never called.
     */
    private static final Map<ServerLevel, Cache> LEVELS = new WeakHashMap<>();

    /**
     * A memoized survey is reused only for the same region and the same flags, because both flags
     * change what the survey contains.
     */
    private record FrameKey(HologramRegion region, boolean living, boolean heightsOnly) {
    }

    /**
     * Terrain state ignores the living flag, since entity scanning never touches columns, but it
     * keeps heightsOnly because those columns hold different surfaces.
     */
    private record TerrainKey(HologramRegion region, boolean heightsOnly) {
    }

    private WorldSurveyApi() {
    }

    /**
     * Captures a region without rescanning unchanged terrain columns.
     */
    public static WorldSurvey capture(ServerLevel level, Vec3 center, int chunkWidth) {
        // The default capture includes living entities and full block materials.
        return capture(level, center, chunkWidth, true, false);
    }

    /**
     * Captures a navigation region without scanning living entities.
     */
    public static WorldSurvey captureNavigation(ServerLevel level, Vec3 center, int chunkWidth) {
        return capture(level, center, chunkWidth, false, false);
    }

    /**
     * Captures surface heights only, with living entities omitted.
     */
    public static WorldSurvey captureTerrain(ServerLevel level, Vec3 center, int chunkWidth) {
        return capture(level, center, chunkWidth, false, true);
    }

    /**
     * Reads terrain heights through the shared loaded-chunk model and terrain scan budget.
     */
    public static <T> T withTerrainHeights(
            ServerLevel level, Function<ToDoubleFunction<AABB>, T> read) {
        requireServerThread(level);
        Cache cache = LEVELS.computeIfAbsent(level, ignored -> new Cache());
        long tick = level.getGameTime();
        // Height queries draw on terrainWork, a budget separate from the one captures use.
        try (TickWorkBudget.Slice work = cache.terrainWork.claim(tick)) {
            HeightQuery query = new HeightQuery(level, cache, tick, work);
            try {
                return read.apply(query);
            } finally {
                // Marking the reader closed makes any reference kept past read fail, instead of
                // using a work slice that has already been released.
                query.closed = true;
                // Trimming comes after the read because height queries may add chunk entries to
                // the cache.
                cache.trim();
            }
        }
    }

    private static final class HeightQuery implements ToDoubleFunction<AABB> {
        private final ServerLevel level;
        private final Cache cache;
        private final long tick;
        private final TickWorkBudget.Slice work;
        private final int minHeight;
        private long lastChunk;
        private Entry lastEntry;
        private boolean closed;

        private HeightQuery(ServerLevel level, Cache cache, long tick, TickWorkBudget.Slice work) {
            this.level = level;
            this.cache = cache;
            this.tick = tick;
            this.work = work;
            minHeight = level.getMinBuildHeight();
        }

        @Override
        public double applyAsDouble(AABB bounds) {
            if (closed) {
                throw new IllegalStateException("Terrain height reader has closed");
            }
            // Both corners are floored, so a box from x 3.2 to 18.7 covers blocks 3 to 18, which
            // spans chunks 0 and 1.
            int minX = Mth.floor(bounds.minX);
            int maxX = Mth.floor(bounds.maxX);
            int minZ = Mth.floor(bounds.minZ);
            int maxZ = Mth.floor(bounds.maxZ);
            // Boxes spanning 496 blocks or more on either axis are not sampled.
            if ((long) maxX - minX >= 496L || (long) maxZ - minZ >= 496L) {
                return Double.NaN;
            }

            // The result is the highest surface across every chunk the box touches, and an
            // unavailable chunk or an exhausted budget yields NaN rather than a partial maximum.
            double maximum = Double.NEGATIVE_INFINITY;
            for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
                for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                    long key = ChunkPos.asLong(chunkX, chunkZ);
                    // Repeated queries in the same chunk skip the map lookup, and entry is allowed
                    // to load the chunk here even after capture's column allowance is spent.
                    Entry entry = lastEntry != null && lastChunk == key ? lastEntry : cache.entry(level, key, tick, work, true);
                    LevelChunk chunk = entry == null ? null : entry.source.get();
                    if (chunk == null) {
                        return Double.NaN;
                    }
                    lastChunk = key;
                    lastEntry = entry;
                    if (entry.tiles == null) {
                        // Skip allocating height tiles once the work budget is exhausted.
                        if (!work.available()) {
                            return Double.NaN;
                        }
                        entry.tiles = new TerrainColumnHeights();
                    }

                    // The box is clipped to chunk-local 0 to 15; for minX 3 and maxX 18, chunk 1
                    // (origin 16) gets local x from max(0, -13) = 0 to min(15, 2) = 2.
                    int originX = chunkX << 4;
                    int originZ = chunkZ << 4;
                    double height = entry.tiles.height(Math.max(0, minX - originX), Math.max(0, minZ - originZ),
                            Math.min(15, maxX - originX), Math.min(15, maxZ - originZ), work::available,
                            (x, z) -> SurfaceHologramSampler.surfaceHeight(chunk, x, z, minHeight));
                    // A non-finite height means the tile scan stopped when the budget ran out.
                    if (!Double.isFinite(height)) {
                        return Double.NaN;
                    }
                    maximum = Math.max(maximum, height);
                }
            }
            return maximum;
        }
    }

    private static WorldSurvey capture(
            ServerLevel level, Vec3 center, int chunkWidth, boolean includeLiving, boolean heightsOnly) {
        requireServerThread(level);
        HologramRegion region = new HologramRegion(new ChunkPos(BlockPos.containing(center)), chunkWidth);
        Cache cache = LEVELS.computeIfAbsent(level, ignored -> new Cache());
        long tick = level.getGameTime();
        // The first capture of a tick resets the shared allowance of 8192 column scans and drops
        // the frames and body list built in the previous tick.
        if (cache.tick != tick) {
            cache.tick = tick;
            cache.remaining = 8192;
            cache.frames.clear();
            cache.bodies = null;
        }
        long bodyRevision = SableAssemblyTopologyInvalidation.revision(level);
        if (cache.bodyRevision != bodyRevision) {
            cache.bodyRevision = bodyRevision;
            // Body topology changed, so the body list and cached frames are rebuilt.
            cache.bodies = null;
            cache.frames.clear();
        }
        FrameKey frameKey = new FrameKey(region, includeLiving, heightsOnly);
        WorldSurvey cached = cache.frames.get(frameKey);
        if (cached != null) {
            return cached;
        }

        // regions keeps access order, so this lookup marks the region as most recently used for
        // the eviction below.
        Terrain terrain = cache.regions.computeIfAbsent(
                new TerrainKey(region, heightsOnly), key -> new Terrain(key.region()));
        // The chunk map handed to earlier surveys is never mutated, and a new snapshot is copied
        // only when some chunk's published object changes.
        Map<Long, WorldSurvey.ColumnChunk> replacement = null;
        try (TickWorkBudget.Slice work = cache.work.claim(tick)) {
            // Positions run nearest to the centre first, so when the budget runs out the chunks
            // near the centre have been filled.
            for (ChunkPos chunkPos : terrain.positions) {
                long key = chunkPos.toLong();
                // New chunks are looked up only while column allowance remains, but cached entries
                // are still returned.
                Entry entry = cache.entry(level, key, tick, work, cache.remaining > 0);
                LevelChunk chunk = entry == null ? null : entry.source.get();
                // A null result, from a missing chunk or from dirty columns the budget could not
                // finish, removes the chunk from the snapshot, so an out-of-date surface is not
                // shown.
                WorldSurvey.ColumnChunk published =
                        chunk == null ? null : entry.publish(level, chunk, tick, heightsOnly, work);
                // The comparison is by reference, so a chunk that republished nothing leaves the
                // old map in place.
                if (terrain.chunks.get(key) == published) {
                    continue;
                }
                if (replacement == null) {
                    replacement = new Long2ObjectOpenHashMap<>(terrain.chunks);
                }
                if (published == null) {
                    replacement.remove(key);
                } else {
                    replacement.put(key, published);
                }
            }
        }
        if (replacement != null) {
            terrain.chunks = LongKeySnapshot.copyOf(replacement);
        }
        cache.trim();
        // Removes the least recently used terrain regions until at most 16 remain.
        while (cache.regions.size() > 16) {
            cache.regions.remove(cache.regions.keySet().iterator().next());
        }

        AABB bounds = region.bounds(level.getMinBuildHeight(), level.getMaxBuildHeight());
        // The body list is built once per tick or body revision and shared by every region, and
        // each capture then filters it.
        if (cache.bodies == null) {
            Map<UUID, WorldSurvey.Body> allBodies = new LinkedHashMap<>();
            for (var body : SableLevelApi.subLevels(level)) {
                if (body.isRemoved()) {
                    continue;
                }
                AABB hull = SableAssemblyHullApi.worldBounds(body);
                if (hull == null) {
                    continue;
                }
                var orientation = body.logicalPose().orientation();
                var velocity = SableBodyMotion.velocity(body);
                allBodies.put(body.getUniqueId(), new WorldSurvey.Body(body.getUniqueId(),
                        body.getName() == null ? "" : body.getName(), hull.getCenter(), velocity,
                        List.of(orientation.x(), orientation.y(), orientation.z(), orientation.w()), hull));
            }
            cache.bodies = Map.copyOf(allBodies);
        }
        Map<UUID, WorldSurvey.Body> bodies = new LinkedHashMap<>();
        cache.bodies.forEach((id, body) -> {
            AABB hull = body.bounds();
            // Overlap is tested only on X and Z with inclusive edges, and height is ignored.
            if (hull.maxX >= bounds.minX && hull.minX <= bounds.maxX
                    && hull.maxZ >= bounds.minZ && hull.minZ <= bounds.maxZ) {
                bodies.put(id, body);
            }
        });
        Map<UUID, WorldSurvey.Living> living = new LinkedHashMap<>();
        if (includeLiving) {
            // The search uses the untransformed bounds, then each position is projected into world
            // space and checked against the bounds again.
            for (var entity : level.getEntities(
                    (Entity) null, bounds, candidate -> candidate instanceof LivingEntity candidateLiving
                            && candidateLiving.isAlive())) {
                LivingEntity candidateLiving = (LivingEntity) entity;
                Vec3 worldPosition = SableTransformApi.projectOut(level, candidateLiving.position());
                if (bounds.contains(worldPosition)) {
                    // Velocity is the per-tick movement scaled by 20, the server tick rate, which
                    // gives blocks per second.
                    living.put(candidateLiving.getUUID(), new WorldSurvey.Living(candidateLiving.getUUID(),
                            candidateLiving.getName().getString(),
                            BuiltInRegistries.ENTITY_TYPE.getKey(candidateLiving.getType()).toString(),
                            worldPosition, candidateLiving.getDeltaMovement().scale(20.0),
                            candidateLiving.getHealth()));
                }
            }
        }
        WorldSurvey survey = new WorldSurvey(tick, region, terrain.chunks, bodies, living);
        // The survey is reused for this region and mode until the tick changes, the body revision
        // changes or a chunk inside the region is invalidated.
        cache.frames.put(frameKey, survey);
        return survey;
    }

    /**
     * Forces one loaded column chunk to be resampled by the next survey.
     */
    public static void invalidate(ServerLevel level, ChunkPos pos) {
        Cache cache = LEVELS.get(level);
        if (cache == null) {
            return;
        }
        // Removing the entry and the missing marker makes the next survey look the chunk up again
        // at once instead of waiting out the 20-tick retry window.
        Entry entry = cache.chunks.remove(pos.toLong());
        if (entry != null) {
            entry.close();
        }
        cache.missing.remove(pos.toLong());
        cache.invalidateFrames(pos);
    }

    /**
     * Releases all prepared state for one unloading level.
     */
    public static void forget(ServerLevel level) {
        Cache cache = LEVELS.remove(level);
        if (cache != null) {
            // Closing each entry removes its block section listeners before the cache is dropped.
            cache.chunks.values().forEach(Entry::close);
        }
    }

    /**
     * Releases the prepared state of every level.
     */
    public static void clear() {
        // Closes every entry's section listeners in every level before dropping all caches.
        LEVELS.values().forEach(cache -> cache.chunks.values().forEach(Entry::close));
        LEVELS.clear();
    }

    private static boolean contains(HologramRegion region, ChunkPos position) {
        // Chunk bounds are inclusive on both ends.
        return position.x >= region.minX() && position.x <= region.maxX()
                && position.z >= region.minZ() && position.z <= region.maxZ();
    }

    private static void requireServerThread(ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("World surveys require the server thread");
        }
    }

    /**
     * One Entry per chunk holds the chunk weakly so the cache does not keep an unloaded chunk
     * alive. It keeps separate column sets for full and heights-only surveys and listens to every
     * section of the chunk.
     */
    private static final class Entry implements BlockSectionChanges.Listener {
        private final WeakReference<LevelChunk> source;
        private final Cache owner;
        private final ChunkPos pos;
        private final Columns full = new Columns();
        private final Columns heights = new Columns();
        private TerrainColumnHeights tiles;
        private final List<AutoCloseable> subscriptions = new ArrayList<>();

        private Entry(LevelChunk chunk, Cache owner) {
            this.source = new WeakReference<>(chunk);
            this.owner = owner;
            pos = chunk.getPos();
            for (LevelChunkSection section : chunk.getSections()) {
                subscriptions.add(BlockSectionChanges.listen(section, this));
            }
        }

        @Override
        public void changed(int x, int z) {
            // Frames are invalidated only when at least one column set was clean before this
            // change, which avoids repeated invalidation while both sets already have pending
            // columns.
            boolean hadFrame = full.dirty.isEmpty() || heights.dirty.isEmpty();
            full.changed(x, z);
            heights.changed(x, z);
            if (tiles != null) {
                tiles.invalidate(x, z);
            }
            if (hadFrame) {
                owner.invalidateFrames(pos);
            }
        }

        private WorldSurvey.ColumnChunk publish(
                ServerLevel level, LevelChunk chunk, long tick, boolean heightsOnly, TickWorkBudget.Slice work) {
            Columns columns = heightsOnly ? heights : full;
            if (!columns.dirty.isEmpty()) {
                // When the budget or the tick allowance is spent, no partial chunk is published.
                if (!work.available() || owner.remaining <= 0) {
                    return null;
                }
                // pending starts from the last published columns, or from 256 nulls, so untouched
                // columns keep their values. It survives an interrupted scan, so the next call
                // resumes with the columns already done.
                if (columns.pending == null) {
                    columns.pending = columns.published == null
                            ? new ArrayList<>(Collections.nCopies(256, null))
                            : new ArrayList<>(columns.published.columns());
                }

                for (int index = columns.dirty.nextSetBit(0); index >= 0;
                        index = columns.dirty.nextSetBit(index + 1)) {
                    if (owner.remaining <= 0 || !work.available()) {
                        return null;
                    }
                    // Each scanned column uses one unit of the tick-wide allowance shared by every
                    // capture.
                    owner.remaining--;
                    // Index is x * 16 + z, matching Columns.changed, so index 37 is x 2, z 5.
                    int x = index / 16;
                    int z = index % 16;
                    // Scan each column independently so per-tick budgets can stop cleanly.
                    int surface = SurfaceHologramSampler.surfaceHeight(chunk, x, z, level.getMinBuildHeight());
                    WorldSurvey.Surface material;
                    if (heightsOnly) {
                        material = new WorldSurvey.Surface(surface, "", Map.of());
                    } else {
                        BlockPos worldPos = new BlockPos(
                                chunk.getPos().getMinBlockX() + x, surface, chunk.getPos().getMinBlockZ() + z);
                        BlockState state = chunk.getBlockState(worldPos);
                        Map<String, String> properties = new LinkedHashMap<>();
                        state.getValues().forEach((property, value) ->
                                properties.put(property.getName(), value.toString()));
                        material = new WorldSurvey.Surface(surface,
                                BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), properties);
                    }
                    columns.pending.set(index, material);
                    columns.dirty.clear(index);
                }
                // A new ColumnChunk is published only once no dirty columns remain. pending is
                // handed over and then cleared, so the next change starts from a fresh copy.
                columns.published = new WorldSurvey.ColumnChunk(pos.x, pos.z, tick, columns.pending);
                columns.pending = null;
            }

            // A published chunk is re-stamped with the current tick at least every 20 ticks while
            // keeping the same columns, and the new object makes capture take a new snapshot.
            if (columns.published != null && tick - columns.published.tick() >= 20L) {
                columns.published = new WorldSurvey.ColumnChunk(pos.x, pos.z, tick, columns.published.columns());
            }
            return columns.published;
        }

        private void close() {
            for (AutoCloseable subscription : subscriptions) {
                // Each failure is ignored so that one failing subscription does not stop the rest
                // from closing.
                try {
                    subscription.close();
                } catch (Exception ignored) {
                }
            }
            subscriptions.clear();
        }

    }

    private static final class Columns {
        private final BitSet dirty = new BitSet(256);
        private List<WorldSurvey.Surface> pending;
        private WorldSurvey.ColumnChunk published;

        private Columns() {
            // Every column starts dirty, so the first publish scans all 256.
            dirty.set(0, 256);
        }

        private void changed(int x, int z) {
            // A negative coordinate marks the whole chunk dirty.
            if (x < 0 || z < 0) {
                dirty.set(0, 256);
                return;
            }
            // Coordinates are masked to 0 to 15 before indexing.
            dirty.set((x & 15) * 16 + (z & 15));
        }
    }

    private static final class Cache {
        private long tick = Long.MIN_VALUE;
        /**
         * Column scans left in the current tick, reset to 8192 by capture and shared by all
         * captures in that tick.
         */
        private int remaining;
        private Map<UUID, WorldSurvey.Body> bodies;
        private long bodyRevision = Long.MIN_VALUE;
        private final TickWorkBudget work = new TickWorkBudget(2000000L, 2000000L);
        private final TickWorkBudget terrainWork = new TickWorkBudget(1000000L, 350000L);
        /**
         * getAndMoveToLast keeps this map in least-recently-used order, so trim evicts from the
         * front.
         */
        private final Long2ObjectLinkedOpenHashMap<Entry> chunks = new Long2ObjectLinkedOpenHashMap<>(256);
        /**
         * Maps a chunk key to the tick when the chunk was found unloaded, and the lookup is
         * retried only after 20 ticks.
         */
        private final Long2LongOpenHashMap missing = new Long2LongOpenHashMap();
        /**
         * Access order lets capture evict the least recently used regions.
         */
        private final Map<TerrainKey, Terrain> regions = new LinkedHashMap<>(16, 0.75F, true);
        private final Map<FrameKey, WorldSurvey> frames = new LinkedHashMap<>();

        private void invalidateFrames(ChunkPos position) {
            // Removes every memoized survey whose region includes the chunk.
            frames.keySet().removeIf(key -> WorldSurveyApi.contains(key.region(), position));
        }

        private Entry entry(ServerLevel level, long key, long tick, TickWorkBudget.Slice work, boolean allowLoad) {
            Entry cached = chunks.getAndMoveToLast(key);
            // A cached entry is valid only while its chunk has not been collected.
            if (cached != null && cached.source.get() != null) {
                return cached;
            }
            if (!allowLoad || (missing.containsKey(key) && tick - missing.get(key) < 20L)
                    || !work.available()) {
                return null;
            }

            // getChunkNow returns only an already loaded chunk and never triggers loading.
            LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key));
            if (cached != null) {
                // A stale entry whose chunk was collected is closed so its listeners are removed.
                cached.close();
                chunks.remove(key);
            }
            if (chunk == null) {
                missing.put(key, tick);
                return null;
            }
            missing.remove(key);
            Entry entry = new Entry(chunk, this);
            chunks.put(key, entry);
            return entry;
        }

        private void trim() {
            while (chunks.size() > 4096) {
                // Evicted entries are closed so their section listeners are removed.
                chunks.removeFirst().close();
            }
            if (missing.size() > 4096) {
                // The missing map is cleared all at once, which only makes those chunks be looked
                // up again sooner.
                missing.clear();
            }
        }
    }

    private static final class Terrain {
        private final List<ChunkPos> positions = new ArrayList<>();
        private Map<Long, WorldSurvey.ColumnChunk> chunks = Map.of();

        private Terrain(HologramRegion region) {
            for (int x = region.minX(); x <= region.maxX(); x++) {
                for (int z = region.minZ(); z <= region.maxZ(); z++) {
                    positions.add(new ChunkPos(x, z));
                }
            }
            // Sorted by Manhattan distance from the centre chunk, so with centre (0,0), chunk
            // (1,0) at distance 1 comes before (1,1) at distance 2. Ties keep their x-then-z order
            // because List.sort is stable.
            positions.sort(Comparator.comparingInt(position ->
                    Math.abs(position.x - region.center().x) + Math.abs(position.z - region.center().z)));
        }
    }
}
