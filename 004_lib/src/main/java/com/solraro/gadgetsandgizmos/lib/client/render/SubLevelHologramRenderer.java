/*
 * Draws a hologram for each client sublevel that intersects a sliced region, and keeps sampled
 * chunk data for each sublevel across frames. Each call finds the intersecting sublevels and
 * rebuilds a Body when the requested render mode changes. It then resamples a few chunks and hulls
 * within small per-call budgets, drops chunks that are no longer loaded, and draws the cached
 * chunks under the sublevel's world transform. sample maps each non-air block into world space to
 * find faces on the region edge or the hull exterior, and hull gathers the block bounds and the
 * opaque in-region blocks. Bodies not reached in a call are closed and removed, and close releases
 * all of them.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.geometry.ExteriorHull;
import com.solraro.gadgetsandgizmos.lib.hologram.HologramChunk;
import com.solraro.gadgetsandgizmos.lib.hologram.HologramFaceVisibility;
import com.solraro.gadgetsandgizmos.lib.hologram.HologramRegion;
import com.solraro.gadgetsandgizmos.lib.hologram.HologramResolution;
import com.solraro.gadgetsandgizmos.lib.hologram.HologramSlice;
import com.solraro.gadgetsandgizmos.lib.hologram.SurfaceHologramSampler;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Owns one cached hologram payload per visible sublevel, rendered with that sublevel's world transform. */
public final class SubLevelHologramRenderer implements AutoCloseable {
    /**
     * Keyed by sublevel UUID; each Body owns a projection renderer that must be closed whenever
     * its entry is replaced or removed.
     */
    private final Map<UUID, Body> bodies = new HashMap<>();

    /**
     * Uses every intersecting sublevel at FULL resolution, with neither retained nor static
     * models.
     */
    public void render(PoseStack poses, MultiBufferSource buffers, Vec3 camera, HologramRegion region,
                       HologramSlice slice, boolean maskOres, float partialTick, long revision,
                       HologramBlockEntityRenderer blockEntityRenderer) {
        // The always-true predicate lets every intersecting sublevel through.
        render(poses, buffers, camera, region, slice, maskOres, partialTick, revision,
                blockEntityRenderer, body -> true);
    }

    /** Renders the block models only, without a block entity renderer. */
    public void renderBaseModels(PoseStack poses, MultiBufferSource buffers, Vec3 camera, HologramRegion region,
                                 HologramSlice slice, boolean maskOres, float partialTick, long revision,
                                 Predicate<ClientSubLevel> visible) {
        render(poses, buffers, camera, region, slice, maskOres, partialTick, revision, null, visible);
    }

    /**
     * Live model data follows from whether blockEntityRenderer is non-null, so passing null here
     * selects the same Body mode as renderBaseModels.
     */
    public void render(PoseStack poses, MultiBufferSource buffers, Vec3 camera, HologramRegion region,
                       HologramSlice slice, boolean maskOres, float partialTick, long revision,
                       HologramBlockEntityRenderer blockEntityRenderer, Predicate<ClientSubLevel> visible) {
        render(poses, buffers, camera, region, slice, maskOres, partialTick, revision,
                blockEntityRenderer, visible, false, false, HologramResolution.FULL);
    }

    /** Renders with retained model data. */
    public void renderRetainedModels(PoseStack poses, MultiBufferSource buffers, Vec3 camera, HologramRegion region,
                                     HologramSlice slice, boolean maskOres, float partialTick, long revision,
                                     HologramBlockEntityRenderer blockEntityRenderer, Predicate<ClientSubLevel> visible) {
        render(poses, buffers, camera, region, slice, maskOres, partialTick, revision,
                blockEntityRenderer, visible, true, false, HologramResolution.FULL);
    }

