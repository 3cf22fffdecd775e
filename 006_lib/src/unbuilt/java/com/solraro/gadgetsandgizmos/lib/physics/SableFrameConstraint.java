/*
 * Owns at most one fixed generic joint between a parent and a child physics body and keeps it
 * matched to the requested anchors and orientation. Callers call `update` every time the request
 * may have changed. If the pipeline, both bodies and a valid handle are unchanged, it rewrites
 * only the frames that moved. Otherwise it closes the joint and builds a new one through
 * `SableConstraintApi.fixedFrameConstraint`. The copies of the last anchors and orientation let
 * repeated identical calls skip frame writes and body wake-ups. `close` releases the handle.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** One fixed generic Sable joint reused while the requested geometry keeps the same topology. */
public final class SableFrameConstraint implements AutoCloseable {
    /**
     * The pipeline of the current handle; null whenever no joint is held.
     */
    @Nullable
    private PhysicsPipeline pipeline;

    @Nullable
    private PhysicsPipelineBody parent;

    @Nullable
    private PhysicsPipelineBody child;

    @Nullable
    private GenericConstraintHandle handle;
    /**
     * The last applied values, copied rather than referenced. They are compared against the next
     * request and matter only while `handle` is set.
     */
    private final Vector3d parentAnchor = new Vector3d();
    private final Vector3d childAnchor = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();

    public boolean update(
        PhysicsPipeline nextPipeline,
        @Nullable PhysicsPipelineBody nextParent,
        @Nullable PhysicsPipelineBody nextChild,
        Vector3dc nextParentAnchor,
        Vector3dc nextChildAnchor,
        Quaterniondc nextOrientation
    ) {
        // Any unusable input tears the joint down and returns false. `nextParent == nextChild`
        // also rejects the case where both are null. A quaternion with length squared below 1e-20
        // cannot be normalized meaningfully.
        if (nextPipeline == null
            || nextParent == nextChild
            || (nextParent != null && nextParent.isRemoved())
            || (nextChild != null && nextChild.isRemoved())
            || nextParentAnchor == null
            || nextChildAnchor == null
            || nextOrientation == null
            || !nextParentAnchor.isFinite()
            || !nextChildAnchor.isFinite()
            || !nextOrientation.isFinite()
            || !Double.isFinite(nextOrientation.lengthSquared())
            || nextOrientation.lengthSquared() < 1.0E-20D) {
            close();
            return false;
        }

        // Works on a copy, so the caller's quaternion is never modified.
        Quaterniond normalizedOrientation = new Quaterniond(nextOrientation).normalize();
        if (pipeline == nextPipeline && parent == nextParent && child == nextChild && isValid()) {
            // q and -q describe the same rotation, so the absolute value of the dot product is
            // compared with 1. For example, flipping every sign of the identity quaternion gives a
            // dot of -1, whose absolute value is 1, so it counts as unchanged. Anchors count as
            // moved beyond a distance of 1e-4.
            boolean parentChanged = parentAnchor.distanceSquared(nextParentAnchor) > 1.0E-8D
                || Math.abs(orientation.dot(normalizedOrientation)) < 1.0D - 1.0E-12D;
            boolean childChanged = childAnchor.distanceSquared(nextChildAnchor) > 1.0E-8D;
            if (parentChanged) {
                // The requested orientation lives only in frame 1; frame 2 always uses the
                // identity rotation.
                handle.setFrame1(nextParentAnchor, normalizedOrientation);
            }

            if (childChanged) {
                handle.setFrame2(nextChildAnchor, new Quaterniond());
            }

            // All three cached values are refreshed together, and both bodies are woken so the
            // physics engine acts on the new frames.
            if (parentChanged || childChanged) {
                parentAnchor.set(nextParentAnchor);
                childAnchor.set(nextChildAnchor);
                orientation.set(normalizedOrientation);
                wakeBodies();
            }

            return true;
        }

        // A different pipeline, different bodies or an invalid handle means the old joint is
        // removed before a new one is made.
        close();
        handle = SableConstraintApi.fixedFrameConstraint(
            nextPipeline,
            nextParent,
            nextChild,
            nextParentAnchor,
            nextChildAnchor,
            normalizedOrientation
        );
        // When creation fails, `close` has already cleared every reference, so `isValid` stays
        // false and the next `update` tries again.
        if (handle == null) {
            return false;
        }

        pipeline = nextPipeline;
        parent = nextParent;
        child = nextChild;
        parentAnchor.set(nextParentAnchor);
        childAnchor.set(nextChildAnchor);
        orientation.set(normalizedOrientation);
        wakeBodies();
        return true;
    }

    /**
     * Also false once either body has been removed, even if the handle still reports that it is
     * valid.
     */
    public boolean isValid() {
        return handle != null
            && (parent == null || !parent.isRemoved())
            && (child == null || !child.isRemoved())
            && handle.isValid();
    }

    @Override
    public void close() {
        // Only a valid handle is removed, but every reference is cleared either way, which forces
        // the next `update` to rebuild.
        if (handle != null && handle.isValid()) {
            handle.remove();
        }

        handle = null;
        pipeline = null;
        parent = null;
        child = null;
    }

    /**
     * Relies on `pipeline` being set; it is called only after the pipeline was matched or
     * assigned.
     */
    private void wakeBodies() {
        if (parent != null) {
            pipeline.wakeUp(parent);
        }

        if (child != null) {
            pipeline.wakeUp(child);
        }
    }
}
