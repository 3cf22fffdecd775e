/*
 * Keeps a weakly keyed registry of link sources, each with a cached count of enabled link
 * upgrades, its last reported demand, its last cluster and an active flag. A server pre-tick
 * listener, added on the first track call, groups sources into clusters by walking the multiblock
 * members of each installed source, and step then charges the cluster's combined per-tick energy
 * and marks every member powered only when the buffers can cover it. Every flip of an active flag
 * bumps a global revision and invalidates storage networks, so callers can poll revision() to
 * detect changes.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.solraro.gadgetsandgizmos.lib.inventory.ContainerStorageNetworks;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.items.IItemHandler;

/** Tracks installed dimensional link upgrades, their energy draw and whether each cluster is powered. */
public final class ComputeDimensionalLinks {
    /**
     * Defaults charge ENERGY_PER_TICK per installed upgrade, always report the link as available,
     * and ignore the demand and power callbacks.
     */
    public interface Source extends UpgradeModule {
        /** Buffer the cluster's link energy is drawn from. */
        IEnergyStorage dimensionalLinkEnergy();

        default int dimensionalLinkEnergyPerTick() {
            return ENERGY_PER_TICK;
        }

        default boolean dimensionalLinkAvailable() {
            return true;
        }

        /**
         * Called from step only when the cluster's membership or this source's share changes; the
         * first member receives the whole cluster cost and every other member receives 0.
         */
        default void dimensionalLinkDemand(int tickCost, List<? extends Source> cluster) {
        }

        /**
         * Called only when the active flag actually changes, after the revision bump.
         */
        default void dimensionalLinkChanged(boolean powered) {
        }
    }

    public static final int ENERGY_PER_TICK = 500;
    /**
     * Weak keys let unloaded sources drop out without untrack; every access happens inside a
     * synchronized static method or in publish, which only those methods call.
     */
    private static final Map<Source, State> SOURCES = new WeakHashMap<>();
    private static boolean registered;
    /**
     * Increases on every active-flag flip and when an active source is untracked.
     */
    private static long revision;

    private ComputeDimensionalLinks() {
    }

    /**
     * Repeated calls keep the existing state, and the tick listener is added only once for the
     * whole class.
     */
    public static synchronized void track(Source source) {
        SOURCES.computeIfAbsent(source, ignored -> new State());
        if (!registered) {
            NeoForge.EVENT_BUS.addListener(ComputeDimensionalLinks::tick);
            registered = true;
        }
    }

    public static synchronized boolean active(Collection<? extends UpgradeModule> modules) {
        return modules.stream().anyMatch(module -> module instanceof Source source && active(source));
    }

    /**
     * All conditions must hold: enabled, available, marked active by the last step, and still the
     * module registered at its own position in a loaded server level, so a removed or replaced
     * entity reads inactive before the next tick clears its flag.
     */
    public static synchronized boolean active(Source source) {
        var state = SOURCES.get(source);
        return source.enabled() && source.dimensionalLinkAvailable() && state != null && state.active
                && installedInCluster(source);
    }

    private static boolean installedInCluster(Source source) {
        return source instanceof BlockEntity entity
                && !entity.isRemoved()
                && entity.getLevel() instanceof ServerLevel level
                && level.isLoaded(entity.getBlockPos())
                && UpgradeModuleConnections.find(level, entity.getBlockPos()) == source;
    }

    public static synchronized long revision() {
        return revision;
    }

