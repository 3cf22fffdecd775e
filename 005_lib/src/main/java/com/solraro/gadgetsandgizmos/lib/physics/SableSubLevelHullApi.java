/*
 * Tests whether a world-space point lies inside the convex hull of a sub-level's blocks. contains
 * maps the point into plot-local coordinates and rejects it early against the plot bounding box.
 * It then takes a hull from a per-thread cache keyed by sub-level, reusing it while the recorded
 * list of chunk sections and collision revisions still equals the current one. Otherwise build
 * gathers the loaded blocks and hulls the top and bottom of every block-corner column. A null
 * hull, as for oversized bodies, makes every query answer false.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import com.solraro.gadgetsandgizmos.lib.discovery.SubLevelBlockEntityCollector;
import com.solraro.gadgetsandgizmos.lib.geometry.ConvexHull3d;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class SableSubLevelHullApi {
    /**
     * Equals 131072 blocks; bodies with more get no hull.
     */
    private static final int MAX_BLOCKS = 1 << 17;

    /**
     * Each thread keeps its own map, so no locking is needed, and the weak keys let an entry go
     * once its SubLevel is otherwise unreachable.
     */
    private static final ThreadLocal<Map<SubLevel, CachedHull>> CACHE = ThreadLocal.withInitial(WeakHashMap::new);

    private SableSubLevelHullApi() {}

    public static boolean contains(final SubLevel body, final Vec3 worldPoint) {
        if (body == null || body.isRemoved() || body.getPlot() == null) {
            return false;
        }

        final Vec3 point = body.logicalPose().transformPositionInverse(worldPoint);
        final BoundingBox3ic bounds = body.getPlot().getBoundingBox();
        // The max faces get +1 because a block at maxX fills up to maxX + 1; with maxX 5, x = 6.0
        // still passes.
        if (bounds == null || point.x < bounds.minX() || point.x > bounds.maxX() + 1
                || point.y < bounds.minY() || point.y > bounds.maxY() + 1
                || point.z < bounds.minZ() || point.z > bounds.maxZ() + 1) {
            return false;
        }

        final List<Section> sections = sections(body);
        // A null section list (an unloaded chunk, a section without a revision, or no sections at
        // all) answers false without touching the cache.
        if (sections == null) return false;
        // Rebuild the hull whenever any section or its collision revision changed
        CachedHull cached = CACHE.get().get(body);
        // Compares the Section records in order, so a changed revision, an added section or a
        // removed section all force a rebuild.
        if (cached == null || !cached.sections.equals(sections)) {
            // A null hull is cached too, so an oversized body is not rescanned until its sections
            // change.
            cached = new CachedHull(sections, build(body));
            CACHE.get().put(body, cached);
        }
        return cached.hull != null && cached.hull.contains(point.x, point.y, point.z);
    }

    private static @Nullable List<Section> sections(final SubLevel body) {
        final List<Section> res = new ArrayList<>();
        for (final PlotChunkHolder holder : body.getPlot().getLoadedChunks()) {
            final LevelChunk chunk = holder.getChunk();
            if (chunk == null) return null;
            for (final LevelChunkSection section : chunk.getSections()) {
                // Every section must carry a collision revision; without one there is nothing to
                // key the cache on.
                if (!(section instanceof CollisionBlockIndex.Revision revision)) {
                    return null;
                }
                res.add(new Section(section, revision.collisionBlockRevision()));
            }
        }
        return res.isEmpty() ? null : res;
    }

    private static @Nullable ConvexHull3d build(final SubLevel body) {
        // Fetch one more than the limit to detect oversized bodies
        final List<SubLevelBlockEntityCollector.LoadedBlock> blocks =
                SubLevelBlockEntityCollector.getLoadedBlocks(body, MAX_BLOCKS + 1);
        // Since at most MAX_BLOCKS + 1 are fetched, a size above the limit means the body is too
        // large, not merely full.
        if (blocks.size() > MAX_BLOCKS) return null;

        // Per block corner column, keep only the lowest and highest extent as hull candidates
        final Map<Long, int[]> columns = new LinkedHashMap<>();
        for (final SubLevelBlockEntityCollector.LoadedBlock block : blocks) {
            final BlockPos pos = block.position();
            for (int x = 0; x <= 1; x++) {
                for (int z = 0; z <= 1; z++) {
                    // Y is fixed at 0, so the key names only the (x, z) corner column; each block
                    // adds its four corners.
                    final long key = BlockPos.asLong(pos.getX() + x, 0, pos.getZ() + z);
                    final int[] heights = columns.computeIfAbsent(key, ignored -> new int[]{pos.getY(), pos.getY() + 1});
                    heights[0] = Math.min(heights[0], pos.getY());
                    // Blocks at y 3 and y 7 in one column leave heights {3, 8}, the bottom of the
                    // lower block and the top of the upper one.
                    heights[1] = Math.max(heights[1], pos.getY() + 1);
                }
            }
        }
        final List<ConvexHull3d.Point> points = new ArrayList<>();
        // Points between a column's ends cannot be hull vertices, so two points per column are
        // enough.
        columns.forEach((key, heights) -> {
            final BlockPos pos = BlockPos.of(key);
            points.add(new ConvexHull3d.Point(pos.getX(), heights[0], pos.getZ()));
            points.add(new ConvexHull3d.Point(pos.getX(), heights[1], pos.getZ()));
        });
        return ConvexHull3d.of(points);
    }

    private record Section(LevelChunkSection section, long revision) {}

    private record CachedHull(List<Section> sections, @Nullable ConvexHull3d hull) {}
}
