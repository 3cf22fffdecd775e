package com.solraro.gadgetsandgizmos.lib.view;

import java.util.function.BiFunction;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Places view poses of block entities that stand on Sable sub-levels. Server-side and without a
 * client pose source a body is placed at its logical pose; on the client the registered source
 * gives the body's pose at the partial tick, so views move smoothly between ticks.
 */
public final class SableViewTransforms {
    private static volatile BiFunction<SubLevel, Float, Pose3d> clientPoses;

    private SableViewTransforms() {
    }

    public static void registerClientPoses(BiFunction<SubLevel, Float, Pose3d> poses) {
        clientPoses = poses;
    }

    /** The world orientation of a rotation local to the block entity's body. */
    public static Quaterniond orientation(BlockEntity be, Quaterniondc local, float partial) {
        Pose3d pose = pose(be, partial);
        return pose == null ? new Quaterniond(local) : new Quaterniond(pose.orientation()).mul(local);
    }

    /** The world position of a point local to the block entity's body. */
    public static Vec3 position(BlockEntity be, Vec3 local, float partial) {
        Pose3d pose = pose(be, partial);
        if (pose == null) return local;
        Vector3d world = pose.transformPosition(new Vector3d(local.x, local.y, local.z), new Vector3d());
        return new Vec3(world.x, world.y, world.z);
    }

    private static Pose3d pose(BlockEntity be, float partial) {
        if (be == null || be.getLevel() == null) return null;
        SubLevel body = Sable.HELPER.getContaining(be.getLevel(), be.getBlockPos());
        if (body == null || body.isRemoved()) return null;
        BiFunction<SubLevel, Float, Pose3d> poses = clientPoses;
        return poses != null && be.getLevel().isClientSide() ? poses.apply(body, partial) : body.logicalPose();
    }
}
