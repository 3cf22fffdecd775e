/*
 * Finds and caches groups of connected cable blocks, keyed per level, per Connections instance and
 * per member position, so every cable of a group reaches the same EnergyNetwork object. get
 * rebuilds a group by a breadth-first walk when its entry is missing, invalidated or at least 100
 * game ticks old. The static invalidate methods and clear only flip the valid flag or drop maps,
 * leaving the rebuild to the next get. tick and receive route power between the storages of the
 * recorded ports through EnergyTransfer.
 */
package com.solraro.gadgetsandgizmos.lib.power;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Shared Forge Energy network model.
 *
 * <p>Cable blocks that use the same {@link Connections} rules share one cached
 * network per level. The cache answers only topology: which endpoints are
 * reachable from a connected group of conductors.
 */
public final class EnergyNetwork {
    /**
     * The level map is weak, so an unloaded level can be collected. The Connections map compares
     * by identity, so two cable kinds share a cache only when they pass the very same Connections
     * object.
     */
    private static final Map<Level, Map<Connections, Map<BlockPos, EnergyNetwork>>> NETWORKS = new WeakHashMap<>();
    private static final Direction[] FACES = Direction.values();

    private final Level level;
    private final Set<BlockPos> positions = new HashSet<>();
    private final List<Port> ports = new ArrayList<>();
    /**
     * Lazily built endpoints for blocks that push into receive, keyed by the origin cable and the
     * face the power arrives on.
     */
    private final Map<Entry, EnergyEndpoint> pushers = new HashMap<>();
    private final long created;
    private long passiveTick = Long.MIN_VALUE;
    private boolean valid = true;
    /**
     * Set while tick or receive is routing, so a storage that calls back into this network during
     * a transfer gets 0 instead of a nested route.
     */
    private boolean routing;

    private EnergyNetwork(Level level, BlockPos origin, Connections connections) {
        this.level = level;
        this.created = level.getGameTime();

        // A breadth-first walk discovers every loaded conductor connected to the
        // origin and records each non-conducting neighbour as a port.
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        Set<Entry> external = new HashSet<>();
        open.add(origin.immutable());

        while (!open.isEmpty()) {
            BlockPos pos = open.removeFirst();
            // The visited check runs first, so a position queued from two neighbouring cables is
            // walked once; an unloaded or non-conducting origin leaves the network empty.
            if (!visited.add(pos) || !level.isLoaded(pos)) {
                continue;
            }

            BlockState state = level.getBlockState(pos);
            if (!connections.conductor(state)) {
                continue;
            }
            positions.add(pos);

            for (Direction side : FACES) {
                if (!connections.connected(state, side)) {
                    continue;
                }

                BlockPos neighbour = pos.relative(side);
                if (!level.isLoaded(neighbour)) {
                    continue;
                }

                if (connections.conductor(level.getBlockState(neighbour))) {
                    open.add(neighbour);
                } else {
                    Entry key = new Entry(neighbour, side.getOpposite());
                    if (external.add(key)) {
                        ports.add(new Port(pos, side,
                                new EnergyEndpoint(level, neighbour, side.getOpposite())));
                    }
                }
            }
        }
    }

    public static EnergyNetwork get(Level level, BlockPos origin, Connections connections) {
        Map<BlockPos, EnergyNetwork> family = NETWORKS.computeIfAbsent(level, ignored ->
                new IdentityHashMap<Connections, Map<BlockPos, EnergyNetwork>>()).computeIfAbsent(connections, ignored -> new HashMap<>());
        EnergyNetwork network = family.get(origin);
        long now = level.getGameTime();
        // A cached network is reused only while valid and younger than 100 ticks: one created at
        // tick 1000 is returned through tick 1099 and rebuilt at tick 1100.
        if (network != null && network.valid && now >= network.created && now - network.created < 100L) {
            return network;
        }

        if (network != null) {
            network.valid = false;
            for (BlockPos pos : network.positions) {
                // The two-argument remove clears only entries that still point at this stale
                // network, leaving positions already taken over by another network untouched.
                family.remove(pos, network);
            }
        }
        network = new EnergyNetwork(level, origin, connections);
        // When positions is empty, the new network is returned without being cached and has no
        // ports.
        for (BlockPos pos : network.positions) {
            family.put(pos, network);
        }
        return network;
    }

