/*
 * Reads a sub-level's current orientation by rotating the local -Z (forward) and +Y (up) axes
 * through the orientation of its logical pose. The UUID overload looks the sub-level up in the
 * level's `SubLevelContainer` and hands it to the sub-level overload. Null, removed, missing or
 * failing cases become an unavailable snapshot carrying whatever id was known. The `Snapshot`
 * constructor turns both axes into unit vectors, with defaults.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Reads a sub-level's logical-pose orientation directly.
 */
public final class SableSubLevelOrientationApi {
    private SableSubLevelOrientationApi() {}

    public static Snapshot sample(@Nullable ServerLevel level, @Nullable UUID subLevelId) {
        if (level == null || subLevelId == null) {
            return Snapshot.unavailable(subLevelId);
        }
        try {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            // The pattern match also rejects ids that are absent, since null is never an instance
            // of `ServerSubLevel`.
            if (container == null || !(container.getSubLevel(subLevelId) instanceof ServerSubLevel subLevel)) {
                return Snapshot.unavailable(subLevelId);
            }
            return sample(subLevel);
        } catch (RuntimeException | LinkageError err) {
            return Snapshot.unavailable(subLevelId);
        }
    }

    public static Snapshot sample(@Nullable ServerSubLevel subLevel) {
        UUID subLevelId = subLevel == null ? null : subLevel.getUniqueId();
        if (subLevel == null || subLevel.isRemoved()) {
            return Snapshot.unavailable(subLevelId);
        }
        try {
            // The orientation is read again for each axis, and each `transform` writes its result
            // into the fresh vector it is given.
            Vector3d forward = subLevel.logicalPose().orientation().transform(new Vector3d(0.0D, 0.0D, -1.0D));
            Vector3d up = subLevel.logicalPose().orientation().transform(new Vector3d(0.0D, 1.0D, 0.0D));
            // Non-finite pose data is reported as unavailable rather than being quietly replaced
            // by the default axes.
            if (!finite(forward) || !finite(up)) {
                return Snapshot.unavailable(subLevelId);
            }
            return new Snapshot(
                subLevelId,
                true,
                new Vec3(forward.x, forward.y, forward.z),
                new Vec3(up.x, up.y, up.z)
            );
        } catch (RuntimeException | LinkageError err) {
            return Snapshot.unavailable(subLevelId);
        }
    }

    private static boolean finite(Vector3d value) {
        return value != null
            && Double.isFinite(value.x)
            && Double.isFinite(value.y)
            && Double.isFinite(value.z);
    }

    /**
     * Same rule as the assembly helper: a unit vector, or the fallback for null, non-finite or
     * near-zero input.
     */
    private static Vec3 direction(Vec3 value, Vec3 fallback) {
        if (value == null
            || !Double.isFinite(value.x)
            || !Double.isFinite(value.y)
            || !Double.isFinite(value.z)
            || value.lengthSqr() <= 1.0E-12D) {
            return fallback;
        }
        return value.normalize();
    }

    public record Snapshot(
        @Nullable UUID subLevelId,
        boolean loaded,
        Vec3 forward,
        Vec3 up
    ) {
        public Snapshot {
            // The zero vectors passed in by `unavailable` become forward -Z and up +Y. Both axes
            // are therefore unit vectors whether or not `loaded` is true.
            forward = direction(forward, new Vec3(0.0D, 0.0D, -1.0D));
            up = SableSubLevelOrientationApi.direction(up, new Vec3(0.0D, 1.0D, 0.0D));
        }

        /**
         * True only when the pose was sampled with finite values; callers should check this before
         * trusting the axes.
         */
        public boolean orientationAvailable() {
            return loaded;
        }

        private static Snapshot unavailable(@Nullable UUID subLevelId) {
            return new Snapshot(subLevelId, false, Vec3.ZERO, Vec3.ZERO);
        }
    }
}
