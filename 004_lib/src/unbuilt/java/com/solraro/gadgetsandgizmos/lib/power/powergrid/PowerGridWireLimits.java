/*
 * Gives each bridge on a PowerGrid wire network a current allowance. It walks transmission line
 * parts breadth-first from one bridge, joining other hosted bridges and their wires as it goes,
 * and takes 90% of the weakest wire rating. It subtracts current not drawn by the bridges it found
 * and splits what remains evenly. The result is cached per level for the current game tick under
 * every bridge found, so the other bridges reuse it without walking again.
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

/** Shared current budget for every bridge on one PowerGrid wire network. */
final class PowerGridWireLimits {
    /**
     * Weakly keyed by level with no locking; client levels return 0 before reaching it.
     */
    private static final Map<Level, Cache> CACHES = new WeakHashMap<>();
    private static final int MAX_PARTS = 4096;

    private static final class Cache {
        long tick = Long.MIN_VALUE;
        final Map<BlockPos, Double> amps = new HashMap<>();
    }

    static double amps(PowerGridDeviceConnectorBehaviour bridge) {
        Level level = bridge.getWorld();
        if (level == null || level.isClientSide)
            return 0;
        Cache cache = CACHES.computeIfAbsent(level, key -> new Cache());
        // A new game tick drops every cached allowance.
        if (cache.tick != level.getGameTime()) {
            cache.tick = level.getGameTime();
            cache.amps.clear();
        }
        if (cache.amps.containsKey(bridge.getPos()))
            return cache.amps.get(bridge.getPos());

        WorldNetworks networks = GlobalElectricNetworks.getWorldNetworks(level);
        ArrayDeque<TransmissionLinePart> pending = new ArrayDeque<>(bridge.wires());
        HashSet<TransmissionLinePart> visited = new HashSet<>();
        HashMap<BlockPos, PowerGridDeviceConnectorBehaviour> converters = new HashMap<>();
        converters.put(bridge.getPos(), bridge);
        double maximum = Double.POSITIVE_INFINITY;
        double measured = 0;

        while (!pending.isEmpty()) {
            TransmissionLinePart part = pending.removeFirst();
            if (!visited.add(part))
                continue;
            // More than 4096 parts, or a part without a live owner or wire entry, makes the budget
            // 0.
            if (visited.size() > MAX_PARTS || part.owner == null || part.owner.isRemoved()
                    || part.owner.getWireEntry() == null) {
                maximum = 0;
                break;
            }
            double rating = part.owner.getWireEntry().maximumCurrent();
            if (!Double.isFinite(rating) || rating <= 0) {
                maximum = 0;
                break;
            }
            // With ratings of 100 A and 60 A, the budget becomes 54 A.
            maximum = Math.min(maximum, rating * 0.9);
            // measured is the largest absolute current on any visited part.
            measured = Math.max(measured, Math.abs(part.current()));
            for (IWireEndpoint endpoint : new IWireEndpoint[] { part.getEndpoint1(), part.getEndpoint2() }) {
                // Another bridge joins only if it has a storage host, and putIfAbsent returning
                // null means its wires are queued only once.
                if (endpoint instanceof BlockWireEndpoint block
                        && block.getElectricBehaviour(level) instanceof PowerGridDeviceConnectorBehaviour other
                        && PowerGridDeviceConnectors.host(other.blockEntity) != null
                        && converters.putIfAbsent(other.getPos(), other) == null)
                    pending.addAll(other.wires());
                List<TransmissionLinePart> adjacent = networks.findConnectedWires(endpoint);
                if (adjacent != null)
                    pending.addAll(adjacent);
            }
        }

        // own is the total absolute current of all bridges found; any measured current beyond it
        // belongs to other loads.
        double own = converters.values().stream().mapToDouble(val -> Math.abs(val.amps())).sum();
        // For example, maximum 54, measured 30 and own 20 leave 54 - 10 = 44 A.
        double available = maximum - Math.max(0, measured - own);
        // With no wires visited, or no finite rating seen, the allowance is 0; otherwise 44 A
        // across 2 bridges gives 22 A each.
        double res = visited.isEmpty() || !Double.isFinite(available) ? 0
            : Math.max(0, available) / converters.size();
        // Every bridge found gets the same value, so later calls this tick return it from the
        // cache.
        converters.keySet().forEach(pos -> cache.amps.put(pos, res));
        return res;
    }
}
