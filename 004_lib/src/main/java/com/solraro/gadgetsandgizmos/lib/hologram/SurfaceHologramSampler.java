/*
 * Turns one loaded chunk into a HologramChunk: a list of blocks with chunk-local positions and
 * bitmasks of faces to draw, the biome's grass, foliage and water colours, and the rotation speeds
 * of kinetic block entities. Surface slices keep only blocks that ExteriorHologramVolume reports
 * as exposed, walking each column down from its surface. Other slices keep every non-air block in
 * range that has a visible face. Optional ore masking hides ores below the surface, and the
 * height-average helpers give the Y values that slices are built from.
 */
package com.solraro.gadgetsandgizmos.lib.hologram;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.Tags;

public final class SurfaceHologramSampler {

    private SurfaceHologramSampler() {}

    public static HologramChunk sample(ServerLevel level, ChunkPos pos, boolean mask) {
        return sample(level, pos, mask, HologramSlice.SURFACE);
    }

    private static HologramChunk sampleSurface(ServerLevel level, ChunkPos pos, boolean mask, HologramSlice slice) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
        // getChunkNow never loads a chunk, so an unloaded chunk yields an empty HologramChunk with
        // fixed default colours.
        if (chunk == null) return new HologramChunk(pos, 0x79A94E, 0x48A13B, 0x3F76E4, List.of());
        // A minY of Integer.MIN_VALUE, as in HologramSlice.SURFACE, is resolved here from this
        // chunk's own mean surface height, with sea level as the fallback.
        if (slice.minY() == Integer.MIN_VALUE) {
            double average = SurfaceHologramSampler.lowestAverageHeight(level, new HologramRegion(pos, 1), level.getSeaLevel());
            slice = HologramSlice.surface(average, level.getMinBuildHeight(), level.getMaxBuildHeight());
        }
        // One biome, sampled at the chunk centre at sea level, colours the whole chunk.
        Biome biome = level.getBiome(new BlockPos(pos.getMiddleBlockX(), level.getSeaLevel(), pos.getMiddleBlockZ())).value();

