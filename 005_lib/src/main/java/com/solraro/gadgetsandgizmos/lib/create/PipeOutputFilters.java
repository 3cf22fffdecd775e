/*
 * Decides whether a fluid may pass from a block that exposes several tanks into a pipe, based on
 * where that pipe network leads. accepts applies a restriction only when the block beside the pipe
 * is not a pipe and has more than one tank. It then asks outputs, which caches walk results per
 * level for a single game tick, keyed by pipe position and source side. walk searches the network
 * breadth-first; reaching an open end or a fluid handler without passing a smart pipe lets any
 * fluid through, and otherwise the fluid must pass at least one of the smart pipe filters that
 * were found.
 */
package com.solraro.gadgetsandgizmos.lib.create;

import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.pipes.SmartFluidPipeBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class PipeOutputFilters {
    /**
     * Once the visited set grows past this limit, the search stops and reports only the filters
     * found so far, marked as gated.
     */
    private static final int MAX_PIPES = 512;

    // Per-level cache of walk results, cleared whenever the game time changes.
    private static final Map<Level, Frame> FRAMES = new WeakHashMap<>();

    private PipeOutputFilters() {
    }

    private record Key(BlockPos pos, Direction source) {
    }

    private record Outputs(boolean ungated, List<FilteringBehaviour> gates) {
    }

    private static final class Frame {
        private long tick = Long.MIN_VALUE;
        private final Map<Key, Outputs> outputs = new HashMap<>();
    }

    /**
     * Every early return allows the fluid, so missing arguments, the client side, an unloaded or
     * pipe neighbour, and single-tank sources never block flow.
     */
    public static boolean accepts(FluidTransportBehaviour pipe, FluidStack fluid, Direction source) {
        if (pipe == null || fluid == null || fluid.isEmpty() || source == null) {
            return true;
        }

        Level level = pipe.getWorld();
        if (level == null || level.isClientSide) {
            return true;
        }

        BlockPos sourcePos = pipe.getPos().relative(source);
        if (!level.isLoaded(sourcePos)) {
            return true;
        }
        if (FluidPropagator.getPipe(level, sourcePos) != null) {
            return true;
        }

        IFluidHandler storage = level.getCapability(Capabilities.FluidHandler.BLOCK, sourcePos, source.getOpposite());
        if (storage == null || storage.getTanks() <= 1) {
            return true;
        }

        // Only filter when every reachable output goes through a smart pipe filter.
        Outputs outputs = outputs(level, pipe.getPos(), source);
        // No gates and no open output means nothing is reachable, and the fluid is allowed.
        if (outputs.ungated() || outputs.gates().isEmpty()) {
            return true;
        }

        // One accepting filter is enough. For example, smart pipes filtering water and lava let
        // both fluids through but block any other.
        for (FilteringBehaviour gate : outputs.gates()) {
            if (gate.test(fluid)) {
                return true;
            }
        }
        return false;
    }

    private static Outputs outputs(Level level, BlockPos start, Direction source) {
        Frame frame;
        synchronized (FRAMES) {
            frame = FRAMES.computeIfAbsent(level, key -> new Frame());
            long tick = level.getGameTime();
            // Results last only for the current game tick; a new tick clears the whole map.
            if (frame.tick != tick) {
                frame.tick = tick;
                frame.outputs.clear();
            }

            Outputs cached = frame.outputs.get(new Key(start.immutable(), source));
            if (cached != null) {
                return cached;
            }
        }

        // The walk runs outside the lock. Two callers may walk the same key at the same time, and
        // the later put overwrites the earlier one.
        Outputs res = walk(level, start, source);
        synchronized (FRAMES) {
            frame.outputs.put(new Key(start.immutable(), source), res);
        }
        return res;
    }

    // Breadth-first search through the pipe network, stopping at smart pipes and reporting any unfiltered output.
    private static Outputs walk(Level level, BlockPos start, Direction source) {
        List<FilteringBehaviour> gates = new ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // Positions are made immutable because they are stored in the set and used as map keys.
        visited.add(start.immutable());
        queue.add(start.immutable());

        while (!queue.isEmpty() && visited.size() <= MAX_PIPES) {
            BlockPos pos = queue.removeFirst();
            if (!level.isLoaded(pos)) {
                continue;
            }

            FluidTransportBehaviour behaviour = FluidPropagator.getPipe(level, pos);
            if (behaviour == null) {
                continue;
            }

            // The starting pipe is never treated as a gate. A smart pipe ends its branch, and one
            // with no filtering behaviour counts as an ungated output.
            if (!pos.equals(start) && behaviour.blockEntity instanceof SmartFluidPipeBlockEntity smart) {
                FilteringBehaviour filter = BlockEntityBehaviour.get(smart, FilteringBehaviour.TYPE);
                if (filter == null) {
                    return new Outputs(true, List.of());
                }
                gates.add(filter);
                continue;
            }

            for (Direction dir : FluidPropagator.getPipeConnections(level.getBlockState(pos), behaviour)) {
                // The starting pipe's link back to the source block is skipped, so the source is
                // not counted as an output.
                if (pos.equals(start) && dir == source) {
                    continue;
                }

                BlockPos next = pos.relative(dir);
                if (!level.isLoaded(next)) {
                    continue;
                }

                // Neighbouring pipes are queued only the first time they are seen.
                if (FluidPropagator.getPipe(level, next) != null) {
                    if (visited.add(next.immutable())) {
                        queue.add(next.immutable());
                    }
                    continue;
                }

                // Any fluid handler or open end reached this way makes the whole network ungated
                // at once.
                if (FluidPropagator.hasFluidCapability(level, next, dir.getOpposite())
                        || FluidPropagator.isOpenEnd(level, pos, dir)) {
                    return new Outputs(true, List.of());
                }
            }
        }

        return new Outputs(false, List.copyOf(gates));
    }
}
