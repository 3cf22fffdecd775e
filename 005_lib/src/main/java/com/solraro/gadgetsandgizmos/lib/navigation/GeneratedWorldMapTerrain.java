/*
 * Builds 32x32 colour tiles of a dimension's terrain for a player's world map. Each answer goes
 * through a callback as an NBT tag that echoes the request id and, once ready, carries "Pixels"
 * and possibly "More". request throttles each viewer and either serves a fresh cached sample or
 * starts one job on a single worker thread, whose result comes back on the server thread through
 * server.execute. Tiles with step 4 or less merge loaded-chunk colours with surface blocks read
 * from saved chunks. Coarser tiles use OverviewSampler, which finds saved chunks through region
 * file headers and fills pixels in budgeted batches, so later requests refine a tile returned with
 * More set.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import com.mojang.serialization.Codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

public final class GeneratedWorldMapTerrain {
    /**
     * Tiles with step up to this value start from loaded-chunk colours and fill the gaps block by
     * block through detail; coarser tiles go through the overview sampler.
     */
    private static final int LAST_DETAIL_STEP = 4;
    /**
     * Measured in server ticks: a finished sample is reused for 400 ticks before it is rebuilt.
     */
    private static final int TILE_LIFETIME = 20 * 20;
    /**
     * Blocks along one side of a region file: 32 chunks of 16 blocks, so 512.
     */
    private static final int REGION_SIZE = 32 * 16;
    /**
     * Both the number of chunks along a region side and the number of pixels along a tile side; a
     * pixel's index is z * 32 + x.
     */
    private static final int REGION_SIDE = 32;
    /**
     * 1024 pixels per tile; because this is a power of two, OverviewSampler can use PIXELS - 1 as
     * a mask.
     */
    private static final int PIXELS = REGION_SIDE * REGION_SIDE;
    /**
     * Equals Long.MIN_VALUE and marks an empty candidate slot in OverviewTile.
     */
    private static final long NO_CHUNK = -1L << 63;
    /**
     * Together with the next constant, caps one OverviewSampler.sample call at 64 chunk reads and
     * roughly 65 ms, after which the tile is returned partial.
     */
    private static final int OVERVIEW_READS_PER_BATCH = 64;
    private static final long OVERVIEW_WORK_NANOS = TimeUnit.MILLISECONDS.toNanos(65L);
    /**
     * Matches region file names such as r.-1.2.mca and captures the signed region X and Z.
     */
    private static final Pattern REGION_NAME = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    /**
     * One Cache per server, weakly keyed so it can be collected together with a server that is no
     * longer referenced.
     */
    private static final Map<MinecraftServer, Cache> CACHES = new WeakHashMap<>();
    // Saved terrain may need a large server scan; keep it off Minecraft's main thread.
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(
            1, 1, 20L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8), work -> {
                // One daemon thread with an eight-slot queue runs jobs one at a time, so
                // RegionIndex and OverviewSampler need no locks. A full queue makes supplyAsync
                // throw RejectedExecutionException, which request handles.
                Thread thread = new Thread(work, "Generated world map");
                thread.setDaemon(true);
                return thread;
            });

    private GeneratedWorldMapTerrain() {
    }

    /**
     * Calls reply at most once per call, always with the tile tag and request id. Pixels are
     * included only when a fresh cached sample exists or the worker finishes. A request naming
     * another server's level or a different dimension gets no reply at all.
     */
    public static void request(
            ServerPlayer viewer,
            ServerLevel level,
            WorldMapTile tile,
            int request,
            Consumer<CompoundTag> reply
    ) {
        CompoundTag response = tile.toTag();
        response.putInt("Request", request);
        MinecraftServer server = viewer.server;
        if (level.getServer() != server || !tile.dimension().equals(level.dimension().location())) {
            return;
        }
        Cache cache = CACHES.computeIfAbsent(server, key -> new Cache());
        int tick = server.getTickCount();
        // The default of tick - 3 lets a viewer's first request pass the three-tick throttle,
        // since the difference is then exactly 3.
        int lastAsk = cache.asked.getOrDefault(viewer.getUUID(), tick - 3);
        // Asking within three ticks of the last accepted ask, or while an earlier request is still
        // outstanding, gets the tag without pixels at once.
        if (tick - lastAsk < 3 || cache.waiting.containsKey(viewer.getUUID())) {
            reply.accept(response);
            return;
        }
        cache.asked.put(viewer.getUUID(), tick);
        // Once the map outgrows the player count by 16, entries for players no longer online are
        // dropped, which bounds it without scanning on every request.
        if (cache.asked.size() > server.getPlayerCount() + 16) {
            cache.asked.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
        }

        Sample sample = cache.tiles.get(tile);
        // A partial sample (more set) is never served from cache, so each follow-up request
        // resumes overview sampling where the last batch stopped.
        if (sample != null && !sample.tile.more() && tick - sample.tick < TILE_LIFETIME) {
            writeTile(response, sample.tile);
        } else {
            CompletableFuture<TilePixels> work = cache.pending.get(tile);
            if (work == null) {
                // At most one new job starts per server tick across all viewers, and at most eight
                // may be outstanding; otherwise the viewer gets the tag without pixels and must
                // ask again.
                if (cache.sampledTick == tick || cache.pending.size() >= 8) {
                    reply.accept(response);
                    return;
                }
                cache.sampledTick = tick;
                // This dimension's region files live in the "region" folder under its storage
                // folder.
                Path directory = DimensionType.getStorageFolder(level.dimension(), server.getWorldPath(LevelResource.ROOT))
                        .resolve("region");
                // Loaded chunks include mining, placement and worldgen that has not been flushed.
                int[] loadedPixels = tile.step() <= LAST_DETAIL_STEP
                        ? LoadedWorldMapTerrain.sample(level, tile)
                        : null;
                // These are read on the server thread, and the worker job receives the chunk map
                // and build heights as plain values.
                ChunkMap chunkMap = level.getChunkSource().chunkMap;
                int minY = level.getMinBuildHeight();
                int height = level.getHeight();
                try {
                    // Fine tiles come back complete (more false) after detail fills every pixel
                    // the loaded pass left at 0. Coarse tiles come back with whatever the overview
                    // sampler finished within its budget.
                    work = CompletableFuture.supplyAsync(
                            () -> loadedPixels == null
                                    ? cache.overviews.sample(cache.index, directory, chunkMap, tile, minY, height)
                                    : new TilePixels(detail(cache.index, directory, chunkMap, tile, minY, height, loadedPixels),
                                    false),
                            WORKER
                    );
                } catch (RejectedExecutionException busy) {
                    reply.accept(response);
                    return;
                }
                cache.pending.put(tile, work);
                // Bookkeeping runs back on the server thread. A failed future (pixels null) only
                // clears pending and caches nothing.
                work.whenComplete((pixels, throwable) -> server.execute(() -> {
                    cache.pending.remove(tile);
                    if (pixels != null) {
                        cache.tiles.put(tile, new Sample(server.getTickCount(), pixels));
                        // tiles is access-ordered, so its first key is the least recently used
                        // sample; the cap is 192.
                        if (cache.tiles.size() > 192) {
                            cache.tiles.remove(cache.tiles.keySet().iterator().next());
                        }
                    }
                }));
            }
            // Every viewer asking for the same tile attaches to the one shared future; the waiting
            // entry blocks further asks from this viewer until it completes.
            cache.waiting.put(viewer.getUUID(), request);
            work.whenComplete((pixels, throwable) -> server.execute(() -> {
                // Removing by key and value leaves a newer request id from the same viewer in
                // place.
                cache.waiting.remove(viewer.getUUID(), request);
                // A viewer who left, or whose player object was replaced, gets no reply.
                if (server.getPlayerList().getPlayer(viewer.getUUID()) != viewer) {
                    return;
                }
                if (pixels != null) {
                    writeTile(response, pixels);
                }
                reply.accept(response);
            }));
            return;
        }
        // Reached only on the fresh cached sample path.
        reply.accept(response);
    }

    /**
     * The tag gets a copy of the pixels, so the cached array cannot be changed through it; More is
     * written only when true, so its absence means the tile is complete.
     */
    private static void writeTile(CompoundTag response, TilePixels tile) {
        response.putIntArray("Pixels", tile.pixels.clone());
        if (tile.more) {
            response.putBoolean("More", true);
        }
    }

    /**
     * Fills every zero pixel of the loaded-chunk result from saved chunk data, changing and
     * returning the same array. Each chunk is looked up at most once per call, because the map
     * also remembers null for chunks that are absent from the header or fail to read. A pixel
     * stays 0 when its chunk has no usable surface.
     */
    private static int[] detail(
            RegionIndex index,
            Path directory,
            ChunkStorage chunkMap,
            WorldMapTile tile,
            int minY,
            int height,
            int[] pixels
    ) {
        Map<Long, SavedSurface> chunks = new HashMap<>();
        for (int z = 0; z < REGION_SIDE; z++) {
            for (int x = 0; x < REGION_SIDE; x++) {
                int pixel = z * REGION_SIDE + x;
                if (pixels[pixel] != 0) {
                    continue;
                }
                // Pixel x samples the block at minX + x * step; with step 4 and minX 0, pixel 3
                // maps to block 12 in chunk 0.
                int worldX = tile.minX() + x * tile.step();
                int worldZ = tile.minZ() + z * tile.step();
                int chunkX = worldX >> 4;
                int chunkZ = worldZ >> 4;
                long chunkPos = ChunkPos.asLong(chunkX, chunkZ);
                if (!chunks.containsKey(chunkPos)) {
                    // chunkX >> 5 floors to the region and & 31 picks the slot, so chunk -1 lies
                    // in region -1 at column 31. Header entries are laid out z * 32 + x, and a
                    // zero entry means the chunk was never stored. A missing or short file gives
                    // an empty array, so nothing is read.
                    int[] offsets = index.offsets(regionPath(directory, chunkX >> 5, chunkZ >> 5));
                    int regionIndex = (chunkZ & 31) * 32 + (chunkX & 31);
                    boolean saved = regionIndex < offsets.length && offsets[regionIndex] != 0;
                    chunks.put(chunkPos, saved ? readSurface(chunkMap, chunkPos, height) : null);
                }
                SavedSurface surface = chunks.get(chunkPos);
                if (surface != null) {
                    pixels[pixel] = surface.color(worldX, worldZ, minY);
                }
            }
        }
        return pixels;
    }

    /**
     * Reads a chunk's NBT through the chunk storage, waiting at most two seconds, and keeps only
     * fully generated chunks that have a WORLD_SURFACE heightmap. Heights are unpacked with
     * ceillog2(height + 1) bits for each of the 256 columns; a build height of 384 gives 9 bits.
     * Any failure, timeout or interruption yields null, and an interruption restores the thread's
     * flag.
     */
    @Nullable
    private static SavedSurface readSurface(ChunkStorage chunkMap, long chunkPos, int height) {
        try {
            @Nullable CompoundTag tag = chunkMap.read(new ChunkPos(chunkPos)).get(2L, TimeUnit.SECONDS).orElse(null);
            if (tag == null) return null;
            String status = tag.getString("Status");
            // The status is accepted with or without its namespace; any other status returns null.
            if (!"minecraft:full".equals(status) && !"full".equals(status)) return null;
            long[] saved = tag.getCompound("Heightmaps").getLongArray("WORLD_SURFACE");
            return saved.length == 0 ? null : new SavedSurface(new SimpleBitStorage(Mth.ceillog2(height + 1), 256, saved), tag);
        } catch (InterruptedException dead) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException | TimeoutException | RuntimeException unreadable) {
            return null;
        }
    }

    /**
     * Holds one chunk's surface heights and its raw section block states, and decodes a section's
     * palette only the first time a pixel lands in it.
     */
    private static final class SavedSurface {
        /**
         * Decodes a section's block_states into a read-only container, with air as the default
         * state.
         */
        private static final Codec<PalettedContainerRO<BlockState>> STATES = PalettedContainer.codecRO(
                Block.BLOCK_STATE_REGISTRY,
                BlockState.CODEC,
                PalettedContainer.Strategy.SECTION_STATES,
                Blocks.AIR.defaultBlockState()
        );
        final SimpleBitStorage heights;
        /**
         * Keyed by section Y; sections without block_states are left out, so colour lookups there
         * give 0.
         */
        final Map<Integer, CompoundTag> sections = new HashMap<>();
        /**
         * Also caches null for missing or undecodable sections, so a bad section is parsed only
         * once.
         */
        final Map<Integer, PalettedContainerRO<BlockState>> palette = new HashMap<>();

        SavedSurface(SimpleBitStorage heights, CompoundTag tag) {
            this.heights = heights;
            for (Tag raw : tag.getList("sections", 10)) {
                CompoundTag section = (CompoundTag) raw;
                if (section.contains("block_states", 10)) {
                    sections.put((int) section.getByte("Y"), section.getCompound("block_states"));
                }
            }
        }

        /**
         * Returns the map colour of the topmost block in column (x, z), or 0 when the column is
         * empty, its section can't be decoded, or the colour lookup throws.
         */
        int color(int x, int z, int minY) {
            int localX = x & 15;
            int localZ = z & 15;
            int surface = heights.get(localZ * 16 + localX);
            if (surface == 0) return 0;
            // The stored value counts up from minY to the first free block, so the top block sits
            // one lower: with minY -64 and a value of 128, y is 63, in section 3.
            int y = minY + surface - 1;
            int sectionY = y >> 4;
            if (!palette.containsKey(sectionY)) {
                CompoundTag data = sections.get(sectionY);
                palette.put(sectionY, data == null ? null : STATES.parse(NbtOps.INSTANCE, data).result().orElse(null));
            }
            PalettedContainerRO<BlockState> states = palette.get(sectionY);
            if (states == null) return 0;
            MapColor color;
            try {
                // EmptyBlockGetter stands in for the world, and a block whose colour lookup throws
                // there gives 0.
                color = states.get(localX, y & 15, localZ).getMapColor(EmptyBlockGetter.INSTANCE, new BlockPos(x, y, z));
            } catch (RuntimeException needsWorld) {
                return 0;
            }
            return color.calculateRGBColor(MapColor.Brightness.NORMAL);
        }

        /**
         * Samples 16 points across the chunk whose corner is minWorldX/minWorldZ and stores the
         * average of the non-zero colours in slot 16, which stays 0 when every sample is 0.
         */
        int[] colors(int minWorldX, int minWorldZ, int minY) {
            int[] pixels = new int[17];
            int samples = 0;
            int red = 0;
            int green = 0;
            int blue = 0;
            // One point at the centre of each 4x4 block cell; slot 16 holds their average.
            for (int z = 0; z < 4; z++) {
                for (int x = 0; x < 4; x++) {
                    // Cell (1, 2) samples the block at offset (6, 10) and lands in slot 9.
                    int color = color(minWorldX + x * 4 + 2, minWorldZ + z * 4 + 2, minY);
                    pixels[z * 4 + x] = color;
                    if (color != 0) {
                        samples++;
                        // The low byte is red and bits 16 to 23 are blue, matching the layout
                        // color returns, so the averaged channels are packed back the same way
                        // with full alpha.
                        red += color & 255;
                        green += (color >>> 8) & 255;
                        blue += (color >>> 16) & 255;
                    }
                }
            }
            if (samples > 0) {
                pixels[16] = 0xff00_0000
                        | (blue / samples) << 16
                        | (green / samples) << 8
                        | red / samples;
            }
            return pixels;
        }
    }

    /**
     * Keeps per-tile progress and per-chunk colours across calls in access-ordered maps trimmed to
     * 96 tiles and 8192 chunks, evicting the least recently used.
     */
    private static final class OverviewSampler {
        private final Map<WorldMapTile, OverviewTile> tiles = new LinkedHashMap<>(32, 0.75f, true);
        private final Map<ChunkColorKey, ChunkColors> colors = new LinkedHashMap<>(256, 0.75f, true);

        /**
         * Keeps filling the tile's pixels from saved chunks until every pixel is visited or the
         * batch budget runs out, then returns a copy with more set while pixels remain.
         */
        TilePixels sample(
                RegionIndex index,
                Path directory,
                ChunkStorage chunkMap,
                WorldMapTile tile,
                int minY,
                int height
        ) {
            long now = System.nanoTime();
            OverviewTile area = tiles.get(tile);
            // An unfinished tile is always resumed, a finished one is rebuilt once it is 30
            // seconds old, and a missing one is built from region headers.
            if (area == null || (area.cursor == PIXELS && now - area.created >= RegionIndex.LIFETIME)) {
                area = GeneratedWorldMapTerrain.overview(index, directory, tile);
                tiles.put(tile, area);
                if (tiles.size() > 96) {
                    tiles.remove(tiles.keySet().iterator().next());
                }
            }

            long stop = System.nanoTime() + OVERVIEW_WORK_NANOS;
            int chunkReads = OVERVIEW_READS_PER_BATCH;
            while (area.cursor < PIXELS) {
                // Multiplying by an odd number gives every pixel in a 32x32 grid one visit and
                // spreads expensive mixed regions over several batches.
                int pixel = area.cursor * 337 & (PIXELS - 1);
                // Each pixel has up to four candidate chunks, tried in order until one gives a
                // non-zero colour; tryIndex persists with cursor between calls. Cursors 0 to 4
                // visit pixels 0, 337, 674, 1011 and 324.
                long chunkPos = area.chunks[area.tryIndex][pixel];
                if (chunkPos != GeneratedWorldMapTerrain.NO_CHUNK) {
                    ChunkColorKey key = new ChunkColorKey(tile.dimension(), chunkPos);
                    ChunkColors chunkColors = colors.get(key);
                    // Colours older than 30 seconds are read again; every chunk read during one
                    // call gets the call's start time as its sampled stamp.
                    if (chunkColors == null
                            || now - chunkColors.sampled >= RegionIndex.LIFETIME) {
                        // Breaking leaves cursor and tryIndex unchanged, so the next call retries
                        // this same chunk first.
                        if (chunkReads == 0 || System.nanoTime() >= stop) {
                            break;
                        }
                        chunkReads--;
                        int minWorldX = ChunkPos.getX(chunkPos) << 4;
                        int minWorldZ = ChunkPos.getZ(chunkPos) << 4;
                        @Nullable SavedSurface surface = readSurface(chunkMap, chunkPos, height);
                        // A null surface is cached as null pixels, so an unreadable chunk is not
                        // read again until its entry expires.
                        chunkColors = new ChunkColors(
                                now,
                                surface == null ? null : surface.colors(minWorldX, minWorldZ, minY)
                        );
                        colors.put(key, chunkColors);
                        if (colors.size() > 8192) {
                            colors.remove(colors.keySet().iterator().next());
                        }
                    }
                    if (chunkColors.pixels != null) {
                        int localX = (tile.minX() + (pixel % REGION_SIDE) * tile.step()) & 15;
                        int localZ = (tile.minZ() + (pixel / REGION_SIDE) * tile.step()) & 15;
                        // Below step 16 a pixel is finer than a chunk and takes the 4x4 cell under
                        // its block position; with local X 8 that is cell column 2. At step 16 or
                        // more the pixel takes the chunk average.
                        area.pixels[pixel] = tile.step() < 16
                                ? chunkColors.pixels[(localZ >> 2) * 4 + (localX >> 2)]
                                : chunkColors.pixels[16];
                    }
                    // A zero colour moves on to the next candidate without advancing the cursor;
                    // after the last candidate the pixel stays 0.
                    if (area.pixels[pixel] == 0 && ++area.tryIndex < area.chunks.length) {
                        continue;
                    }
                }
                area.tryIndex = 0;
                area.cursor++;
            }
            return new TilePixels(area.pixels.clone(), area.cursor < PIXELS);
        }
    }

    /**
     * Progress for one overview tile: up to four candidate chunk positions per pixel, the colours
     * found so far, the creation time and the resume position.
     */
    private static final class OverviewTile {
        final long[][] chunks = new long[4][PIXELS];
        final int[] pixels = new int[PIXELS];
        final long created = System.nanoTime();
        int cursor;
        int tryIndex;

        OverviewTile() {
            for (long[] row : chunks) {
                Arrays.fill(row, NO_CHUNK);
            }
        }

        /**
         * True once all four candidate slots of the pixel are taken, since cover fills them in
         * order.
         */
        boolean full(int pixel) {
            return chunks[chunks.length - 1][pixel] != NO_CHUNK;
        }

        /**
         * Puts the chunk in the pixel's first empty slot unless it is already there; once a pixel
         * has four candidates, further chunks are ignored.
         */
        void cover(int pixel, int chunkX, int chunkZ) {
            long chunkPos = ChunkPos.asLong(chunkX, chunkZ);
            for (long[] row : chunks) {
                if (row[pixel] == chunkPos) {
                    return;
                }
                if (row[pixel] == NO_CHUNK) {
                    row[pixel] = chunkPos;
                    return;
                }
            }
        }
    }

    /**
     * Builds a fresh OverviewTile whose candidates are the saved chunks of every region the tile
     * overlaps; no chunk data is read yet.
     */
    private static OverviewTile overview(RegionIndex index, Path directory, WorldMapTile tile) {
        OverviewTile result = new OverviewTile();
        // floorDiv rounds negative coordinates down: minX -600 gives region -2, which covers
        // blocks -1024 to -513.
        int minRegionX = Math.floorDiv(tile.minX(), REGION_SIZE);
        int maxRegionX = Math.floorDiv(tile.minX() + tile.span() - 1, REGION_SIZE);
        int minRegionZ = Math.floorDiv(tile.minZ(), REGION_SIZE);
        int maxRegionZ = Math.floorDiv(tile.minZ() + tile.span() - 1, REGION_SIZE);
        // Counted as a long so very large spans cannot overflow int.
        long candidates = (long) (maxRegionX - minRegionX + 1) * (maxRegionZ - minRegionZ + 1);
        // Few candidate regions are probed directly; otherwise only the region files that exist are visited.
        if (candidates <= 64L) {
            for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
                for (int regionZ = minRegionZ; regionZ <= maxRegionZ; regionZ++) {
                    paintRegion(index, directory, regionX, regionZ, tile, result);
                }
            }
        } else {
            for (long region : index.regions(directory)) {
                int regionX = ChunkPos.getX(region);
                int regionZ = ChunkPos.getZ(region);
                if (regionX >= minRegionX && regionX <= maxRegionX
                        && regionZ >= minRegionZ && regionZ <= maxRegionZ) {
                    paintRegion(index, directory, regionX, regionZ, tile, result);
                }
            }
        }
        return result;
    }

    private static void paintRegion(
            RegionIndex index,
            Path directory,
            int regionX,
            int regionZ,
            WorldMapTile tile,
            OverviewTile result
    ) {
        // When a pixel spans a whole region or more, the region falls into one pixel, which takes
        // the first four saved chunks in header order and stops once full.
        if (tile.step() >= REGION_SIZE) {
            int pixelX = (regionX * REGION_SIZE - tile.minX()) / tile.step();
            int pixelZ = (regionZ * REGION_SIZE - tile.minZ()) / tile.step();
            int pixel = pixelZ * REGION_SIDE + pixelX;
            if (result.full(pixel)) {
                return;
            }
            int[] offsets = index.offsets(regionPath(directory, regionX, regionZ));
            for (int regionIndex = 0; regionIndex < offsets.length; regionIndex++) {
                if (offsets[regionIndex] != 0) {
                    // Slot i is chunk (i % 32, i / 32) inside the region, offset by the region's
                    // first chunk.
                    result.cover(pixel, regionX * 32 + regionIndex % 32, regionZ * 32 + regionIndex / 32);
                }
                if (result.full(pixel)) {
                    break;
                }
            }
            return;
        }

        int[] offsets = index.offsets(regionPath(directory, regionX, regionZ));
        for (int regionIndex = 0; regionIndex < offsets.length; regionIndex++) {
            if (offsets[regionIndex] == 0) {
                continue;
            }
            int chunkMinX = regionX * REGION_SIZE + regionIndex % 32 * 16;
            int chunkMinZ = regionZ * REGION_SIZE + regionIndex / 32 * 16;
            // floorDiv maps the chunk's first and last blocks to pixel columns, clamped to the
            // tile. With minX 0 and step 8, chunk -1 spans blocks -16 to -1, which are pixels -2
            // to -1, so it is skipped. At step 4 an aligned chunk covers 4 x 4 pixels.
            int firstPixelX = Math.floorDiv(chunkMinX - tile.minX(), tile.step());
            int firstPixelZ = Math.floorDiv(chunkMinZ - tile.minZ(), tile.step());
            int lastPixelX = Math.floorDiv(chunkMinX + 15 - tile.minX(), tile.step());
            int lastPixelZ = Math.floorDiv(chunkMinZ + 15 - tile.minZ(), tile.step());
            for (int pixelZ = Math.max(firstPixelZ, 0); pixelZ <= Math.min(lastPixelZ, REGION_SIDE - 1); pixelZ++) {
                for (int pixelX = Math.max(firstPixelX, 0); pixelX <= Math.min(lastPixelX, REGION_SIDE - 1); pixelX++) {
                    result.cover(pixelZ * REGION_SIDE + pixelX, chunkMinX >> 4, chunkMinZ >> 4);
                }
            }
        }
    }

    /**
     * Builds the name that REGION_NAME parses back.
     */
    private static Path regionPath(Path directory, int regionX, int regionZ) {
        return directory.resolve("r." + regionX + "." + regionZ + ".mca");
    }

    /**
     * Caches directory listings and region headers for 30 seconds each. Failures are cached too,
     * so a missing or unreadable file is not tried again until its entry expires. LIFETIME also
     * sets how long OverviewSampler keeps finished tiles and chunk colours.
     */
    private static final class RegionIndex {
        private static final long LIFETIME = TimeUnit.SECONDS.toNanos(30L);
        private static final int[] EMPTY = new int[0];
        private record RegionFiles(long time, long[] positions) {
        }
        private record RegionHeader(long time, int[] offsets) {
        }
        private final Map<Path, RegionFiles> directories = new HashMap<>();
        private final Map<Path, RegionHeader> headers = new LinkedHashMap<>(32, 0.75f, true);

        /**
         * Returns the region coordinates, packed with ChunkPos.asLong, of every file in the
         * directory that is named like a region file.
         */
        long[] regions(Path directory) {
            long now = System.nanoTime();
            RegionFiles cached = directories.get(directory);
            if (cached != null && now - cached.time < LIFETIME) {
                return cached.positions;
            }
            long[] positions;
            try (var stream = Files.list(directory)) {
                positions = stream.map(path -> REGION_NAME.matcher(path.getFileName().toString()))
                        .filter(Matcher::matches)
                        .mapToLong(matcher -> ChunkPos.asLong(
                                Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))))
                        .toArray();
            } catch (IOException | NumberFormatException unreadable) {
                positions = new long[0];
            }
            directories.put(directory, new RegionFiles(now, positions));
            return positions;
        }

        /**
         * Returns the 1024 header entries of a region file, or an empty array when the file is
         * missing, unreadable or shorter than 4096 bytes. Entries are read as big-endian ints, the
         * buffer's default order.
         */
        int[] offsets(Path region) {
            long now = System.nanoTime();
            RegionHeader cached = headers.get(region);
            if (cached != null && now - cached.time < LIFETIME) {
                return cached.offsets;
            }
            int[] offsets = EMPTY;
            try (var channel = FileChannel.open(region, StandardOpenOption.READ)) {
                var header = ByteBuffer.allocate(4096);
                // Loops because one read may fill only part of the buffer; it stops at end of file
                // or when a read returns 0.
                while (header.hasRemaining() && channel.read(header) > 0) {
                }
                if (!header.hasRemaining()) {
                    header.flip();
                    offsets = new int[1024];
                    header.asIntBuffer().get(offsets);
                }
            } catch (IOException ignored) {
            }
            headers.put(region, new RegionHeader(now, offsets));
            // Access order makes the first key the least recently read header.
            if (headers.size() > 1024) {
                headers.remove(headers.keySet().iterator().next());
            }
            return offsets;
        }
    }

    /**
     * The dimension is part of the key because one sampler serves every dimension of a server, and
     * chunk positions repeat across dimensions.
     */
    private record ChunkColorKey(ResourceLocation dimension, long pos) {
    }

    /**
     * Null pixels record a chunk with no usable surface.
     */
    private record ChunkColors(long sampled, @Nullable int[] pixels) {
    }

    /**
     * tick is the server tick at which the sample was stored, compared against TILE_LIFETIME.
     */
    private record Sample(int tick, TilePixels tile) {
    }

    /**
     * Per-server state: tiles, pending, asked, waiting and sampledTick are used by request and its
     * server-thread callbacks, while index and overviews are used inside the worker job.
     */
    private static final class Cache {
        final Map<WorldMapTile, Sample> tiles = new LinkedHashMap<>(32, 0.75f, true);
        final Map<WorldMapTile, CompletableFuture<TilePixels>> pending = new HashMap<>();
        final Map<UUID, Integer> asked = new HashMap<>();
        final Map<UUID, Integer> waiting = new HashMap<>();
        final RegionIndex index = new RegionIndex();
        final OverviewSampler overviews = new OverviewSampler();
        /**
         * Starts at MIN_VALUE so the first request can start a job.
         */
        int sampledTick = Integer.MIN_VALUE;
    }

    /**
     * more is true while the overview sampler still has pixels to visit.
     */
    private record TilePixels(int[] pixels, boolean more) {
    }
}
