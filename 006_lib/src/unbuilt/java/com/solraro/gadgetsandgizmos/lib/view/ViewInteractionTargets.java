/*
 * Finds what a view points at for interaction. An interaction raycast gives the first candidate,
 * which becomes a Target only for a block hit whose face name resolves. Then each registered block
 * entity's Picker is asked for a hit no farther than the best found so far. Pickers live in a
 * synchronized weak map, which pick copies before looping and prunes of removed or level-less
 * entries as it goes.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Interaction hits: the raycast block hit first, then registered block-entity pickers may claim a nearer hit. */
public final class ViewInteractionTargets {
    @FunctionalInterface
    public interface Picker { @Nullable Target pick(BlockEntity surface, ViewPose pose, double maximumDistance); }

    // Weak keys so registered block entities can be collected once unloaded.
    private static final Map<BlockEntity, Picker> SURFACES = Collections.synchronizedMap(new WeakHashMap<>());
    private ViewInteractionTargets() {}

    /**
     * Registering the same block entity again replaces its picker.
     */
    public static void register(BlockEntity surface, Picker picker) { SURFACES.put(surface, picker); }

    public static @Nullable Target pick(Level level, RaycastViewSource source, ViewReference exclude, float partialTick, @Nullable UUID ignoreEntity) {
        return pick(level, source, exclude, source.viewPose(partialTick), ignoreEntity);
    }
    public static @Nullable Target pick(Level level, RaycastViewSource source, ViewReference exclude, ViewPose pose,
            @Nullable UUID ignoreEntity) {
        double max = source.interactionRange();
        ViewRaycast.Result ray = ViewRaycast.traceInteraction(level, pose, max, source.interactionFilter(), exclude, ignoreEntity);
        Target best = null;
        if ("block".equals(ray.kind())) {
            Direction face = Direction.byName(ray.face());
            if (face != null) {
                best = new Target(new ViewReference(level.dimension().location(), ray.subLevelId(), ray.localBlockPos()),
                        ray.position(), face, ray.distance(), true);
            }
        }
        // The epsilon lets a picker win a tie with the raycast, and the cap at max keeps pickers
        // within interaction range. For example, with max 5 and a ray distance of 3, pickers get
        // 3.00001.
        double bestDistance = Math.min(max, ray.distance() + 1.0E-5D);
        List<Map.Entry<BlockEntity, Picker>> surfaces;
        synchronized (SURFACES) {
            // Entries are copied under the map lock, so pickers run without holding it and
            // removals inside the loop do not disturb iteration.
            surfaces = SURFACES.entrySet().stream().map(entry -> Map.entry(entry.getKey(), entry.getValue())).toList();
        }
        for (var surface : surfaces) {
            BlockEntity blockEntity = surface.getKey();
            if (blockEntity.isRemoved() || blockEntity.getLevel() == null) { SURFACES.remove(blockEntity); continue; }
            // Skips surfaces on the other logical side, in another dimension, or rejected by the
            // source's filter for that block and its containing sub-level.
            if (blockEntity.getLevel().isClientSide != level.isClientSide
                    || !blockEntity.getLevel().dimension().equals(level.dimension())
                    || !source.interactionFilter().accepts(blockEntity.getBlockState(),
                            SableLevelApi.containingId(blockEntity))) continue;
            Target hit = surface.getValue().pick(blockEntity, pose, bestDistance);
            // Accepts only finite, non-negative hits within the budget that refer to this picker's
            // own block entity. Each accepted hit shrinks the budget, so the nearest one wins.
            if (hit != null && Double.isFinite(hit.distance()) && hit.distance() >= 0.0D && hit.distance() <= bestDistance
                    && hit.reference().equals(ViewReference.of(blockEntity))) { best = hit; bestDistance = hit.distance(); }
        }
        return best;
    }

    public record Target(ViewReference reference, Vec3 position, Direction face, double distance, boolean useBlock) {
        public BlockHitResult localHit(Level level) {
            // Maps the world-space hit position into the sub-level's local frame, so the result
            // matches the local block position.
            Vec3 local = SableTransformApi.toLocalPosition(
                    SableLevelApi.subLevel(level, reference.subLevelId()), position);
            return new BlockHitResult(local, face, reference.blockPos(), false);
        }
    }
}
