/*
 * Blocks that can carry a control module report whether they hold one and who placed it; by
 * default, support means simply having a module.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface ControlModuleCarrier {
    boolean hasControlModule();
    default boolean isControlModuleSupported() {
        return hasControlModule();
    }
    @Nullable UUID controlModulePlacerId();
}
