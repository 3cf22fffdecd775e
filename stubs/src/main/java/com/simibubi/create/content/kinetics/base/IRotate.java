// Stand-in for Create: a block that takes part in rotation, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public interface IRotate {
    Direction.Axis getRotationAxis(BlockState state);

    /** Whether the block has a shaft end on this face: by default, the faces along its rotation axis. */
    default boolean hasShaftTowards(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos, BlockState state, Direction face) {
        return face.getAxis() == getRotationAxis(state);
    }
}
