// Stand-in for Sable: a handle on a fixed (welded) constraint between two bodies, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.physics.constraint;

public interface FixedConstraintHandle extends PhysicsConstraintHandle {
}
