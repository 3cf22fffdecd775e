package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Conversions between a Sable sub-level's local (plot) frame and world space, through its pose. */
public final class SableTransformApi {
    private SableTransformApi() {
    }

    /** The world position of a point in the body's local frame; without a body the point is already in world space. */
    public static Vec3 toWorldPosition(SubLevel body, Vec3 local) {
        if (body == null || local == null) return local;
        Vector3d world = body.logicalPose().transformPosition(new Vector3d(local.x, local.y, local.z), new Vector3d());
        return new Vec3(world.x, world.y, world.z);
    }
}
