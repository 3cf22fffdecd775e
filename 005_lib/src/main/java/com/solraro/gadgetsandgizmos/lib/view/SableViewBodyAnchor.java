/*
 * Keeps an entity's position relative to the Sable sub-level tracking it. position() follows that
 * body as it moves and falls back to the last world position once the body is removed.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Tracks an entity's body-local position across Sable movement. */
public final class SableViewBodyAnchor {
    private final SubLevel body;
    private final Vec3 localPos;
    private Vec3 lastPos;

    public SableViewBodyAnchor(Entity entity) {
        body = SableLevelApi.tracking(entity);
        lastPos = entity.position();
        localPos = SableTransformApi.toLocalPosition(body, lastPos);
    }

    public Vec3 position() {
        // With no tracking body, the stored local value is returned unchanged.
        if (body == null) return localPos;
        // Once the body is removed, lastPos stops updating, so the position stays where the body
        // was last seen.
        if (!body.isRemoved()) lastPos = SableTransformApi.toWorldPosition(body, localPos);
        return lastPos;
    }
}
