package com.solraro.gadgetsandgizmos.lib.kinetics;

import net.minecraft.core.Direction;

/** A kinetic block that takes a precise output angle (degrees) for one of its sides. */
public interface DirectionalPreciseKineticOutputAccess {
    void ct$applyDirectionalPreciseAngleOutput(Direction side, float angleDegrees);
}
