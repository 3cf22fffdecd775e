// Stand-in for Sable: a sub-level on the server, with its mass and rigid body, written from this project's calls; not the real API.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import org.joml.Vector3d;

public class ServerSubLevel extends SubLevel {
    private final MassTracker massTracker = new MassTracker();
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularImpulse = new Vector3d();

    public ServerSubLevel(ServerLevel level, UUID uniqueId) {
        super(level, uniqueId);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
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

    /** The mass of the sub-level's own blocks (the stand-in's one tracker). */
    public MassTracker getSelfMassTracker() {
        return getMassTracker();
    }
}
