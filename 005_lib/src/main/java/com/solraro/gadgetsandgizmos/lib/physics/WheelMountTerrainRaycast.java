/*
 * Lets a wheel-mount owner expose the topology cache its terrain casts use and, by default, sets
 * each cast to ignore the sub-level that the wheel itself belongs to.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

/**
 * Supplies the topology cache used for wheel-mount terrain casts and, by default,
 * excludes the wheel's own sub-level from those casts.
 */
public interface WheelMountTerrainRaycast {
    SableAssemblyTopologyCache ct$getWheelMountTerrainTopology();

    default void ct$configureWheelMountTerrainCast(ClipContextExtension context, SubLevel wheelSubLevel) {
        context.sable$setIgnoredSubLevel(wheelSubLevel);
    }
}
