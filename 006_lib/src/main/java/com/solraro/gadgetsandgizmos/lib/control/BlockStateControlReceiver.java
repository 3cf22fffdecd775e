package com.solraro.gadgetsandgizmos.lib.control;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Callers learn from the result whether any selected state actually changed.
 */
public interface BlockStateControlReceiver {
    /** Returns whether any selected state changed. */
    boolean applyControlledBlockState(BlockState state);
}
