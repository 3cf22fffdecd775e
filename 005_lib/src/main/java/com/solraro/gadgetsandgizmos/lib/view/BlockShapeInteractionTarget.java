/*
 * Makes one block entity answer view rays with a hit on its own block shape. The aim ray is moved
 * into the entity's local space and clipped against the shape there. The hit point is then mapped
 * back to world space for the reported target.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Registers an interaction target that clips the view ray against the block's own shape. */
public final class BlockShapeInteractionTarget {
    private BlockShapeInteractionTarget() {}

    public static void register(BlockEntity blockEntity) {
        ViewInteractionTargets.register(blockEntity, (entity, aim, distance) -> {
            var local = WorldSpaces.toLocalPosition(entity, aim.position());
            // The ray end is the aim position plus forward scaled by distance. Both ends go
            // through the same local transform, so the clip runs entirely in one space.
            var localEnd = WorldSpaces.toLocalPosition(entity, aim.position().add(aim.forward().scale(distance)));
            var hit = entity.getBlockState().getShape(entity.getLevel(), entity.getBlockPos()).clip(local, localEnd, entity.getBlockPos());
            // A null clip means the ray missed the shape within the given distance, so this target
            // reports nothing.
            if (hit == null) return null;
            var worldPos = WorldSpaces.toWorldPosition(entity, hit.getLocation());
            // Distance is measured in world space from the aim origin to the mapped-back hit, not
            // in local units.
            return new ViewInteractionTargets.Target(ViewReference.of(entity), worldPos, hit.getDirection(), worldPos.distanceTo(aim.position()), true);
        });
    }
}
