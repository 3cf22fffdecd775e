/*
 * Computes the rotation that carries one attachment frame onto another. Each frame is built from a
 * face normal and a tangent axis perpendicular to it. basis turns the pair into an orthonormal
 * matrix with the tangent as x, the normal as z and their cross product as y. alignAxes then
 * composes the target frame with the inverse of the source frame.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import java.util.Objects;

import net.minecraft.core.Direction;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class AttachmentFrames {
    private AttachmentFrames() {}

    public static Quaterniond alignAxes(Direction sourceNormal, Direction.Axis sourceAxis,
                                        Direction targetNormal, Direction.Axis targetAxis) {
        Quaterniond source = basis(sourceNormal, sourceAxis);
        Quaterniond target = basis(targetNormal, targetAxis);
        // For a unit quaternion the conjugate is the inverse, so the result maps each source frame
        // axis onto the matching target axis, including source normal onto target normal.
        return target.mul(source.conjugate()).normalize();
    }

    private static Quaterniond basis(Direction normal, Direction.Axis axis) {
        Objects.requireNonNull(normal, "normal");
        Objects.requireNonNull(axis, "axis");
        // A parallel pair would give a zero cross product and a singular matrix.
        if (normal.getAxis() == axis)
            throw new IllegalArgumentException("Attachment normal and tangent must be perpendicular");
        Vector3d z = vector(normal);
        // Only the positive end of the axis is used, so the tangent's sign is fixed.
        Vector3d x = vector(Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE));
        // z cross x keeps the frame right-handed; e.g. z=UP (0,1,0) and x=EAST (1,0,0) give
        // y=(0,0,-1).
        Vector3d y = new Vector3d(z).cross(x);
        Matrix3d basis = new Matrix3d()
                .setColumn(0, x)
                .setColumn(1, y)
                .setColumn(2, z);
        return new Quaterniond().setFromNormalized(basis).normalize();
    }

    private static Vector3d vector(Direction direction) {
        return new Vector3d(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }
}
