/*
 * Static hook that forwards playback state, position and a global flag to one observer, which is a
 * no-op until setObserver installs another. observe drops calls with a null id, a null position or
 * a non-finite position.
 */
package com.solraro.gadgetsandgizmos.lib.media;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public final class MediaSources {
    private static Observer observer = (uuid, state, position, global) -> {};
    private MediaSources() {}
    public static void setObserver(Observer value) { observer = java.util.Objects.requireNonNull(value); }
    public static void observe(UUID id, MediaPlaybackState state, Vec3 position, boolean global) {
        if (id != null && position != null && Double.isFinite(position.lengthSqr())) observer.observe(id, state, position, global);
    }
    @FunctionalInterface public interface Observer { void observe(UUID id, MediaPlaybackState state, Vec3 position, boolean global); }
}
