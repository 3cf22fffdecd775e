/*
 * Recomputes an air current's direction, push flag, reach and bounding box from its source, but
 * only when the source world exists and is client-side, returning whether it did so; the segment
 * list is cleared each time.
 */
package com.solraro.gadgetsandgizmos.lib.create;

import com.simibubi.create.content.kinetics.fan.AirCurrent;
import com.simibubi.create.content.kinetics.fan.IAirCurrentSource;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Rebuilds a client-side air current's direction, distance and bounds from its source. */
public final class AirCurrentVisuals {
    private AirCurrentVisuals() {
    }

    public static boolean refresh(AirCurrent current) {
        if (current == null || current.source.getAirCurrentWorld() == null || !current.source.getAirCurrentWorld().isClientSide) return false;
        IAirCurrentSource source = current.source;
        current.direction = source.getAirflowOriginSide();
        current.pushing = source.getAirFlowDirection() == current.direction;
        // A stopped source (speed 0) gets zero reach, and a NaN, infinite or negative reach is
        // also clamped to 0.
        float distance = source.getSpeed() == 0 ? 0 : source.getMaxDistance();
        current.maxDistance = Float.isFinite(distance) ? Math.max(0, distance) : 0;
        current.segments.clear();
        current.bounds = new AABB(source.getAirCurrentPos());
        // With zero reach or no direction, the bounds stay the single source block.
        if (current.direction != null && current.maxDistance > 0)
            current.bounds = current.bounds.expandTowards(Vec3.atLowerCornerOf(current.direction.getNormal()).scale(current.maxDistance));
        return true;
    }
}
