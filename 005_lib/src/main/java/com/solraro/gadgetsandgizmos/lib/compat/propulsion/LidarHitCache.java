/*
 * Read by PropulsionLidarAccess: a tick of Long.MIN_VALUE means no sweep recorded, and sweeps at
 * most two ticks old are used directly.
 */
package com.solraro.gadgetsandgizmos.lib.compat.propulsion;

import org.jetbrains.annotations.Nullable;

/**
 * Mixin bridge exposing a LIDAR's last sweep result and the tick it was taken.
 */
public interface LidarHitCache {
    @Nullable Object gadgetsngizmos$lidarHit();

    long gadgetsngizmos$lidarHitTick();
}
