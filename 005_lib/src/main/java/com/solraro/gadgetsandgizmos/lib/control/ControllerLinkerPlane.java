/*
 * Contract for a block entity that keeps a mode and an output signal per face, samples input
 * signals, is ticked, and can drop everything bound to a given source id.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Per-face binding plane that carries signals between a block and a controller.
 */
public interface ControllerLinkerPlane {
    /** Default for implementers that are themselves the block entity. */
    default BlockEntity planeBlockEntity() {
        // Implementers that are not a BlockEntity must override this, because the cast would throw
        // and ControllerLinkerPlanes.clearSource calls it for every registered plane.
        return (BlockEntity) this;
    }

    String planeMode(Direction face);

    void setPlaneMode(Direction face, String mode);

    boolean hasPlane(Direction face);

    void removePlane(Direction face);

    boolean clearSource(String sourceId);

    void tick();

    void setOutputSignal(Direction face, String mode, int signal);

    int getOutputSignal(Direction face);

    int sampleInputSignal(Direction face);
}
