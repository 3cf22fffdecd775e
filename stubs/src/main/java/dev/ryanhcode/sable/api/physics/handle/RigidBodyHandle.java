// Stand-in for Sable: a handle on a server sub-level's rigid body, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class RigidBodyHandle {
    private final ServerSubLevel subLevel;

    private RigidBodyHandle(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public static RigidBodyHandle of(ServerSubLevel subLevel) {
        return subLevel == null ? null : new RigidBodyHandle(subLevel);
    }

    public boolean isValid() {
        return !subLevel.isRemoved() && subLevel.getMassTracker().getMass() > 0.0D;
    }

    /**
     * Applies an impulse at a point, both in the plot (local) frame: the velocity changes by
     * impulse / mass (turned into the world frame) and the angular impulse by r x impulse.
     */
    public void applyImpulseAtPoint(Vector3dc point, Vector3dc impulse) {
        double mass = subLevel.getMassTracker().getMass();
        Pose3d pose = subLevel.logicalPose();
        Vector3d worldImpulse = pose.transformNormal(impulse, new Vector3d());
        subLevel.linearVelocity().add(worldImpulse.div(mass, new Vector3d()));
        Vector3d arm = new Vector3d(point).sub(subLevel.getMassTracker().getCenterOfMass());
        subLevel.angularImpulse().add(arm.cross(impulse, new Vector3d()));
    }

    public Vector3dc getLinearVelocity() {
        return subLevel.linearVelocity();
    }

    /** The linear velocity written into dest. */
    public Vector3d getLinearVelocity(Vector3d dest) {
        return dest.set(subLevel.linearVelocity());
    }

    /** The angular velocity written into dest. */
    public Vector3d getAngularVelocity(Vector3d dest) {
        return dest.set(subLevel.angularVelocity());
    }
}
