/*
 * Equipment marker that ControllerWearables indexes; the pilot hat flag defaults to false.
 */
package com.solraro.gadgetsandgizmos.lib.control;

/**
 * Marks equipment that a controller may bind.
 * {@link #isPilotHat()} flags the pilot hat case.
 */
public interface ControllerWearable {
    default boolean isPilotHat() {
        return false;
    }
}
