package com.solraro.gadgetsandgizmos.lib.control;

/**
 * Marks a block as a controller linker plane surface.
 */
public interface ControllerLinkerSurface {
}
