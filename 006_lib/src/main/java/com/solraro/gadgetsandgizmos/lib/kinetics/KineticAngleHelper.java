package com.solraro.gadgetsandgizmos.lib.kinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.Direction;

/** Angles of turning kinetic blocks. */
public final class KineticAngleHelper {
    private KineticAngleHelper() {
    }

    /**
     * The angle (degrees, 0..360) a block turning at its current speed has reached about its
     * axis: 0.3 degrees per unit of speed per tick, counted from game time 0. NaN without a level.
     */
    public static double getHeldRotationAngleDegrees(KineticBlockEntity blockEntity, Direction.Axis axis) {
        if (blockEntity == null || blockEntity.getLevel() == null) return Double.NaN;
        double angle = (blockEntity.getLevel().getGameTime() * (double) blockEntity.getSpeed() * 0.3) % 360.0;
        return angle < 0 ? angle + 360.0 : angle;
    }
}
