package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Creates the library's constraints in a Sable physics pipeline. */
public final class SableConstraintApi {
    private SableConstraintApi() {
    }

    /**
     * A rigid joint: the parent frame (anchor and rotation in the parent's local space) is held
     * fixed to the child frame (anchor, identity rotation). A null body is the world.
     */
    public record FixedFrame(Vector3dc parentAnchor, Vector3dc childAnchor, Quaterniondc rotation)
            implements PhysicsConstraintConfiguration<GenericConstraintHandle> {
    }

    /**
     * Adds a fixed-frame constraint between the two bodies and sets both frames; null when the
     * pipeline refuses it or fails.
     */
    public static @Nullable GenericConstraintHandle fixedFrameConstraint(PhysicsPipeline pipeline,
            @Nullable PhysicsPipelineBody parent, @Nullable PhysicsPipelineBody child, Vector3dc parentAnchor,
            Vector3dc childAnchor, Quaterniondc rotation) {
        if (pipeline == null) return null;
        try {
            Quaterniond frame = new Quaterniond(rotation).normalize();
            GenericConstraintHandle handle = pipeline.addConstraint(parent, child,
                    new FixedFrame(new Vector3d(parentAnchor), new Vector3d(childAnchor), frame));
            if (handle == null) return null;
            handle.setFrame1(parentAnchor, frame);
            handle.setFrame2(childAnchor, new Quaterniond());
            return handle;
        } catch (RuntimeException | LinkageError err) {
            return null;
        }
    }
}
