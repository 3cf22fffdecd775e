// Stand-in for Sable: a sub-level on the server, with its mass and rigid body, written from this project's calls; not the real API.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import org.joml.Vector3d;

public class ServerSubLevel extends SubLevel implements dev.ryanhcode.sable.api.physics.PhysicsPipelineBody {
    @Override
    protected dev.ryanhcode.sable.sublevel.plot.LevelPlot newPlot(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos centerBlock) {
        return new dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot(level, centerBlock, this);
    }

    @Override
    public dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot getPlot() {
        return (dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot) super.getPlot();
    }

    private final MassTracker massTracker = new MassTracker();
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularImpulse = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();

    public ServerSubLevel(ServerLevel level, UUID uniqueId) {
        super(level, uniqueId);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    /** The id the physics pipeline knows this body by in its active set. */
    public int getRuntimeId() {
        return System.identityHashCode(this);
    }

    public MassTracker getMassTracker() {
        return massTracker;
    }

    /** The body's linear velocity (world frame), changed by impulses. */
    public Vector3d linearVelocity() {
        return linearVelocity;
    }

    /** The sum of the angular impulses (r x J) the body took, about its center of mass. */
    public Vector3d angularImpulse() {
        return angularImpulse;
    }

    /** The body's angular velocity (world frame, radians per second); the stand-in never integrates it. */
    public Vector3d angularVelocity() {
        return angularVelocity;
    }

    private final java.util.Map<dev.ryanhcode.sable.api.physics.force.ForceGroup, dev.ryanhcode.sable.api.physics.force.QueuedForceGroup> queuedForceGroups =
        new java.util.LinkedHashMap<>();

    /** Whether queued forces keep their individual points (for diagrams), not only their sums. */
    public void enableIndividualQueuedForcesTracking(boolean track) {
    }

    /** The forces queued on the body this tick, by group (the stand-in queues none itself). */
    public java.util.Map<dev.ryanhcode.sable.api.physics.force.ForceGroup, dev.ryanhcode.sable.api.physics.force.QueuedForceGroup> getQueuedForceGroups() {
        return queuedForceGroups;
    }

    /** Copies the current pose into the last pose (after a teleport, so no motion is drawn between them). */
    public void updateLastPose() {
        lastPose().set(logicalPose());
    }

    /** Recomputes the bounding box; the stand-in's box is computed on every read. */
    public void updateBoundingBox() {
    }

    /** Refreshes the level's lookup of bodies by bounds; the stand-in looks bodies up from their live boxes. */
    public void forceUpdateGlobalBounds() {
    }

    /** The mass of the sub-level's own blocks (the stand-in's one tracker). */
    public MassTracker getSelfMassTracker() {
        return getMassTracker();
    }
}
