/*
 * Answers a viewer's map-tile request with a 32 by 32 grid of surface colours taken only from
 * chunks that are already loaded, and blanks every pixel too far from the anchor player. Each
 * server has its own cache that holds recent tile samples, the tick of each viewer's last answered
 * request, and the tick of the last fresh sample. With these, a viewer is answered at most once
 * every three ticks, and the server builds at most one new tile sample per tick. tile either
 * reuses a cached Sample younger than SAMPLE_LIFETIME ticks or calls sample to build one, then
 * clones and masks the pixels before replying.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;
import com.solraro.gadgetsandgizmos.lib.probe.LoadedTerrainAccess;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;

/** Serves coarse current-dimension surface colours from terrain that is already loaded. */
public final class LoadedWorldMapTerrain {
    /**
     * Cap on cached tiles per server; because the map is access-ordered, going over the cap evicts
     * the least recently used tile.
     */
    private static final int MAX_TILES = 160;
    /**
     * Age in server ticks after which a cached sample is rebuilt instead of reused.
     */
    private static final int SAMPLE_LIFETIME = 200;
    /**
     * Weak keys let a server's cache be collected once nothing else references that server.
     */
    private static final Map<MinecraftServer, Cache> CACHES = new WeakHashMap<>();

    private LoadedWorldMapTerrain() {
    }

    public static int radius(MinecraftServer server) {
        // Radius in blocks is the view distance in chunks plus one, times 16; for example, a view
        // distance of 10 gives 176.
        return (server.getPlayerList().getViewDistance() + 1) * 16;
    }

    public static CompoundTag tile(ServerPlayer viewer, ServerPlayer anchor, WorldMapTile requested, int serial) {
        // Every early return sends this tag with the tile and serial but no "Pixels" array.
        CompoundTag reply = requested.toTag();
        reply.putInt("Request", serial);
        ServerLevel level = anchor.serverLevel();
        Vec3 world = WorldSpaces.toWorldPosition(anchor, anchor.position());
        int radius = radius(viewer.server);
        // Rejects anchors on another server, tiles from another dimension, and tiles that do not
        // reach within the radius of the anchor's world position.
        if (level.getServer() != viewer.server
                || !requested.dimension().equals(level.dimension().location())
                || !requested.intersects(world.x, world.z, radius)) {
            return reply;
        }
        Cache server = CACHES.computeIfAbsent(viewer.server, ignored -> new Cache());
        int tick = viewer.server.getTickCount();
        // A viewer with no entry defaults to tick - 4, so its first request passes; after an
        // answer at tick 100, requests are refused until tick 103.
        if (tick - server.requests.getOrDefault(viewer.getUUID(), tick - 4) < 3) {
            return reply;
        }
        server.requests.put(viewer.getUUID(), tick);
        // Once the map holds 16 more entries than there are players online, entries for offline
        // players are pruned.
        if (server.requests.size() > viewer.server.getPlayerCount() + 16) {
            server.requests.keySet().removeIf(id -> viewer.server.getPlayerList().getPlayer(id) == null);
        }

        Sample sample = server.tiles.get(requested);
        if (sample == null || tick - sample.tick >= SAMPLE_LIFETIME) {
            // Only one fresh sample is built per server tick; a second missing or stale tile in
            // the same tick gets no pixels, and its viewer has already been charged for the
            // request.
            if (server.sampledTick == tick) {
                return reply;
            }
            server.sampledTick = tick;
            sample = new Sample(tick, sample(level, requested));
            server.tiles.put(requested, sample);
            if (server.tiles.size() > MAX_TILES) {
                // The iterator's first key is the least recently accessed tile, since the get
                // above counts as an access.
                server.tiles.remove(server.tiles.keySet().iterator().next());
            }
        }
        // The pixels are cloned so that masking for this anchor leaves the cached sample intact
        // for other viewers.
        int[] pixels = sample.pixels.clone();
        for (int z = 0; z < 32; z++) {
            for (int x = 0; x < 32; x++) {
                // Masking is per axis, so the visible area is a square: a pixel is kept only if
                // its column and its row both lie within radius of the anchor.
                if (Math.abs(requested.minX() + x * requested.step() - world.x) > radius
                        || Math.abs(requested.minZ() + z * requested.step() - world.z) > radius) {
                    pixels[z * 32 + x] = 0;
                }
            }
        }
        reply.putIntArray("Pixels", pixels);
        return reply;
    }

    /**
     * Each column x is walked from smaller to larger z, and each pixel is shaded against the
     * surface height of the previous pixel in that column; pixels in unloaded chunks, or with no
     * colour, stay 0.
     */
    static int[] sample(ServerLevel level, WorldMapTile requested) {
        LoadedTerrainAccess terrain = new LoadedTerrainAccess();
        terrain.beginTick(level);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int[] pixels = new int[32 * 32];
        for (int x = 0; x < 32; x++) {
            int north = Integer.MIN_VALUE;
            int worldX = requested.minX() + x * requested.step();
            for (int z = 0; z < 32; z++) {
                int worldZ = requested.minZ() + z * requested.step();
                LevelChunk chunk = terrain.chunkAt(worldX, worldZ);
                if (chunk == null) {
                    // An unloaded chunk breaks the height comparison, so the next loaded pixel is
                    // shaded NORMAL.
                    north = Integer.MIN_VALUE;
                    continue;
                }
                // Masking with & 15 gives the local chunk coordinate for negative positions too;
                // for example, -1 & 15 is 15.
                int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, worldX & 15, worldZ & 15);
                pos.set(worldX, y, worldZ);
                MapColor mapColor = chunk.getBlockState(pos).getMapColor(level, pos);
                if (mapColor != MapColor.NONE) {
                    // A surface higher than the previous pixel gets HIGH, a lower one LOW, and an
                    // equal one or the first in a run NORMAL.
                    MapColor.Brightness brightness = north == Integer.MIN_VALUE || y == north
                            ? MapColor.Brightness.NORMAL
                            : y > north ? MapColor.Brightness.HIGH : MapColor.Brightness.LOW;
                    pixels[z * 32 + x] = mapColor.calculateRGBColor(brightness);
                }
                // The height is recorded even for colourless blocks, so the next pixel is still
                // shaded against it.
                north = y;
            }
        }
        return pixels;
    }

    private static final class Cache {
        final Map<WorldMapTile, Sample> tiles = new LinkedHashMap<>(64, 0.75F, true);
        final Map<UUID, Integer> requests = new LinkedHashMap<>();
        /**
         * Starts at MIN_VALUE so that no real tick matches before the first sample.
         */
        int sampledTick = Integer.MIN_VALUE;
    }

    private record Sample(int tick, int[] pixels) {
    }
}
