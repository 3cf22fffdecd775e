package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Conversions between a Sable sub-level's local (plot) frame and world space, through its pose. */
public final class SableTransformApi {
    /** How many plots deep projectOut follows before it stops. */
    private static final int MAX_DEPTH = 8;

    private SableTransformApi() {
    }

    /** The world position of a point in the body's local frame; without a body the point is already in world space. */
    public static Vec3 toWorldPosition(SubLevel body, Vec3 local) {
        if (body == null || local == null) return local;
        Vector3d world = body.logicalPose().transformPosition(new Vector3d(local.x, local.y, local.z), new Vector3d());
        return new Vec3(world.x, world.y, world.z);
    }

    /** The local (plot) position of a world point in the body's frame; without a body it stays as is. */
    public static Vec3 toLocalPosition(SubLevel body, Vec3 world) {
        if (body == null || world == null) return world;
        return body.logicalPose().transformPositionInverse(world);
    }

    /** A vector of the body's frame in world space (rotated, not moved). */
    public static Vec3 toWorldVector(SubLevel body, Vec3 local) {
        if (body == null || local == null) return local;
        return body.logicalPose().transformNormal(local);
    }

    /** A world vector in the body's frame. */
    public static Vec3 toLocalVector(SubLevel body, Vec3 world) {
        if (body == null || world == null) return world;
        Vector3d out = body.logicalPose().transformNormalInverse(new Vector3d(world.x, world.y, world.z), new Vector3d());
        return new Vec3(out.x, out.y, out.z);
    }

    public static Vec3 toWorldDirection(SubLevel body, Vec3 local) {
        return toWorldVector(body, local);
    }

    public static Vec3 toLocalDirection(SubLevel body, Vec3 world) {
        return toLocalVector(body, world);
    }

    /** The world position of a point given in the frame of the sub-level holding the block entity. */
    public static Vec3 toWorldPosition(BlockEntity blockEntity, Vec3 local) {
        return toWorldPosition(SableLevelApi.containing(blockEntity), local);
    }

    public static Vec3 toLocalPosition(BlockEntity blockEntity, Vec3 world) {
        return toLocalPosition(SableLevelApi.containing(blockEntity), world);
    }

    public static Vec3 toWorldDirection(BlockEntity blockEntity, Vec3 local) {
        return toWorldDirection(SableLevelApi.containing(blockEntity), local);
    }

    public static Vec3 toLocalDirection(BlockEntity blockEntity, Vec3 world) {
        return toLocalDirection(SableLevelApi.containing(blockEntity), world);
    }

    /** A direction of the source frame expressed in the target frame (through world space). */
    public static Vec3 transformDirectionBetween(Pose3dc target, Pose3dc source, Vec3 direction) {
        Vector3d world = source.transformNormal(new Vector3d(direction.x, direction.y, direction.z), new Vector3d());
        Vector3d out = target.transformNormalInverse(world, new Vector3d());
        return new Vec3(out.x, out.y, out.z);
    }

    /** The point moved out of the plot that holds it (once); a point in the world stays as is. */
    public static Vec3 projectOutOne(Level level, Vec3 position) {
        return toWorldPosition(SableLevelApi.containing(level, position), position);
    }

    /** The point moved out of plots until it stands in the world (plots may sit in plots). */
    public static Vec3 projectOut(Level level, Vec3 position) {
        Vec3 current = position;
        for (int depth = 0; depth < MAX_DEPTH && current != null; depth++) {
            SubLevel body = SableLevelApi.containing(level, current);
            if (body == null) return current;
            current = toWorldPosition(body, current);
        }
        return current;
    }

    /** The squared distance of the two points in world space. */
    public static double distanceSquared(Level level, Vec3 first, Vec3 second) {
        return projectOut(level, first).distanceToSqr(projectOut(level, second));
    }

    /** The level's sub-levels whose world box meets the box. */
    public static List<SubLevel> intersecting(Level level, AABB box) {
        List<SubLevel> out = new ArrayList<>();
        if (level == null || box == null) return out;
        for (SubLevel body : Sable.HELPER.getAllIntersecting(level, new BoundingBox3d(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ))) {
            out.add(body);
        }
        return out;
    }
}
