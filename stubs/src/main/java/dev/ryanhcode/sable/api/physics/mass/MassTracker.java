// Stand-in for Sable: the mass and center of mass of a sub-level, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.physics.mass;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class MassTracker {
    private double mass;
    private final Vector3d centerOfMass = new Vector3d();

    public double getMass() {
        return mass;
    }

    public Vector3dc getCenterOfMass() {
        return centerOfMass;
    }

    /** Sets the mass properties, as the physics engine does when blocks change. */
    public void set(double mass, Vector3dc centerOfMass) {
        this.mass = mass;
        this.centerOfMass.set(centerOfMass);
    }
}
