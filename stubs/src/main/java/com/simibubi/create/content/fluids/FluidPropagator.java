// Stand-in for Create: finds pipes and their connections for fluid transport, written from this project's calls; not the real API.
package com.simibubi.create.content.fluids;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

public final class FluidPropagator {
    private FluidPropagator() {
    }

    /** The fluid transport behaviour of the pipe at the position, or null. */
    public static FluidTransportBehaviour getPipe(Level level, BlockPos pos) {
        return BlockEntityBehaviour.get(level, pos, FluidTransportBehaviour.TYPE);
    }

    /** The sides a pipe lets fluid flow toward. */
    public static List<Direction> getPipeConnections(BlockState state, FluidTransportBehaviour pipe) {
        List<Direction> list = new ArrayList<>();
        for (Direction direction : Direction.values()) if (pipe.canHaveFlowToward(state, direction)) list.add(direction);
        return list;
    }

    /** Whether the block at the position exposes a fluid handler on the side. */
    public static boolean hasFluidCapability(Level level, BlockPos pos, Direction side) {
        return level.isLoaded(pos) && level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK, pos, side) != null;
    }

    /** Whether the pipe's side opens into the world (no pipe or tank there, a replaceable block). */
    public static boolean isOpenEnd(Level level, BlockPos pos, Direction side) {
        BlockPos target = pos.relative(side);
        if (!level.isLoaded(target) || getPipe(level, target) != null || hasFluidCapability(level, target, side.getOpposite())) return false;
        return level.getBlockState(target).canBeReplaced();
    }
}
