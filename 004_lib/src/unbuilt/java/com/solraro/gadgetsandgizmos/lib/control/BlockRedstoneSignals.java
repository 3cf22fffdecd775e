/*
 * Reads redstone power levels from 0 to 15 at a block or its neighbours. Create redstone link
 * blocks are read from their block entity: a receiver gives its received signal and a transmitter
 * gives its own signal. Any other block is asked for the stronger of weak and direct power on one
 * face or on all faces.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Stable redstone reads for machines and Create's receiver variant of the transmitter block. */
public final class BlockRedstoneSignals {
    private BlockRedstoneSignals() {}

    public static int readNeighbours(Level level, BlockPos pos, @Nullable Direction face) {
        int signal = 0;
        for (Direction side : Direction.values()) {
            if (face != null && side != face) continue;
            // Each neighbour is read on the face pointing back at pos. With side EAST, the block
            // at pos+east is read with face WEST, which readFace turns back into the query
            // direction EAST.
            signal = Math.max(signal,
                    read(level, pos.relative(side), side.getOpposite()));
        }
        return signal;
    }

    public static int read(Level level, BlockPos pos, @Nullable Direction face) {
        // Unloaded or missing positions read as 0 instead of loading the chunk.
        if (level == null || pos == null || !level.isLoaded(pos)) return 0;
        BlockState state = level.getBlockState(pos);
        // A link block ignores face, so every side sees the same value.
        if (level.getBlockEntity(pos) instanceof RedstoneLinkBlockEntity link) {
            return Mth.clamp(state.hasProperty(RedstoneLinkBlock.RECEIVER) && state.getValue(RedstoneLinkBlock.RECEIVER)
                    ? link.getReceivedSignal() : link.getSignal(), 0, 15);
        }
        if (face != null) return readFace(level, pos, state, face);
        int signal = 0;
        for (Direction side : Direction.values()) signal = Math.max(signal, readFace(level, pos, state, side));
        return signal;
    }

    public static int readFace(Level level, BlockPos pos, BlockState state, Direction face) {
        Direction query = face.getOpposite();
        // The result is clamped, so out-of-range signals from other blocks still land in 0 to 15.
        return Mth.clamp(Math.max(state.getSignal(level, pos, query), state.getDirectSignal(level, pos, query)), 0, 15);
    }
}
