/*
 * Reads redstone strength at a block, letting registered readers answer for block entities before
 * falling back to the block state's weak and direct signals. readNeighbours checks the blocks
 * around a position, read handles one block and readFace samples one face; every result is clamped
 * to 0..15.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class BlockRedstoneSignals {
    /**
     * Insertion order is kept, so a reader registered earlier wins when several return a value.
     */
    private static final Map<ResourceLocation, Function<BlockEntity, Integer>> READERS = new LinkedHashMap<>();

    private BlockRedstoneSignals() { }

    public static void register(ResourceLocation id, Function<BlockEntity, Integer> reader) {
        // A null id or reader throws from requireNonNull; a second registration for an id throws
        // instead of replacing the first.
        if (READERS.putIfAbsent(Objects.requireNonNull(id), Objects.requireNonNull(reader)) != null) {
            throw new IllegalArgumentException("Redstone reader is already registered: " + id);
        }
    }

    public static int readNeighbours(Level level, BlockPos pos, @Nullable Direction face) {
        var result = 0;
        for (var side : Direction.values()) {
            // A null face means all six sides; each neighbour is asked about its side that faces
            // pos.
            if (face == null || side == face) result = Math.max(result, read(level, pos.relative(side), side.getOpposite()));
        }
        return result;
    }

    public static int read(Level level, BlockPos pos, @Nullable Direction face) {
        // Null arguments or an unloaded position read as 0 without touching the block.
        if (level == null || pos == null || !level.isLoaded(pos)) return 0;
        var state = level.getBlockState(pos);
        var logic = level.getBlockEntity(pos);
        if (logic != null) {
            for (var reader : READERS.values()) {
                var signal = reader.apply(logic);
                // The first non-null reader result wins and skips the state signals; null passes
                // on to the next reader.
                if (signal != null) return Mth.clamp(signal, 0, 15);
            }
        }
        if (face != null) return readFace(level, pos, state, face);
        var result = 0;
        for (var side : Direction.values()) result = Math.max(result, readFace(level, pos, state, side));
        return result;
    }

    public static int readFace(Level level, BlockPos pos, BlockState state, Direction face) {
        // face is flipped back, so a neighbour reached through side is queried with side itself.
        var query = outputFace(face);
        return ReceiverSignalScope.sampleSources(() -> Mth.clamp(Math.max(state.getSignal(level, pos, query), state.getDirectSignal(level, pos, query)), 0, 15));
    }

    public static Direction outputFace(Direction query) { return query.getOpposite(); }
}
