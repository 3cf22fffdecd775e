/*
 * Particle render types that must be drawn after the clouds rather than with the other particles,
 * so translucent effects are not covered by clouds drawn later.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.particle.ParticleRenderType;

/** Which particle render types draw after the clouds. */
public final class ParticleRenderOrdering {
    private static final Set<ParticleRenderType> AFTER_CLOUDS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private ParticleRenderOrdering() {}

    /** Moves the type's particles after the clouds; registering a type twice keeps it once. */
    public static void registerAfterClouds(ParticleRenderType type) {
        AFTER_CLOUDS.add(Objects.requireNonNull(type));
    }

    public static boolean isAfterClouds(ParticleRenderType type) {
        return AFTER_CLOUDS.contains(type);
    }
}
