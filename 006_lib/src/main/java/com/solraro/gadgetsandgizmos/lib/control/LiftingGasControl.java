package com.solraro.gadgetsandgizmos.lib.control;

/** Lets a controller override a lifting gas volume. */
public interface LiftingGasControl {
    /**
     * The override holds until clearControlledGasVolume is called.
     */
    void setControlledGasVolume(double normalizedVolume);

    void clearControlledGasVolume();
}
