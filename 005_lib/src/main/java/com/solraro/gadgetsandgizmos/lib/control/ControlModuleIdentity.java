/*
 * A placer id getter and setter, where null means no placer is recorded.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Holds the id of the player who placed a control module. */
public interface ControlModuleIdentity {

    @Nullable UUID placerId();
    void setPlacerId(@Nullable UUID player);
}
