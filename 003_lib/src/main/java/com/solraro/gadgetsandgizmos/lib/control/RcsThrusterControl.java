/*
 * Control contract for an RCS thruster with one nozzle per Direction. It exposes identity
 * (position, CC id, assembly alias), speed, per-direction throttle, thrust and activity, and a
 * per-direction computer throttle that is set and cleared separately.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Control surface for RCS thrusters and their nozzles.
 */
public interface RcsThrusterControl {
    BlockPos getBlockPos();

    Map<String, Object> position();

    String getCcId();

    void setCcId(String id);

    String getAssemblyComputerCraftAlias();

    void setAssemblyComputerCraftAlias(String alias);

    float getSpeed();

    double getMaxNozzleThrust();

    float getThrottle(Direction direction);

    double getNozzleThrust(Direction direction);

    boolean isNozzleActive(Direction direction);

    /**
     * A computer throttle stays in place for that direction until clearComputerThrottle removes
     * it.
     */
    void setComputerThrottle(Direction direction, float throttle);

    void clearComputerThrottle(Direction direction);
}
