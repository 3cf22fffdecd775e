package com.solraro.gadgetsandgizmos.lib.control;

/**
 * Marker interface for computer mounts.
 */
public interface ControlComputerMount {
}
