/*
 * Stores an entity's position in the frame of the sub-level it is tracking at construction, and
 * later returns that point in world coordinates so it moves with the body. With no body, the
 * stored localPos is returned as it is.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class ViewBodyAnchor {
    private final SubLevel body;
    private final Vec3 localPos;
    private Vec3 lastPos;

    public ViewBodyAnchor(final Entity entity) {
        this.body = SableLevelApi.tracking(entity);
        this.lastPos = entity.position();
        this.localPos = SableTransformApi.toLocalPosition(body, lastPos);
    }

    public Vec3 position() {
        if (body == null) return localPos;
        // Once the body is removed, the last world position computed is kept and returned.
        if (!body.isRemoved()) lastPos = SableTransformApi.toWorldPosition(body, localPos);
        return lastPos;
    }
}
