/*
 * Checks whether an entity of the given dimensions would collide with anything if rotated to the
 * given orientation. canFit builds an oriented box at the entity's collision center, slightly
 * shrunk, and takes the world-aligned box around its corners as a broad phase. It tests that box
 * against world block shapes, entity shapes, the world border and the blocks of every nearby or
 * tracking sub-level. Each test goes through overlaps, and the first positive penetration returns
 * false.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.api.math.LevelReusedVectors;
import dev.ryanhcode.sable.api.math.OrientedBoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Collision checks for an entity-owned, oriented Sable pose.
 */
public final class SableEntityPoseApi {
    /**
     * Shrinks the box by this much on each side so shapes that only touch it do not count; for
     * example, a width of 0.6 becomes 0.59998.
     */
    private static final double MARGIN = 1e-5;
    /**
     * Each thread gets its own instance, and every box this class builds on that thread is given
     * it.
     */
    private static final ThreadLocal<LevelReusedVectors> VECTORS =
        ThreadLocal.withInitial(LevelReusedVectors::new);

    private SableEntityPoseApi() {
    }

    public static boolean canFit(final Entity entity, final EntityDimensions dimensions,
                                 final Quaterniondc orientation) {
        final Level level = entity.level();
        final LevelReusedVectors sink = VECTORS.get();
        // The entity's up axis, rotated into world space, is passed with the height to
        // SubLevelGravityApi.collisionCenter, which places the box center.
        final Vector3d up = orientation.transform(new Vector3d(0.0D, 1.0D, 0.0D));
        final Vec3 center = SubLevelGravityApi.collisionCenter(entity.position(), new Vec3(up.x, up.y, up.z),
            dimensions.height());
        // The sizes are width, height and width, each reduced by twice MARGIN. Math.max keeps zero
        // or tiny dimensions at a positive MARGIN instead of letting them go to zero or below.
        final OrientedBoundingBox3d box = new OrientedBoundingBox3d(
            center.x, center.y, center.z,
            Math.max(MARGIN, dimensions.width() - MARGIN * 2.0D),
            Math.max(MARGIN, dimensions.height() - MARGIN * 2.0D),
            Math.max(MARGIN, dimensions.width() - MARGIN * 2.0D),
            orientation, sink);
        // vertices writes into the vectors it is given, so all eight must exist before the call.
        final Vector3d[] corners = new Vector3d[8];
        for (int i = 0; i < corners.length; i++) {
            corners[i] = new Vector3d();
        }
        box.vertices(corners);

        // World-aligned bounds enclosing the oriented box, used for the broad-phase queries
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (final Vector3d corner : corners) {
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        final AABB bounds = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        // One obstacle box and one penetration vector are reused for every part, because overlaps
        // overwrites its position, size and orientation on each call.
        final OrientedBoundingBox3d obstacle = new OrientedBoundingBox3d(sink);
        final Vector3d penetration = new Vector3d();

        // Collision shapes are split into axis-aligned boxes because the SAT test only compares
        // box against box.
        for (final VoxelShape shape : level.getBlockCollisions(entity, bounds)) {
            for (final AABB part : shape.toAabbs()) {
                if (overlaps(box, obstacle, part, null, penetration)) {
                    return false;
                }
            }
        }
        for (final VoxelShape shape : level.getEntityCollisions(entity, bounds)) {
            for (final AABB part : shape.toAabbs()) {
                if (overlaps(box, obstacle, part, null, penetration)) {
                    return false;
                }
            }
        }
        final WorldBorder border = level.getWorldBorder();
        // The border shape is tested only when the bounds are close to the border.
        if (border.isInsideCloseToBorder(entity, bounds)) {
            for (final AABB part : border.getCollisionShape().toAabbs()) {
                if (overlaps(box, obstacle, part, null, penetration)) {
                    return false;
                }
            }
        }

        // The set drops a tracking sub-level that the intersection query already returned and
        // keeps query order. The bounds are inflated by MARGIN for the query.
        final LinkedHashSet<SubLevel> bodies = new LinkedHashSet<>(
            SableTransformApi.intersecting(level, bounds.inflate(MARGIN)));
        final SubLevel tracking = SableLevelApi.tracking(entity);
        if (tracking != null) {
            bodies.add(tracking);
        }
        for (final SubLevel body : bodies) {
            // Removed bodies and bodies without a plot have no blocks to test.
            if (body.isRemoved() || body.getPlot() == null) {
                continue;
            }
            final Pose3dc pose = body.logicalPose();
            // Converts the world bounds into the body's plot space with the inverse pose, so block
            // positions can be walked in plot coordinates.
            final BoundingBox3d local = new BoundingBox3d(bounds).transformInverse(pose);
            final Level plotLevel = body.getLevel();
            final CollisionContext context = CollisionContext.of(entity);
            // The range starts one block lower so that blocks whose collision shape reaches above
            // their own cell, such as fences, are still tested.
            for (final BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(local.minX, local.minY - 1.0D, local.minZ),
                BlockPos.containing(local.maxX, local.maxY, local.maxZ))) {
                // Positions in unloaded plot chunks are skipped rather than read.
                if (!plotLevel.hasChunkAt(pos)) {
                    continue;
                }
                final BlockState state = plotLevel.getBlockState(pos);
                if (state.isAir()) {
                    continue;
                }
                for (final AABB part : state.getCollisionShape(plotLevel, pos, context).toAabbs()) {
                    // part.move(pos) turns the block-local box into plot coordinates, and overlaps
                    // then maps it into world space through the pose.
                    if (overlaps(box, obstacle, part.move(pos), pose, penetration)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Tests the oriented box against an axis-aligned part, optionally placed by a sub-level pose.
     */
    private static boolean overlaps(final OrientedBoundingBox3d box, final OrientedBoundingBox3d obstacle,
                                    final AABB bounds, final Pose3dc pose, final Vector3d penetration) {
        final Vec3 center = bounds.getCenter();
        // With no pose, the part stays world-aligned. With a pose, its center moves into world
        // space, it takes the body's rotation, and its size is multiplied by the pose scale.
        obstacle.getPosition().set(center.x, center.y, center.z);
        obstacle.getDimensions().set(bounds.getXsize(), bounds.getYsize(), bounds.getZsize());
        if (pose == null) {
            obstacle.getOrientation().identity();
        } else {
            pose.transformPosition(obstacle.getPosition());
            obstacle.getOrientation().set(pose.orientation());
            obstacle.getDimensions().mul(pose.scale());
        }
        // sat writes the separating penetration into the vector. A non-finite result, or a squared
        // length at or below the threshold, is treated as no overlap.
        OrientedBoundingBox3d.sat(box, obstacle, penetration);
        return Double.isFinite(penetration.lengthSquared()) && penetration.lengthSquared() > 1.0000000000000002E-10D;
    }
}
