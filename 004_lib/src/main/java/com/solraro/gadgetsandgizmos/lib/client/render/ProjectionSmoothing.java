/*
 * Keeps one smoothed Vec3 and its last update time between calls.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import net.minecraft.world.phys.Vec3;

/**
 * Exponentially smooths a projected position over time.  The value snaps to the target on the first update, when time
 * goes backwards, or after a gap of more than one second.
 */
public final class ProjectionSmoothing {
    private Vec3 value;
    private double lastTime;

    public Vec3 update(Vec3 target, double seconds) {
        // Otherwise the blend factor is 1 - e^(-8·dt), so dt = 0.125 s moves about 63% of the way.
        if (value == null || seconds < lastTime || seconds - lastTime > 1.0) value = target;
        else value = value.lerp(target, 1.0 - Math.exp(-8.0 * Math.max(0.0, seconds - lastTime)));
        lastTime = seconds;
        return value;
    }
}
