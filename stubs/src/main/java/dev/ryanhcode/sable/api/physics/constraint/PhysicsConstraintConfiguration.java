// Stand-in for Sable: the settings a constraint between two bodies is created with, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.physics.constraint;

public interface PhysicsConstraintConfiguration<T extends PhysicsConstraintHandle> {
}