    /**
     * Reports whether this source or any source at one of its multiblock member positions holds at
     * least one enabled upgrade; power is not considered, and calling installed creates state for
     * sources not yet tracked.
     */
    public static synchronized boolean installedCluster(Source source) {
        if (installed(source) > 0) {
            return true;
        }
        if (!(source instanceof BlockEntity entity)
                || entity.getLevel() == null) {
            return false;
        }
        for (BlockPos pos : source.multiblock().members()) {
            if (UpgradeModuleConnections.find(entity.getLevel(), pos) instanceof Source other
                    && installed(other) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recounts only when the inventory revision differs from the cached one, counting each
     * inventory with more than four slots whose slot 4 holds an enabled DimensionalLinkUpgrade;
     * for example, three inventories with enabled upgrades in two of them give 2.
     */
    public static synchronized int installed(Source source) {
        State state = SOURCES.computeIfAbsent(source, ignored -> new State());
        long inventory = source.inventoryRevision();
        // Long.MIN_VALUE is the "unknown" sentinel, so a source that reports it is recounted on
        // every call.
        if (inventory == Long.MIN_VALUE || inventory != state.inventoryRevision) {
            state.count = 0;
            for (IItemHandler items : source.inventories()) {
                if (items.getSlots() > 4
                        && items.getStackInSlot(4).getItem() instanceof DimensionalLinkUpgrade upgrade
                        && upgrade.enabled()) {
                    state.count++;
                }
            }
            state.inventoryRevision = inventory;
        }
        return state.count;
    }

    /**
     * Forces a recount and immediately unpowers this source and every live member of its last
     * cluster; the next tick recomputes power, and networks are invalidated even when the source
     * is untracked.
     */
    public static synchronized void invalidate(Source source) {
        State state = SOURCES.get(source);
        if (state != null) {
            state.inventoryRevision = Long.MIN_VALUE;
            for (var reference : state.cluster) {
                Source other = reference.get();
                if (other != null) {
                    publish(other, SOURCES.get(other), false);
                }
            }
            publish(source, state, false);
        }
        ContainerStorageNetworks.invalidate();
    }

    /**
     * The state is already removed, so publish cannot see it; the revision bump and network
     * invalidation are done here for a source that was active, and the remaining cluster members
     * are unpowered so they re-evaluate.
     */
    public static synchronized void untrack(Source source) {
        State removed = SOURCES.remove(source);
        if (removed == null) {
            return;
        }
        if (removed.active) {
            revision++;
            ContainerStorageNetworks.invalidate();
        }
        for (var reference : removed.cluster) {
            Source other = reference.get();
            if (other != null && other != source) {
                publish(other, SOURCES.get(other), false);
            }
        }
    }

    /**
     * Handles only sources on this event's server; the identity set puts each source in at most
     * one cluster per tick, and the first tracked source reached builds the cluster for all its
     * members.
     */
    private static synchronized void tick(ServerTickEvent.Pre event) {
        Set<Source> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        // Iterates over a copy because installed and step can add new states to the map during the
        // loop.
        for (Source source : List.copyOf(SOURCES.keySet())) {
            if (!(source instanceof BlockEntity entity)
                    || !(entity.getLevel() instanceof ServerLevel level)
                    || level.getServer() != event.getServer()) {
                continue;
            }
            if (!installedInCluster(source)) {
                // No longer installed in a loaded cluster: deactivate it.
                publish(source, SOURCES.get(source), false);
                continue;
            }
            // Skips sources already clustered, and also idle ones with no upgrades, no active flag
            // and no outstanding demand.
            if (visited.contains(source) || installed(source) == 0 && !SOURCES.get(source).active
                    && SOURCES.get(source).demand == 0) {
                continue;
            }
            ArrayList<Source> cluster = new ArrayList<>();
            // Cluster order follows members(), so the first member found is the one billed and the
            // first one drained.
            for (var pos : source.multiblock().members()) {
                if (UpgradeModuleConnections.find(level, pos) instanceof Source other
                        && installedInCluster(other)
                        && visited.add(other)) {
                    cluster.add(other);
                }
            }
            step(cluster);
        }
    }

    /**
     * Cost is installed upgrades times each source's non-negative rate, clamped to
     * Integer.MAX_VALUE; for example, sources with 1 and 2 upgrades at the default 500 cost 1500
     * per tick.
     */
    public static synchronized void step(List<? extends Source> cluster) {
        long installed = cluster.stream().mapToLong(ComputeDimensionalLinks::installed).sum();
        int perTick = (int) Math.min(Integer.MAX_VALUE, cluster.stream()
                .mapToLong(source -> (long) installed(source) * Math.max(0, source.dimensionalLinkEnergyPerTick()))
                .sum());
        for (Source source : cluster) {
            State state = SOURCES.computeIfAbsent(source, ignored -> new State());
            // Membership is compared by identity and position, and a cleared weak reference reads
            // as null, so either counts as a change.
            boolean membershipChanged = state.cluster.size() != cluster.size()
                    || IntStream.range(0, cluster.size())
                            .anyMatch(index -> state.cluster.get(index).get() != cluster.get(index));
            if (membershipChanged) {
                state.cluster = cluster.stream().<WeakReference<Source>>map(WeakReference::new)
                        .toList();
            }
            int tickCost = source == cluster.getFirst() ? perTick : 0;
            if (membershipChanged || state.demand != tickCost) {
                state.demand = tickCost;
                source.dimensionalLinkDemand(tickCost, cluster);
            }
        }
        // Simulates taking up to the full cost from each buffer; with buffers offering 1000 and
        // 600, the 1600 available covers 1500.
        long available = cluster.stream().mapToLong(source -> source.dimensionalLinkEnergy()
                .extractEnergy(perTick, true)).sum();
        // Requiring an installed upgrade means an empty cluster is never powered.
        boolean powered = installed > 0 && available >= perTick
                && cluster.stream().allMatch(Source::dimensionalLinkAvailable);
        // The real drain follows cluster order, each buffer paying what is still owed: 1000 from
        // the first, then 500 from the second; when unpowered, nothing is extracted.
        int remaining = powered ? perTick : 0;
        for (Source source : cluster) {
            remaining -= source.dimensionalLinkEnergy().extractEnergy(remaining, false);
            publish(source, SOURCES.computeIfAbsent(source, ignored -> new State()), powered);
        }
    }

    /**
     * Returns without side effects for a null state or an unchanged flag; otherwise it bumps the
     * revision and invalidates networks before notifying the source.
     */
    private static void publish(Source source, State state, boolean powered) {
        if (state == null || state.active == powered) {
            return;
        }
        state.active = powered;
        revision++;
        ContainerStorageNetworks.invalidate();
        source.dimensionalLinkChanged(powered);
    }

    private static final class State {
        /**
         * The sentinel guarantees that the first installed call counts the inventories.
         */
        long inventoryRevision = Long.MIN_VALUE;
        int count;
        int demand;
        boolean active;
        /**
         * Weak references keep a cached cluster from holding unloaded sources alive.
         */
        List<WeakReference<Source>> cluster = List.of();
    }
}
