/*
 * Lets a block report whether a given state is attached through a given direction.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public interface SubLevelBlockAttachment {
    boolean isAttachedTo(BlockState state, Direction theDirectionItIsAttachedThrough);
}