    /** Renders only the exterior hull of each sublevel as static models. */
    public void renderExteriorModels(PoseStack poses, MultiBufferSource buffers, Vec3 origin, HologramRegion region,
                                     HologramSlice slice, boolean maskOres, float partialTick, long revision,
                                     HologramBlockEntityRenderer blockEntityRenderer, Predicate<ClientSubLevel> visible) {
        renderExteriorModels(poses, buffers, origin, region, slice, maskOres, partialTick, revision,
                blockEntityRenderer, visible, HologramResolution.FULL);
    }

    /**
     * Static models need a hull first, so a sublevel stays hidden until its hull has been built
     * within the one-hull-per-call budget.
     */
    public void renderExteriorModels(PoseStack poses, MultiBufferSource buffers, Vec3 origin, HologramRegion region,
                                     HologramSlice slice, boolean maskOres, float partialTick, long revision,
                                     HologramBlockEntityRenderer blockEntityRenderer,
                                     Predicate<ClientSubLevel> visible, HologramResolution resolution) {
        render(poses, buffers, origin, region, slice, maskOres, partialTick, revision,
                blockEntityRenderer, visible, true, true, resolution);
    }

    /**
     * The block entity renderer's presence, includeModelData and staticModels together select the
     * Body kind; a change in any of them between calls rebuilds that sublevel's Body and discards
     * its cached chunks and hull.
     */
    private void render(PoseStack poses, MultiBufferSource buffers, Vec3 camera, HologramRegion region,
                        HologramSlice slice, boolean maskOres, float partialTick, long revision,
                        HologramBlockEntityRenderer blockEntityRenderer, Predicate<ClientSubLevel> visible,
                        boolean includeModelData, boolean staticModels, HologramResolution resolution) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no client level, nothing is drawn and bodies are not pruned either.
        if (minecraft.level == null) return;

