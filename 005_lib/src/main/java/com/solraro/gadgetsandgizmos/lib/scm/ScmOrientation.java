package com.solraro.gadgetsandgizmos.lib.scm;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * How a controller is mounted in its craft: the rotation from the mount's control axes (forward
 * -Z, up +Y, right +X) to the body's axes. A mount facing north with up pointing up is the
 * identity.
 */
public final class ScmOrientation {
    private final Quaterniond rotation;

    private ScmOrientation(Quaterniond rotation) {
        this.rotation = rotation;
    }

    /**
     * The frame of a mount whose front faces the given side and whose top faces the given side;
     * a null facing means north and a null or parallel up means world up (or north when the
     * facing is vertical).
     */
    public static ScmOrientation fromMount(Direction facing, Direction up) {
        Direction front = facing == null ? Direction.NORTH : facing;
        Direction top = up == null || up.getAxis() == front.getAxis()
                ? (front.getAxis() == Direction.Axis.Y ? Direction.NORTH : Direction.UP) : up;
        Vec3 forward = new Vec3(front.getStepX(), front.getStepY(), front.getStepZ());
        Vec3 upward = new Vec3(top.getStepX(), top.getStepY(), top.getStepZ());
        Vec3 right = forward.cross(upward);
        Vec3 back = forward.scale(-1.0D);
        return new ScmOrientation(new Matrix3d(
                right.x, right.y, right.z,
                upward.x, upward.y, upward.z,
                back.x, back.y, back.z).getNormalizedRotation(new Quaterniond()));
    }

    /** A copy of the mount-to-body rotation. */
    public Quaterniond rotation() {
        return new Quaterniond(rotation);
    }

    /** A vector given on the mount's control axes, expressed on the body's axes. */
    public Vec3 toBody(Vec3 value) {
        Vector3d out = rotation.transform(new Vector3d(value.x, value.y, value.z));
        return new Vec3(out.x, out.y, out.z);
    }
}
