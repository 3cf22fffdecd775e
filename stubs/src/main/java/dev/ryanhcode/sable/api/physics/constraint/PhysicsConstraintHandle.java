// Stand-in for Sable: a handle on a constraint the physics pipeline keeps between two bodies, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.physics.constraint;

public interface PhysicsConstraintHandle {
    /** Whether the constraint is still in the pipeline. */
    boolean isValid();
}
