// Stand-in for Sable: the mass properties of a body, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.physics.mass;

import org.joml.Matrix3dc;
import org.joml.Vector3dc;

public interface MassData {
    double getMass();

    double getInverseMass();

    Matrix3dc getInertiaTensor();

    Vector3dc getCenterOfMass();
}
