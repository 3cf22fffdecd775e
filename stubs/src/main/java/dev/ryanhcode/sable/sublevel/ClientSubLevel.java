// Stand-in for Sable: a sub-level as the client draws it, written from this project's calls; not the real API.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;
import net.minecraft.world.level.Level;

public class ClientSubLevel extends SubLevel {
    private boolean finalized;

    public ClientSubLevel(Level level, UUID uniqueId) {
        super(level, uniqueId);
    }

    /** A client sub-level whose plot is centred on the given block (as its server's plot cell). */
    public ClientSubLevel(Level level, UUID uniqueId, net.minecraft.core.BlockPos plotCenter) {
        super(level, uniqueId, plotCenter);
    }

    public boolean isFinalized() {
        return finalized;
    }

    public void tick() {
        finalized = true;
    }

    private final dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator interpolator = new dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator();

    public dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator getInterpolator() {
        return interpolator;
    }

    /** The pose it is drawn at (plain: its logical pose). */
    public dev.ryanhcode.sable.companion.math.Pose3d renderPose() {
        return logicalPose();
    }
    /** The pose at a partial tick: between the last tick's pose and the current one. */
    public dev.ryanhcode.sable.companion.math.Pose3d renderPose(float partialTick) {
        dev.ryanhcode.sable.companion.math.Pose3d last = lastPose(), now = logicalPose();
        return new dev.ryanhcode.sable.companion.math.Pose3d(
                new org.joml.Vector3d(last.position()).lerp(now.position(), partialTick),
                new org.joml.Quaterniond(last.orientation()).slerp(now.orientation(), partialTick),
                new org.joml.Vector3d(last.rotationPoint()).lerp(now.rotationPoint(), partialTick));
    }
}