        // Only sublevels intersecting the sliced region are rendered.
        var visibleBounds = region.bounds(Math.max(-30_000_000, slice.minY()), Math.min(30_000_000, slice.maxY()));
        // Holds UUIDs handled in this call; any Body whose UUID is missing here is closed at the
        // end.
        var seen = new HashSet<UUID>();
        // Both budgets are shared by all sublevels in one call, so at most two chunk samples and
        // one hull are built in total; with three sublevels needing hulls, two wait for later
        // frames while their older data keeps being drawn.
        int chunkBudget = 2;
        int hullBudget = 1;
        for (SubLevel level : SableTransformApi.intersecting(minecraft.level, visibleBounds)) {
            // Sublevels rejected here are never added to seen, so their existing Body is closed
            // and dropped at the end of this call.
            if (!(level instanceof ClientSubLevel clientLevel) || clientLevel.isRemoved() || !visible.test(clientLevel)) continue;
            UUID key = clientLevel.getUniqueId();
            seen.add(key);
            Body body = bodies.get(key);
            // A Body is reused only when all three mode flags match this call.
            if (body == null || body.liveModelData != (blockEntityRenderer != null)
                    || body.retainedModelData != includeModelData || body.exterior != staticModels) {
                if (body != null) body.renderer.close();
                body = new Body(key, blockEntityRenderer != null, includeModelData, staticModels);
                bodies.put(key, body);
            }
            // Cached data is refreshed every 20 ticks; the budgets spread the work over frames.
            long gameTick = minecraft.level.getGameTime();
            // A new slice or ore-mask setting invalidates every cached chunk and the hull, while a
            // changed region alone only forces a hull rebuild below.
            if (body.slice == null || !body.slice.equals(slice) || body.masked != maskOres) {
                body.chunks.clear();
                body.hull = null;
                body.slice = slice;
                body.masked = maskOres;
            }
            // The hull is rebuilt when missing, when at least 20 ticks old, or when the region
            // differs; a hull built at tick 100 is reused through tick 119.
            if (staticModels && hullBudget > 0 && (body.hull == null
                    || gameTick - body.hullTick >= 20L || !region.equals(body.hullRegion))) {
                body.hull = hull(clientLevel, region, slice, partialTick);
                body.hullTick = gameTick;
                body.hullRegion = region;
                hullBudget--;
            }
            // A static Body with no hull draws nothing this frame, which happens right after a
            // slice change until the hull budget reaches it.
            if (staticModels && body.hull == null) continue;
            // Boxed Long keys match the keys of body.chunks, so retainAll below compares like with
            // like.
            var livePlotChunks = new HashSet<Long>();
            for (PlotChunkHolder holder : clientLevel.getPlot().getLoadedChunks()) {
                LevelChunk chunk = holder.getChunk();
                if (chunk == null) continue;
                long chunkKey = chunk.getPos().toLong();
                livePlotChunks.add(chunkKey);
                Cached cached = body.chunks.get(chunkKey);
                // Chunks are refreshed in the plot's loaded-chunk order until the budget runs out,
                // and chunks never sampled stay absent from the drawn list.
                if (chunkBudget > 0 && (cached == null || gameTick - cached.tick >= 20L)) {
                    // Non-static bodies never build a hull, so they pass null here and sample
                    // treats every face as hull-visible.
                    HologramChunk sampled = sample(clientLevel, chunk, region, slice, maskOres, partialTick, body.hull);
                    // Keep the previous chunk when its surface is unchanged.
                    body.chunks.put(chunkKey, new Cached(gameTick,
                            cached != null && sampled.hasSameSurface(cached.chunk) ? cached.chunk : sampled));
                    // The new entry always carries the current tick, even when the old chunk
                    // object is kept, so the next resample of this chunk waits another 20 ticks.
                    chunkBudget--;
                }
            }
            // Drop cached chunks that are no longer loaded in the plot.
            body.chunks.keySet().retainAll(livePlotChunks);
            // The plot's center block is the pivot used in sample and the origin handed to the
            // renderers, so chunk geometry is laid out relative to it.
            BlockPos anchor = clientLevel.getPlot().getCenterBlock();
            var frame = SubLevelClientRenderApi.worldFrame(minecraft.level, anchor.getCenter(), clientLevel, partialTick);
            poses.pushPose();
            try {
                // Translation is relative to the camera, and the subtraction happens in doubles
                // before the pose stack stores it.
                poses.translate(
                        frame.position().x - camera.x,
                        frame.position().y - camera.y,
                        frame.position().z - camera.z);
                // Applied after the translation and before the scale, so vertices are scaled, then
                // rotated, then moved, which is the same order sample uses to place blocks in
                // world space.
                poses.mulPose(frame.orientation());
                poses.scale((float) frame.scale().x, (float) frame.scale().y, (float) frame.scale().z);
                // The order comes from the HashMap, so chunk draw order is unspecified.
                var chunkList = body.chunks.values().stream().map(Cached::chunk).toList();
                body.renderer.render(poses, buffers, anchor.getCenter(), chunkList, revision, resolution);
                // Block entities are drawn under the same pose as the chunk models.
                if (blockEntityRenderer != null) {
                    blockEntityRenderer.render(poses, buffers, anchor.getCenter(), chunkList, key, partialTick);
                }
            } finally {
                // Popping in finally keeps the pose stack balanced even if a renderer throws.
                poses.popPose();
            }
        }
        // Closes the renderer of every Body not reached this call before removing it.
        bodies.entrySet().removeIf(entry -> {
            if (seen.contains(entry.getKey())) return false;
            entry.getValue().renderer.close();
            return true;
        });
    }

    /**
     * Maps each non-air block of one plot chunk into world space: its offset from the plot center
     * is scaled, transformed by the frame orientation and moved by the frame position. A face bit
     * is set when HologramFaceVisibility allows it and either the neighbour one scaled, rotated
     * step away leaves the region or the hull marks that face visible. Blocks with no bits are
     * dropped, the state may be replaced by ore masking against the world surface height of that
     * column, and positions are stored chunk-local in X and Z with absolute Y.
     */
    private static HologramChunk sample(ClientSubLevel clientLevel, LevelChunk chunk, HologramRegion region,
                                        HologramSlice slice, boolean maskOres, float partialTick,
                                        ExteriorHull hull) {
        Minecraft minecraft = Minecraft.getInstance();
        java.util.List<HologramChunk.SurfaceBlock> blocks = new ArrayList<>();
        var orthographic = region.bounds(Math.max(-30_000_000, slice.minY()), Math.min(30_000_000, slice.maxY()));
        BlockPos pivot = clientLevel.getPlot().getCenterBlock();
        var frame = SubLevelClientRenderApi.worldFrame(minecraft.level, pivot.getCenter(), clientLevel, partialTick);
        Quaterniond inverse = new Quaterniond(frame.orientation());
        Vector3d scratch = new Vector3d();
        // Holds one world-space neighbour step per Direction ordinal; for example UP with scale
        // (1, 2, 1) starts as (0, 2, 0) before rotation.
        Vector3d[] neighborDirections = new Vector3d[Direction.values().length];
        for (Direction direction : Direction.values()) {
            neighborDirections[direction.ordinal()] = inverse.transform(new Vector3d(
                    direction.getStepX() * frame.scale().x,
                    direction.getStepY() * frame.scale().y,
                    direction.getStepZ() * frame.scale().z));
        }
        chunk.findBlocks(state -> !state.isAir(), (position, state) -> {
            // At most 65,536 surface blocks are kept per chunk, and later blocks are ignored.
            if (blocks.size() >= 65_536) return;
            scratch.set(
                    (position.getX() - pivot.getX()) * frame.scale().x,
                    (position.getY() - pivot.getY()) * frame.scale().y,
                    (position.getZ() - pivot.getZ()) * frame.scale().z);
            inverse.transform(scratch).add(frame.position().x, frame.position().y, frame.position().z);
            // Skip blocks whose world position lies outside the region.
            if (!orthographic.contains(scratch.x, scratch.y, scratch.z)) return;

            // A face is kept where the neighbour leaves the region or the hull marks it visible.
            int mask = 0;
            // 63 sets all six face bits, so without a hull only shouldRenderFace decides each
            // face.
            int hullFaces = hull == null ? 63 : hull.visibleFaces(
                    position.getX(), position.getY(), position.getZ());
            for (Direction direction : Direction.values()) {
                Vector3d neighborDirection = neighborDirections[direction.ordinal()];
                boolean included = orthographic.contains(scratch.x + neighborDirection.x,
                        scratch.y + neighborDirection.y,
                        scratch.z + neighborDirection.z);
                // Face bits are indexed by Direction ordinal, for both the hull mask and the
                // stored mask.
                if ((!included || (hullFaces & (1 << direction.ordinal())) != 0)
                        && HologramFaceVisibility.shouldRenderFace(state, clientLevel.getLevel(),
                        position, direction, included)) {
                    mask |= 1 << direction.ordinal();
                }
            }
            if (mask == 0) return;
            // If the world chunk under the block's world position is not loaded, Integer.MAX_VALUE
            // is passed as the surface height to maskOre.
            int surfaceY = minecraft.level.hasChunkAt(BlockPos.containing(scratch.x, scratch.y, scratch.z))
                    ? minecraft.level.getHeight(Heightmap.Types.WORLD_SURFACE,
                    (int) Math.floor(scratch.x), (int) Math.floor(scratch.z))
                    : Integer.MAX_VALUE;
            BlockState visibleState = SurfaceHologramSampler.maskOre(state, (int) Math.floor(scratch.y),
                    surfaceY, maskOres);
            // Masking with 15 keeps X and Z inside the chunk even for negative coordinates, for
            // example -3 becomes 13.
            blocks.add(new HologramChunk.SurfaceBlock(new BlockPos(
                    position.getX() & 15, position.getY(), position.getZ() & 15), visibleState, mask));
        });
        return new HologramChunk(chunk.getPos(), 0x79A94E, 0x48A13B, 0x3F76E4, blocks);
    }

    /**
     * Scans every loaded plot chunk. The bounds cover all non-air blocks, in or out of the region,
     * but the opaque set holds only blocks whose world position lies in the region and which
     * HologramBlockModels reports as opaque. Bounds and keys use plot coordinates, the same ones
     * sample passes to visibleFaces.
     */
    private static ExteriorHull hull(ClientSubLevel clientLevel, HologramRegion region,
                                     HologramSlice slice, float partialTick) {
        var opaque = new LongOpenHashSet();
        // One-element-per-axis arrays let the findBlocks lambda update the running bounds, since
        // it cannot assign captured locals.
        int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] max = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        var orthographic = region.bounds(Math.max(-30_000_000, slice.minY()), Math.min(30_000_000, slice.maxY()));
        var pivot = clientLevel.getPlot().getCenterBlock();
        var frame = SubLevelClientRenderApi.worldFrame(clientLevel.getLevel(), pivot.getCenter(),
                clientLevel, partialTick);
        var inverse = new org.joml.Quaterniond(frame.orientation());
        var scratch = new org.joml.Vector3d();
        for (var holder : clientLevel.getPlot().getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            if (chunk == null) continue;
            chunk.findBlocks(state -> !state.isAir(), (position, state) -> {
                min[0] = Math.min(min[0], position.getX());
                min[1] = Math.min(min[1], position.getY());
                min[2] = Math.min(min[2], position.getZ());
                max[0] = Math.max(max[0], position.getX());
                max[1] = Math.max(max[1], position.getY());
                max[2] = Math.max(max[2], position.getZ());
                scratch.set((position.getX() - pivot.getX()) * frame.scale().x,
                        (position.getY() - pivot.getY()) * frame.scale().y,
                        (position.getZ() - pivot.getZ()) * frame.scale().z);
                inverse.transform(scratch).add(frame.position().x, frame.position().y, frame.position().z);
                if (orthographic.contains(scratch.x, scratch.y, scratch.z)
                        && HologramBlockModels.opaque(state, clientLevel.getLevel(), position)) {
                    opaque.add(position.asLong());
                }
            });
        }
        // A minimum still at Integer.MAX_VALUE means no non-air block was visited, so the hull is
        // empty and has no opaque cells.
        if (min[0] == Integer.MAX_VALUE) return new ExteriorHull(0, 0, 0, 0, 0, 0, (x, y, z) -> false);
        // The predicate looks cells up in opaque, keyed by BlockPos.asLong of plot coordinates.
        return new ExteriorHull(min[0], min[1], min[2], max[0], max[1], max[2],
                (x, y, z) -> opaque.contains(BlockPos.asLong(x, y, z)));
    }

    @Override
    public void close() {
        // Every owned renderer is closed before the map is emptied.
        bodies.values().forEach(body -> body.renderer.close());
        bodies.clear();
    }

    /**
     * Holds per-sublevel render state: the mode flags checked in render, the hull with the tick
     * and region it was built for, and sampled chunks valid for the stored slice and mask setting.
     */
    private static final class Body {
        private final HologramProjectionRenderer renderer;
        private final boolean liveModelData;
        private final boolean retainedModelData;
        private final boolean exterior;
        private ExteriorHull hull;
        private long hullTick;
        private HologramRegion hullRegion;
        /**
         * Keyed by ChunkPos.toLong of the plot chunk.
         */
        private final Map<Long, Cached> chunks = new HashMap<>();
        private HologramSlice slice;
        private boolean masked;

        private Body(UUID id, boolean liveModelData, boolean retainedModelData, boolean exterior) {
            this.liveModelData = liveModelData;
            this.retainedModelData = retainedModelData;
            this.exterior = exterior;
            // Exterior takes precedence over retained model data, which takes precedence over the
            // live-data constructor.
            this.renderer = exterior ? HologramProjectionRenderer.staticModels(id)
                    : retainedModelData ? HologramProjectionRenderer.retainedModels(id)
                    : new HologramProjectionRenderer(id, liveModelData);
        }
    }

    /**
     * Pairs a sampled chunk with the game tick it was last refreshed, which drives the 20-tick
     * refresh check.
     */
    private record Cached(long tick, HologramChunk chunk) {}
}
