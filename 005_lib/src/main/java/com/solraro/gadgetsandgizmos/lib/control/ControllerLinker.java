/*
 * Item marker that ControllerLinkers.canInstall checks together with the per-item
 * canInstallInController answer.
 */
package com.solraro.gadgetsandgizmos.lib.control;

/**
 * Marks an item as a module that a controller can host.
 */
public interface ControllerLinker {
    /**
     * Whether this item may be installed inside a controller. Defaults to true so
     * an item that merely implements the marker is accepted as-is.
     */
    default boolean canInstallInController() {
        return true;
    }
}
