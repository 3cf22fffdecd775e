// Stand-in for Sable: the mass and center of mass of a sub-level, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.physics.mass;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class MassTracker implements MassData {
    private double mass;
    private final Vector3d centerOfMass = new Vector3d();

    @Override
    public double getMass() {
        return mass;
    }

    /** 1 / mass, or 0 for a massless body. */
    @Override
    public double getInverseMass() {
        return mass > 0.0D ? 1.0D / mass : 0.0D;
    }

    private final org.joml.Matrix3d inertiaTensor = new org.joml.Matrix3d().zero();

    /** The inertia tensor about the center of mass (zero until set). */
    @Override
    public org.joml.Matrix3dc getInertiaTensor() {
        return inertiaTensor;
    }

    @Override
    public Vector3dc getCenterOfMass() {
        return centerOfMass;
    }

    /** Sets the mass properties, as the physics engine does when blocks change. */
    public void set(double mass, Vector3dc centerOfMass) {
        this.mass = mass;
        this.centerOfMass.set(centerOfMass);
    }
}
