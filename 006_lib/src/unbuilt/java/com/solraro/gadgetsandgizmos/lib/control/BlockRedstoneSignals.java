/*
 * Reads the redstone strength a block puts out, from one face or as the strongest of all six,
 * clamped to 0 to 15.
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

/** Reads the redstone signal of a block; a Create redstone link reports its link signal instead. */
public final class BlockRedstoneSignals {
    private BlockRedstoneSignals() {
    }

    public static int read(Level level, BlockPos pos, @Nullable Direction face) {
        // Null or unloaded positions read as 0 instead of loading the chunk.
        if (level == null || pos == null || !level.isLoaded(pos)) return 0;

        BlockState state = level.getBlockState(pos);
        // A link reports its received signal when its state marks it as a receiver and its own
        // signal otherwise. The face is ignored for links.
        if (level.getBlockEntity(pos) instanceof RedstoneLinkBlockEntity link) {
            return Mth.clamp(state.hasProperty(RedstoneLinkBlock.RECEIVER)
                && state.getValue(RedstoneLinkBlock.RECEIVER) ? link.getReceivedSignal() : link.getSignal(), 0, 15);
        }

        if (face != null) return readFace(level, pos, state, face);
        int signal = 0;
        // With no face given, every direction is tried and the largest value wins.
        for (Direction side : Direction.values()) signal = Math.max(signal, readFace(level, pos, state, side));
        return signal;
    }

    public static int readFace(Level level, BlockPos pos, BlockState state, Direction face) {
        // The state is queried with the opposite of face, taking the larger of getSignal and
        // getDirectSignal.
        Direction query = face.getOpposite();
        return Mth.clamp(Math.max(state.getSignal(level, pos, query), state.getDirectSignal(level, pos, query)), 0, 15);
    }
}