    public static void invalidate(Level level, BlockPos changed) {
        Map<Connections, Map<BlockPos, EnergyNetwork>> families = NETWORKS.get(level);
        if (families == null) {
            return;
        }

        for (Map<BlockPos, EnergyNetwork> family : families.values()) {
            EnergyNetwork exact = family.get(changed);
            if (exact != null) {
                exact.valid = false;
            }

            // Boundary changes matter because they add or remove cached ports.
            // The neighbouring cache may not cover the changed block, but it
            // still describes a topology that must be recomputed next use.
            for (Direction side : FACES) {
                EnergyNetwork neighbour = family.get(changed.relative(side));
                if (neighbour != null) {
                    neighbour.valid = false;
                }
            }
        }
    }

    public static void invalidate(Level level) {
        // Removing the level's map makes every later get rebuild, and marking each network stops
        // callers still holding one from routing with it.
        Map<Connections, Map<BlockPos, EnergyNetwork>> families = NETWORKS.remove(level);
        if (families == null) {
            return;
        }
        for (Map<BlockPos, EnergyNetwork> family : families.values()) {
            for (EnergyNetwork network : family.values()) {
                network.valid = false;
            }
        }
    }

    public static void clear() {
        for (Map<Connections, Map<BlockPos, EnergyNetwork>> families : NETWORKS.values()) {
            for (Map<BlockPos, EnergyNetwork> family : families.values()) {
                for (EnergyNetwork network : family.values()) {
                    network.valid = false;
                }
            }
        }
        NETWORKS.clear();
    }

    /**
     * Moves power from every extracting endpoint to every receiving endpoint,
     * at most once per game tick. Transfers between two bidirectional endpoints
     * are skipped.
     */
    public long tick() {
        long now = level.getGameTime();
        // passiveTick limits routing to once per game tick, however many cables of the network
        // call tick.
        if (level.isClientSide || !valid || routing || passiveTick == now) {
            return 0;
        }
        passiveTick = now;

        routing = true;
        try {
            // route refuses moves between two storages that can both extract and receive, so two
            // such storages on one network do not pass power back and forth.
            return EnergyTransfer.route(endpoints(null, null, true), endpoints(null, null, false));
        } finally {
            routing = false;
        }
    }

    /**
     * Offers power entering the network at the origin cable to every receiving
     * endpoint except the one on the given side of the origin.
     *
     * @return the amount of power accepted
     */
    public int receive(BlockPos origin, Direction placedSide, int amount, boolean simulate) {
        if (level.isClientSide || !valid || routing || amount <= 0) {
            return 0;
        }
        routing = true;
        try {
            // The source is the storage on the placedSide face of the origin cable, found through
            // a cached EnergyEndpoint. It is used only for the canRoute check, and a null
            // placedSide lets every receiver take power.
            IEnergyStorage source = placedSide == null ? null : pushers.computeIfAbsent(
                    new Entry(origin.immutable(), placedSide), key -> new EnergyEndpoint(
                    level, key.pos().relative(key.side()), key.side().getOpposite())).storage();

            int remaining = amount;
            for (IEnergyStorage target : endpoints(origin, placedSide, false)) {
                // A receiver can change blocks while accepting power and so invalidate this
                // network; the loop then stops and reports what was accepted so far.
                if (!valid) {
                    break;
                }
                if (source == null || EnergyTransfer.canRoute(source, target)) {
                    int accepted = target.receiveEnergy(remaining, simulate);
                    // The clamp keeps a reported amount above the offer, or below zero, from
                    // pushing remaining out of range: with 100 offered, 60 and then a reported 70
                    // leave remaining at 40 and then 0, so 100 is returned.
                    remaining -= Math.clamp(accepted, 0, remaining);
                    if (remaining == 0) {
                        break;
                    }
                }
            }
            return amount - remaining;
        } finally {
            // Release the reentrancy guard even when an endpoint throws.
            routing = false;
        }
    }

    private List<IEnergyStorage> endpoints(BlockPos originCable, Direction originSide, boolean extract) {
        List<IEnergyStorage> result = new ArrayList<>();
        Set<IEnergyStorage> identity = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Port port : ports) {
            if (port.cable().equals(originCable) && port.side() == originSide) {
                continue;
            }
            IEnergyStorage storage = port.endpoint().storage();
            if (storage != null && (extract ? storage.canExtract() : storage.canReceive())
                    && identity.add(storage)) {
                result.add(storage);
            }
        }
        return result;
    }

    public interface Connections {
        boolean conductor(BlockState state);
        boolean connected(BlockState state, Direction side);
    }

    private record Entry(BlockPos pos, Direction side) {
    }

    private record Port(BlockPos cable, Direction side, EnergyEndpoint endpoint) {
    }
}
