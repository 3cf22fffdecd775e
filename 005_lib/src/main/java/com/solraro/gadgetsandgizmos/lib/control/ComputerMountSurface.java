/*
 * Blocks that can hold a computer report, per block state, the receiving face and mount height.
 * The two flags default to false unless overridden.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** Implemented by blocks that a computer can be mounted on. */
public interface ComputerMountSurface {
    /** Returns the face that receives the computer. */
    Direction computerFace(BlockState state);
    int computerMountHeight(BlockState state);

    default boolean preservesControlModule(BlockState state) {
        return false;
    }

    default boolean connectsComputerStack(BlockState state) {
        return false;
    }
}
