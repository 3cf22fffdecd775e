// Stand-in for Sable: the forces queued on a body in one group during a tick, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.physics.force;

import java.util.ArrayList;
import java.util.List;
import org.joml.Vector3dc;

public class QueuedForceGroup {
    /** One force at a point, both in the body's local frame. */
    public record PointForce(Vector3dc point, Vector3dc force) {
    }

    private final List<PointForce> recorded = new ArrayList<>();

    /** The point forces recorded this tick. */
    public List<PointForce> getRecordedPointForces() {
        return recorded;
    }

    public void reset() {
        recorded.clear();
    }
}
