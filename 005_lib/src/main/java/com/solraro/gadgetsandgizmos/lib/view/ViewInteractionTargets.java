/*
 * Finds what a view source's ray hits. The ordinary world trace runs first, then every block
 * entity that registered a Picker, keeping the nearest valid hit. Pickers are held weakly per
 * block entity, and removed or level-less entities are purged during picks. Each later surface is
 * offered only the distance left after earlier hits, so it wins only by being at least as close.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;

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

/** Opt-in BlockEntity ray targets layered on top of ordinary Minecraft interaction. */
public final class ViewInteractionTargets {
    private static final Map<BlockEntity, Picker> SURFACES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ViewInteractionTargets() {}

    /**
     * Replaces any picker already registered for this entity.
     */
    public static void register(BlockEntity entity, Picker picker) { SURFACES.put(entity, picker); }

    /** Layers a second picker over an existing one; the second wins when it hits
        within the first one's distance. */
    public static void registerAdditional(BlockEntity entity, Picker picker) {
        // Locking the synchronized map makes the read and the replace one step relative to other
        // registrations and to the snapshot taken in pick.
        synchronized (SURFACES) {
            Picker prior = SURFACES.get(entity);
            if (prior == null) { register(entity, picker); return; }
            SURFACES.put(entity, (target, pose, range) -> {
                Target low = prior.pick(target, pose, range);
                // With range 5 and the first picker hitting at 3, the second searches only to 3.
                // If it misses, the first hit at 3 is returned.
                Target high = picker.pick(target, pose, low == null ? range : Math.min(range, low.distance()));
                return high == null ? low : high;
            });
        }
    }

    @Nullable public static Target pick(Level level, RaycastViewSource source, ViewReference reference,
                                        float partialTick, @Nullable UUID actor) {
        return pick(level, source, reference, source.viewPose(partialTick), actor);
    }

    /** Picks with an explicit, already resolved frame. */
    @Nullable public static Target pick(Level level, RaycastViewSource source, ViewReference reference,
                                        ViewPose pose, @Nullable UUID actor) {
        double requestedRange = source.interactionRange();
        var mixed = ViewRaycast.traceInteraction(level, pose, requestedRange,
                source.interactionFilter(), reference, actor);
        Target nearest = null;
        if ("block".equals(mixed.kind())) {
            Direction face = Direction.byName(mixed.face());
            if (face != null) nearest = new Target(new ViewReference(level.dimension().location(),
                    mixed.subLevelId(), mixed.localBlockPos()), mixed.position(), face, mixed.distance(), true);
        }
        // The small epsilon lets a surface at exactly the block hit's distance still replace it; a
        // block at 2.0 admits surfaces up to 2.00001.
        double range = Math.min(requestedRange, mixed.distance() + 1.0e-5);
        record Entry(BlockEntity entity, Picker picker) {}
        List<Entry> entries;
        // Copies the entries under the lock so pickers run unlocked and the removals below cannot
        // disturb iteration.
        synchronized (SURFACES) { entries = SURFACES.entrySet().stream().map(e -> new Entry(e.getKey(), e.getValue())).toList(); }
        for (Entry entry : entries) {
            BlockEntity entity = entry.entity();
            if (entity.isRemoved() || entity.getLevel() == null) { SURFACES.remove(entity); continue; }
            // Only surfaces on the caller's logical side and dimension may be picked.
            if (entity.getLevel().isClientSide != level.isClientSide
                    || !entity.getLevel().dimension().equals(level.dimension())
                    || !source.interactionFilter().accepts(level, entity.getBlockState(),
                        WorldSpaces.containingId(entity))) continue;
            Target candidate = entry.picker().pick(entity, pose, range);
            // Rejects NaN, infinite, negative or out-of-range distances, and targets that name a
            // different block. A distance equal to the current range passes, so a later surface at
            // the same distance replaces the earlier hit.
            if (candidate != null && Double.isFinite(candidate.distance())
                    && !(candidate.distance() < 0) && !(candidate.distance() > range)
                    && candidate.reference().equals(ViewReference.of(entity))) {
                // Shrinking the range means only strictly farther candidates are rejected after
                // this.
                nearest = candidate; range = candidate.distance();
            }
        }
        return nearest;
    }

    @FunctionalInterface
    public interface Picker {
        @Nullable Target pick(BlockEntity entity, ViewPose pose, double maxDistance);
    }

    public record Target(ViewReference reference, Vec3 position, Direction face, double distance,
                         boolean useBlock) {
        /**
         * Converts the world-space hit into the sub-level's local coordinates for a vanilla hit
         * result, with the inside flag always false.
         */
        public BlockHitResult localHit(Level level) {
            Vec3 local = ViewTransforms.localPosition(level, reference.subLevelId(), position);
            return new BlockHitResult(local, face, reference.blockPos(), false);
        }
    }
}
