/*
 * Places a child Sable body so that a point on it meets a point on a parent body, with a requested
 * relative orientation. alignedPose computes the target from poses alone. align validates both
 * bodies against the level's container, computes the target from the child's logical pose, then
 * applies the same rigid motion to every body in the child's assembly except the parent. Each
 * moved body is teleported through the pipeline, then has its velocity, pose and bounds refreshed
 * and is woken.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SableAttachmentPoseApi {
    private SableAttachmentPoseApi() {
    }

    /**
     * Computes a child pose whose anchor coincides with the supplied parent anchor.
     *
     * <p>Anchors are given in each body's local frame. {@code relativeOrientation} describes the
     * desired child frame within the parent frame; without a parent it is used as the world
     * orientation.
     */
    public static Pose3d alignedPose(
            @Nullable final Pose3dc parentPose,
            final Pose3dc childPose,
            final Vector3dc parentLocalAnchor,
            final Vector3dc childLocalAnchor,
            final Quaterniondc relativeOrientation)
    {
        // The orientation needs a squared length of at least 1e-20 so the product normalized below
        // is not degenerate.
        if (childPose == null
                || parentLocalAnchor == null
                || childLocalAnchor == null
                || relativeOrientation == null
                || !parentLocalAnchor.isFinite()
                || !childLocalAnchor.isFinite()
                || !relativeOrientation.isFinite()
                || !Double.isFinite(relativeOrientation.lengthSquared())
                || relativeOrientation.lengthSquared() < 1.0e-20)
        {
            throw new IllegalArgumentException("Finite attachment frames are required");
        }

        final Pose3d result = new Pose3d(childPose);

        final Quaterniond parentOrientation = parentPose == null
                ? new Quaterniond()
                : new Quaterniond(parentPose.orientation());
        // Orientation is set first because the child anchor below is placed using the new
        // orientation.
        result.orientation().set(parentOrientation.mul(relativeOrientation).normalize());

        final Vector3d targetAnchor = new Vector3d(parentLocalAnchor);
        if (parentPose != null) {
            parentPose.transformPosition(targetAnchor);
        }

        final Vector3d childAnchor = new Vector3d(childLocalAnchor);
        result.transformPosition(childAnchor);
        // Shifts the child by the gap between the anchors; e.g. a target at (5,0,0) and a placed
        // anchor at (3,1,0) move the child by (2,-1,0).
        result.position().add(targetAnchor.sub(childAnchor));
        return result;
    }

    /**
     * The pose of the child in the base body's local frame once its anchor meets the base's
     * anchor: the child keeps its current orientation relative to the base. Without a base the
     * base anchor is a world point and the child keeps its world orientation.
     */
    public static Pose3d relativeAlignedPose(
            @Nullable final Pose3dc basePose,
            final Pose3dc childPose,
            final Vector3dc baseLocalAnchor,
            final Vector3dc childLocalAnchor)
    {
        if (childPose == null) {
            throw new IllegalArgumentException("Finite attachment frames are required");
        }
        // base⁻¹ × child; the conjugate serves as the inverse of a unit quaternion.
        final Quaterniond relative = new Quaterniond(childPose.orientation());
        if (basePose != null) {
            relative.premul(new Quaterniond(basePose.orientation()).conjugate());
        }
        return alignedPose(null, childPose, baseLocalAnchor, childLocalAnchor, relative.normalize());
    }

    /**
     * Teleports a child body and the rest of its assembly (except the parent) to align with a
     * parent body, resetting each moved body's velocity.
     */
    public static boolean align(
            final ServerLevel level,
            @Nullable final ServerSubLevel parent,
            final ServerSubLevel child,
            final Vector3dc parentLocalAnchor,
            final Vector3dc childLocalAnchor,
            final Quaterniondc relativeOrientation)
    {
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Returns false instead of throwing when there is no container, the child is the parent,
        // or either body is removed, in another level, or not the one the container holds under
        // its id.
        if (container == null
                || child == null
                || child == parent
                || child.isRemoved()
                || child.getLevel() != level
                || container.getSubLevel(child.getUniqueId()) != child
                || (parent != null && (parent.isRemoved()
                || parent.getLevel() != level
                || container.getSubLevel(parent.getUniqueId()) != parent)))
        {
            return false;
        }

        final Pose3d previousLogicalPose = new Pose3d(child.logicalPose());
        final Pose3d targetPose = alignedPose(
                parent == null ? null : parent.logicalPose(),
                previousLogicalPose,
                parentLocalAnchor,
                childLocalAnchor,
                relativeOrientation);

        // A non-finite target, e.g. from a non-finite parent or child pose, stops the call before
        // any body moves.
        if (!targetPose.position().isFinite() || !targetPose.orientation().isFinite()) {
            return false;
        }

        // The rotation that takes the child's old orientation to its target, target × old⁻¹; the
        // conjugate serves as the inverse of a unit quaternion.
        final Quaterniond rootDelta = new Quaterniond(targetPose.orientation())
                .mul(new Quaterniond(previousLogicalPose.orientation()).conjugate())
                .normalize();

        final java.util.Set<java.util.UUID> assemblyIdentifiers =
                SablePhysicalConnectionApi.assemblyBodyIds(level, java.util.Set.of(child.getUniqueId()));
        final PhysicsPipeline pipeline = container.physicsSystem().getPipeline();

        for (final java.util.UUID identifier : assemblyIdentifiers) {
            if (!(container.getSubLevel(identifier) instanceof ServerSubLevel body)
                    || body == parent
                    || body.isRemoved())
            {
                continue;
            }

            // Each body's offset from the child's old position is rotated by rootDelta and
            // re-based at the child's target, so the assembly keeps its shape; e.g. an offset of
            // (1,0,0) under a 90° turn about y becomes (0,0,-1).
            final Vector3d translated = new Vector3d(body.logicalPose().position())
                    .sub(previousLogicalPose.position());
            rootDelta.transform(translated);
            translated.add(targetPose.position());

            final Quaterniond translatedOrientation = new Quaterniond(rootDelta)
                    .mul(body.logicalPose().orientation())
                    .normalize();
            pipeline.teleport(body, translated, translatedOrientation);

            // Clear velocity and refresh the cached pose and bounds after the teleport.
            pipeline.resetVelocity(body);
            body.updateLastPose();
            body.updateBoundingBox();
            body.forceUpdateGlobalBounds();
            pipeline.wakeUp(body);
        }

        // True means validation passed, even if the lookup returned no body to move.
        return true;
    }
}
