/*
 * Control contract for a single thruster. It covers identity (position, CC id, assembly alias),
 * throttle with a separate computer throttle and an override clear, enable state and control mode,
 * fuel level and estimated burn time, thrust, lift and airflow readouts, soul-thruster mode and
 * signal strength.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Control surface for thrusters.
 */
public interface ThrusterControl {
    BlockPos getBlockPos();

    Map<String, Object> position();

    String getCcId();

    void setCcId(String id);

    String getAssemblyComputerCraftAlias();

    void setAssemblyComputerCraftAlias(String alias);

    float getThrottle();

    float getComputerThrottle();

    void setThrottle(float throttle);

    /**
     * Pairs with getComputerThrottle and setThrottle for releasing a computer-set value.
     */
    void clearCcThrottleOverride();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    String getControlMode();

    void setControlMode(String controlMode);

    int getFuelAmount();

    int getFuelCapacity();

    String getFuelTypeId();

    double getEstimatedBurnSeconds();

    double getThrust();

    double getRealThrust();

    double getLiftCapacity();

    double getAirflow();

    boolean isActive();

    boolean isSoulThruster();

    void enableSoulThruster();

    void disableSoulThruster();

    int getSignalStrength();
}
