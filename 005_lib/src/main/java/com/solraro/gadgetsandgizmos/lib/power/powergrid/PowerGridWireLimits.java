/*
 * Computes the current still available to one connector by walking every transmission line part
 * reachable from its wires, also crossing into other connectors whose host is a storage or a
 * consumer. The allowance is 90% of the weakest wire rating, minus wire current not drawn by
 * same-role connectors, divided equally among those connectors. Results are cached per level and
 * cleared when the game tick changes, and the first query in a tick stores the share for every
 * same-role connector it found.
 */
package com.solraro.gadgetsandgizmos.lib.power.powergrid;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.patryk3211.powergrid.electricity.GlobalElectricNetworks;
import org.patryk3211.powergrid.electricity.WorldNetworks;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart;
import org.patryk3211.powergrid.electricity.wire.BlockWireEndpoint;
import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;

/**
 * Finds the PowerGrid wires reachable from a connector and derives the current still available
 * to it from their weakest current rating. Results are cached for the current tick.
 */
final class PowerGridWireLimits {
    /**
     * Weak keys let a level's cache go once the level is no longer referenced; the map itself is
     * not synchronized.
     */
    private static final Map<Level, Cache> CACHES = new WeakHashMap<>();
    /**
     * A network larger than this many parts yields zero amps rather than being fully scanned.
     */
    private static final int MAX_PARTS = 4096;

    static double amps(PowerGridDeviceConnectorBehaviour behaviour) {
        var level = behaviour.getWorld();
        if (level == null || level.isClientSide) return 0;
        var cache = CACHES.computeIfAbsent(level, ignored -> new Cache());
        // A new tick discards every cached share.
        if (cache.tick != level.getGameTime()) {
            cache.tick = level.getGameTime();
            cache.amps.clear();
        }
        if (cache.amps.containsKey(behaviour.getPos())) return cache.amps.get(behaviour.getPos());

        WorldNetworks networks = GlobalElectricNetworks.getWorldNetworks(level);
        // Breadth-first search seeded with this connector's own wires; the start connector is
        // always among the bridges, so it counts in its own role group.
        var pending = new ArrayDeque<TransmissionLinePart>(behaviour.wires());
        var visited = new HashSet<TransmissionLinePart>();
        var bridges = new HashMap<BlockPos, PowerGridDeviceConnectorBehaviour>();
        bridges.put(behaviour.getPos(), behaviour);
        // Starts infinite so the first wire sets it; with no wires it stays infinite and the
        // result becomes zero.
        double maximum = Double.POSITIVE_INFINITY;
        double primaryMeasured = 0;
        while (!pending.isEmpty()) {
            var part = pending.removeFirst();
            if (!visited.add(part)) continue;
            // Any missing or removed owner, or too large a network, makes the allowance zero for
            // the whole scan.
            if (visited.size() > MAX_PARTS || part.owner == null || part.owner.isRemoved() || part.owner.getWireEntry() == null) {
                maximum = 0;
                break;
            }
            var current = part.owner.getWireEntry().maximumCurrent();
            // A non-finite or non-positive rating likewise makes the allowance zero.
            if (!Double.isFinite(current) || current <= 0) {
                maximum = 0;
                break;
            }
            // Keep a 10% margin below each wire's rated current.
            maximum = Math.min(maximum, current * 0.9);
            // The largest absolute current on any single part, not a sum over parts.
            primaryMeasured = Math.max(primaryMeasured, Math.abs(part.current()));
            for (var endpoint : new IWireEndpoint[] {
                                        part.getEndpoint1(), part.getEndpoint2()
            }) {
                // Continue through connectors of other compatible hosts as well as through
                // directly connected wires.
                if (endpoint instanceof BlockWireEndpoint block &&
                        block.getElectricBehaviour(level) instanceof PowerGridDeviceConnectorBehaviour other &&
                        (PowerGridDeviceConnectors.host(other.blockEntity) != null ||
                                PowerGridConsumers.host(other.blockEntity) != null) &&
                        bridges.putIfAbsent(other.getPos(), other) == null)
                    pending.addAll(other.wires());

                var connected = networks.findConnectedWires(endpoint);
                if (connected != null) pending.addAll(connected);
            }
        }
        boolean consumer = PowerGridConsumers.host(behaviour.blockEntity) != null;
        // Current measured on the wires beyond what the same-role connectors draw themselves is
        // not available to them; the rest is split equally between those connectors.
        var sameRole = bridges.values().stream()
                .filter(other -> (PowerGridConsumers.host(other.blockEntity) != null) == consumer)
                .toList();
        double measuredSiblings = sameRole.stream().mapToDouble(other -> Math.abs(other.amps())).sum();
        // Example: weakest rating 10 A gives a maximum of 9; largest wire current 6 A; same-role
        // connectors draw 2 A and 1 A, so siblings total 3; remaining is 9 - (6 - 3) = 6, and with
        // two connectors each gets 3 A.
        double remaining = maximum - Math.max(0, primaryMeasured - measuredSiblings);
        // Zero when no part was visited or remaining is not finite; a negative remainder is
        // clamped to zero before dividing.
        double value = visited.isEmpty() || !Double.isFinite(remaining) ? 0
                : Math.max(0, remaining) / Math.max(1, sameRole.size());
        // Store the same equal share for every same-role connector found by this scan.
        sameRole.forEach(other -> cache.amps.put(other.getPos(), value));
        return value;
    }

    private static final class Cache {
        long tick = Long.MIN_VALUE;
        // One scan computes the share for every participating connector, so the result does not
        // depend on the order in which connectors are queried.
        final Map<BlockPos, Double> amps = new HashMap<>();
    }
}