        int minY = Math.max(level.getMinBuildHeight(), slice.minY());
        ExteriorHologramVolume volume = new ExteriorHologramVolume(level, chunk, minY, slice.maxY());
        List<HologramChunk.SurfaceBlock> blocks = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int surfaceY = volume.surfaceHeight(x, z);
                // Each column starts at the lower of its surface and the slice top, then walks
                // down to minY.
                for (int y = Math.min(surfaceY, slice.maxY() - 1); y >= minY; y--) {
                    cursor.set(pos.getMinBlockX() + x, y, pos.getMinBlockZ() + z);
                    BlockState state = volume.getBlockState(cursor);
                    // Air, invisible blocks without fluid, and blocks the volume does not report
                    // as exposed are skipped.
                    if (state.isAir() || (state.getRenderShape() == RenderShape.INVISIBLE && state.getFluidState().isEmpty()) || !volume.exposed(cursor)) {
                        continue;
                    }

                    int faces = 0;
                    // faces gets one bit per Direction ordinal (DOWN 0, UP 1, NORTH 2, SOUTH 3,
                    // WEST 4, EAST 5). A block showing only its top and east faces gets 2 + 32 =
                    // 34.
                    for (Direction dir : Direction.values()) {
                        cursor.relative(dir);
                        // The volume serves as the block getter, so neighbour lookups in the
                        // visibility check go through it.
                        if (volume.exposesFace(cursor, dir) && HologramFaceVisibility.shouldRenderFace(state, volume, cursor, dir, true)) {
                            faces |= 1 << dir.ordinal();
                        }
                    }
                    if (faces != 0) {
                        state = SurfaceHologramSampler.maskOre(state, y, surfaceY, mask);
                        blocks.add(new HologramChunk.SurfaceBlock(new BlockPos(x, y, z), state, faces));
                        // At 65536 blocks, sampling stops and the chunk is returned with what it
                        // holds so far; later columns are left out.
                        if (blocks.size() >= 65536) {
                            return snapshot(chunk, biome.getGrassColor(pos.getMiddleBlockX(), pos.getMiddleBlockZ()), biome.getFoliageColor(), biome.getWaterColor(), blocks);
                        }
                    }
                }
            }
        }

        return snapshot(chunk, biome.getGrassColor(pos.getMiddleBlockX(), pos.getMiddleBlockZ()), biome.getFoliageColor(), biome.getWaterColor(), blocks);
    }

    /**
     * Averages each column's surface height plus one (the top of its highest visible or fluid
     * block) over the loaded chunks in the region. Columns with no such block are skipped, and the
     * fallback is used when no sample remains. Surfaces at 63 and 65 give 65.
     */
    public static double averageHeight(ServerLevel level, HologramRegion region, double fallback) {
        long total = 0;
        int samples = 0;
        for (int chunkX = region.minX(); chunkX <= region.maxX(); chunkX++) {
            for (int chunkZ = region.minZ(); chunkZ <= region.maxZ(); chunkZ++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null) continue;
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        int y = surfaceHeight(chunk, x, z, level.getMinBuildHeight());
                        if (y >= level.getMinBuildHeight()) {
                            total += y + 1L;
                            samples++;
                        }
                    }
                }
            }
        }
        return samples == 0 ? fallback : (double) total / samples;
    }

    /**
     * Like averageHeight, but averages each loaded chunk separately and returns the lowest chunk
     * mean, so a single low chunk pulls the result down.
     */
    public static double lowestAverageHeight(ServerLevel level, HologramRegion region, double fallback) {
        double lowest = Double.POSITIVE_INFINITY;
        for (int chunkX = region.minX(); chunkX <= region.maxX(); chunkX++) {
            for (int chunkZ = region.minZ(); chunkZ <= region.maxZ(); chunkZ++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null) continue;

                long total = 0;
                int samples = 0;
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        int y = surfaceHeight(chunk, x, z, level.getMinBuildHeight());
                        if (y >= level.getMinBuildHeight()) {
                            total += y + 1L;
                            samples++;
                        }
                    }
                }
                if (samples > 0) lowest = Math.min(lowest, (double) total / samples);
            }
        }
        return Double.isFinite(lowest) ? lowest : fallback;
    }

    public static HologramChunk sample(ServerLevel level, ChunkPos pos, boolean mask, HologramSlice slice) {
        // Surface slices go to sampleSurface; the rest of this method handles cutaways.
        if (slice.surface()) return SurfaceHologramSampler.sampleSurface(level, pos, mask, slice);
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
        if (chunk == null) return new HologramChunk(pos, 0x79A94E, 0x48A13B, 0x3F76E4, List.of());

        Biome biome = level.getBiome(new BlockPos(pos.getMiddleBlockX(), level.getSeaLevel(), pos.getMiddleBlockZ())).value();

        // Clip the slice to the world's build height.
        int minY = Math.max(slice.minY(), level.getMinBuildHeight());
        int maxY = Math.min(slice.maxY(), level.getMaxBuildHeight());
        List<HologramChunk.SurfaceBlock> blocks = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Used only for ore masking here; the cutaway does not stop at the surface.
                int surfaceY = SurfaceHologramSampler.surfaceHeight(chunk, x, z, level.getMinBuildHeight());

                // Every non-air block in the slice counts, including buried ones; the face checks
                // decide what shows.
                for (int y = maxY - 1; y >= minY; y--) {
                    cursor.set(pos.getMinBlockX() + x, y, pos.getMinBlockZ() + z);
                    BlockState state = chunk.getBlockState(cursor);
                    if (state.isAir()) continue;

                    int faces = 0;
                    for (Direction dir : Direction.values()) {
                        BlockPos next = cursor.relative(dir);
                        // A neighbour is included only when it lies inside the slice and its chunk
                        // is loaded. Otherwise the face is drawn, closing the cut at the slice
                        // ends and along unloaded chunks.
                        LevelChunk neighbor = level.getChunkSource().getChunkNow(next.getX() >> 4, next.getZ() >> 4);
                        boolean included = slice.contains(next.getY()) && neighbor != null;
                        if (HologramFaceVisibility.shouldRenderFace(state, level, cursor, dir, included)) {
                            faces |= 1 << dir.ordinal();
                        }
                    }

                    if (faces != 0) {
                        blocks.add(new HologramChunk.SurfaceBlock(new BlockPos(x, y, z), maskOre(state, y, surfaceY, mask), faces));
                    }
                }
            }
        }

        return snapshot(chunk, biome.getGrassColor(pos.getMiddleBlockX(), pos.getMiddleBlockZ()), biome.getFoliageColor(), biome.getWaterColor(), blocks);
    }

    /**
     * Block positions are chunk-local, so X and Z are shifted by the chunk origin to find the
     * block entity, while Y is already a world Y. At most 4096 speeds are kept, keyed by local
     * position, and non-finite speeds are dropped.
     */
    private static HologramChunk snapshot(LevelChunk chunk, int grass, int foliage, int water, List<HologramChunk.SurfaceBlock> blocks) {
        Map<BlockPos, Float> speeds = new LinkedHashMap<>();
        for (HologramChunk.SurfaceBlock block : blocks) {
            if (!block.state().hasBlockEntity() || speeds.size() >= 4096) continue;
            BlockPos world = block.pos().offset(chunk.getPos().getMinBlockX(), 0, chunk.getPos().getMinBlockZ());
            if (chunk.getBlockEntity(world) instanceof KineticBlockEntity kinetic && Float.isFinite(kinetic.getSpeed())) {
                speeds.put(block.pos(), kinetic.getSpeed());
            }
        }
        return new HologramChunk(chunk.getPos(), grass, foliage, water, blocks, speeds);
    }

    /**
     * Starts at the WORLD_SURFACE heightmap and steps down past blocks that render nothing and
     * hold no fluid. It returns the Y of the first visible or fluid block, or minY - 1 when the
     * column has none, which callers check for.
     */
    static int surfaceHeight(LevelChunk chunk, int x, int z, int minY) {
        int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        while (y >= minY) {
            BlockState state = chunk.getBlockState(new BlockPos(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z));
            if (state == null || state.getRenderShape() != RenderShape.INVISIBLE || !state.getFluidState().isEmpty()) break;
            y--;
        }
        return y;
    }

    /**
     * Masking applies only below the column's surface. A block counts as ore if it is tagged as
     * ore, named *_ore or ancient_debris. It becomes deepslate below y 0 or when its name contains
     * deepslate, and stone otherwise, so diamond_ore at y 12 turns to stone.
     */
    public static BlockState maskOre(BlockState state, int y, int surfaceY, boolean mask) {
        if (!mask || y >= surfaceY) return state;
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String path = key.getPath();
        if (!state.is(Tags.Blocks.ORES) && !path.endsWith("_ore") && !path.equals("ancient_debris")) {
            return state;
        }
        return (y < 0 || path.contains("deepslate") ? Blocks.DEEPSLATE : Blocks.STONE).defaultBlockState();
    }
}
