// Stand-in for Sable: a constraint whose two attachment frames can be moved after creation, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.physics.constraint;

public interface GenericConstraintHandle extends PhysicsConstraintHandle {
    void setFrame1(org.joml.Vector3dc position, org.joml.Quaterniondc rotation);

    void setFrame2(org.joml.Vector3dc position, org.joml.Quaterniondc rotation);

    void remove();
}
