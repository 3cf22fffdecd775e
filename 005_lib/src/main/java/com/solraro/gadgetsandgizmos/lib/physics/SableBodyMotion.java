package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** How a Sable sub-level moves. */
public final class SableBodyMotion {
    private SableBodyMotion() {
    }

    /**
     * The body's velocity: the server body's rigid-body velocity, else the
     * change of its pose since the last tick; zero for a missing or removed body.
     */
    public static Vec3 velocity(@Nullable SubLevel body) {
        if (body == null || body.isRemoved()) return Vec3.ZERO;
        if (body instanceof ServerSubLevel server) {
            var v = server.linearVelocity();
            return new Vec3(v.x(), v.y(), v.z());
        }
        var now = body.logicalPose().position();
        var last = body.lastPose().position();
        return new Vec3(now.x() - last.x(), now.y() - last.y(), now.z() - last.z());
    }
}
