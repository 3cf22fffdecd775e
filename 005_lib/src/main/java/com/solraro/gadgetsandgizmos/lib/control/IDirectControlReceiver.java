package com.solraro.gadgetsandgizmos.lib.control;

/**
 * A block entity a controller drives directly: each named channel takes a value from 0 to 1.
 */
public interface IDirectControlReceiver {
    void applyDirectControllerSignal(String channel, float value);

    /**
     * Drives one channel of a pair and releases the other (e.g. forward and reverse); by default
     * the inactive channel goes to 0 before the active one takes the value.
     */
    default void applyExclusiveDirectControllerSignal(String activeChannel, String inactiveChannel, float value) {
        applyDirectControllerSignal(inactiveChannel, 0.0F);
        applyDirectControllerSignal(activeChannel, value);
    }
}
