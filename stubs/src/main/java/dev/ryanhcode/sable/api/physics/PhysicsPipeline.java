// Stand-in for Sable: the physics engine's pipeline for one level (the stand-in simulates nothing), written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.physics;

import net.minecraft.world.level.chunk.LevelChunkSection;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public interface PhysicsPipeline {
    /** Wakes a sleeping body so it is simulated again. */
    default void wakeUp(PhysicsPipelineBody body) {
    }

    /** Moves a body to a pose at once. */
    default void teleport(PhysicsPipelineBody body, Vector3dc position, Quaterniondc orientation) {
    }

    default void resetVelocity(PhysicsPipelineBody body) {
    }

    /** Adds a chunk section's blocks to a body's collision. */
    default void handleChunkSectionAddition(LevelChunkSection section, int x, int y, int z, boolean uploadData) {
    }

    default void handleChunkSectionRemoval(int x, int y, int z) {
    }

    /** Adds a constraint between two bodies (null is the world); the stand-in simulates none, so null. */
    default <T extends dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle> T addConstraint(
            PhysicsPipelineBody first, PhysicsPipelineBody second,
            dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration<T> configuration) {
        return null;
    }
}
