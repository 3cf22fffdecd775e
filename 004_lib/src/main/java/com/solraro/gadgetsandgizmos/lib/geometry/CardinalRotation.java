/*
 * Describes a quarter-turn rotation about X, Y or Z, builds the one that turns one direction into
 * another, and converts it to a JOML quaternion.
 */
package com.solraro.gadgetsandgizmos.lib.geometry;

import net.minecraft.core.Direction;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** A rotation by a whole number of quarter turns about one cardinal axis. */
public record CardinalRotation(Direction.Axis axis, int degrees) {
    public CardinalRotation {
        if (axis == null || degrees % 90 != 0) throw new IllegalArgumentException("A cardinal axis and quarter turns are required");
        // floorMod keeps degrees between 0 and 270, so -90 is stored as 270.
        degrees = Math.floorMod(degrees, 360);
    }

    public static CardinalRotation between(Direction from, Direction to) {
        if (from == to) return new CardinalRotation(Direction.Axis.Y, 0);
        // Opposite directions need a half turn about any perpendicular axis, so X is used for
        // vertical pairs and Y otherwise.
        if (from == to.getOpposite()) return new CardinalRotation(from.getAxis() == Direction.Axis.Y ? Direction.Axis.X : Direction.Axis.Y, 180);
        // The cross product of the two steps gives the rotation axis and the sign of the quarter turn.
        var cross = new Vector3d(from.getStepX(), from.getStepY(), from.getStepZ())
                .cross(to.getStepX(), to.getStepY(), to.getStepZ());
        // Example: NORTH to EAST crosses (0,0,-1) with (1,0,0) to give (0,-1,0), a -90 turn about
        // Y stored as 270.
        if (cross.x != 0) return new CardinalRotation(Direction.Axis.X, cross.x > 0 ? 90 : -90);
        if (cross.y != 0) return new CardinalRotation(Direction.Axis.Y, cross.y > 0 ? 90 : -90);
        return new CardinalRotation(Direction.Axis.Z, cross.z > 0 ? 90 : -90);
    }

    public Quaterniond quaternion() {
        return new Quaterniond().rotationAxis(Math.toRadians(degrees),
                axis == Direction.Axis.X ? 1 : 0,
                axis == Direction.Axis.Y ? 1 : 0,
                axis == Direction.Axis.Z ? 1 : 0);
    }
}
