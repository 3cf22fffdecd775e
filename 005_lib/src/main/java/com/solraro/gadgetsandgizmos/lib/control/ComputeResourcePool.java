/*
 * Records, per logical consumer, which physical modules it runs on, the capacity each module
 * contributed, its demand and built-in resources, and the tick it last published. publish
 * snapshots module capacities through ComputeOverclocking.capacity, so shut-down modules count as
 * zero and overclocked ones as boosted. usage and shared walk every entry of the same scope and
 * charge each overlapping consumer's demand in proportion to how much of its capacity lies on the
 * requested modules. Entries that stop publishing are purged during those walks. The executed CPU
 * total is what ComputeOverclocking.step uses as its thermal load.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Shared accounting for multiple logical finite-resource consumers running on the same
 * physical computer.
 */
public final class ComputeResourcePool {
    /** Logical consumers automatically expire when they stop updating. */
    public static final int STALE_TICKS = 40;
    /**
     * Weakly keyed by consumer, so consumers that are no longer referenced disappear without
     * remove being called.
     */
    private static final Map<Object, Entry> CONSUMERS = new WeakHashMap<>();

    private ComputeResourcePool() { }

    public static synchronized void publish(MinecraftServer server, Object consumer,
                                            Collection<? extends UpgradeModule> modules, ComputeBudget.Resources demand,
                                            ComputeBudget.Resources builtIn) {
        publish(server, server.getTickCount(), consumer, modules, demand, builtIn);
    }

    static synchronized void publish(Object scope, int tick, Object consumer,
                                     Collection<? extends UpgradeModule> modules, ComputeBudget.Resources demand,
                                     ComputeBudget.Resources builtIn) {
        var moduleCapacities = new LinkedHashMap<Object, ComputeBudget.Resources>();
        for (UpgradeModule module : modules) {
            moduleCapacities.put(moduleKey(module),
                    ComputeOverclocking.capacity(List.of(module)));
        }
        publish(scope, tick, consumer, moduleCapacities, demand, builtIn);
    }

    static synchronized void publish(Object scope, int tick, Object consumer,
                                     Map<Object, ComputeBudget.Resources> modules,
                                     ComputeBudget.Resources demand, ComputeBudget.Resources builtIn) {
        // Each publish replaces the consumer's previous entry. The scope is held weakly, and an
        // entry whose scope has been collected is purged on the next usage walk.
        CONSUMERS.put(consumer, new Entry(new WeakReference<>(scope),
                Map.copyOf(modules), demand, builtIn, tick));
    }

    public static synchronized void remove(Object consumer) {
        CONSUMERS.remove(consumer);
        // Also drops the consumer's records in ComputeExecution.
        ComputeExecution.remove(consumer);
    }

    /** Amount contributed by every other live consumer on any part of these modules. */
    public static synchronized ComputeBudget.Resources shared(MinecraftServer server, Object consumer,
                                                              Collection<? extends UpgradeModule> modules) {
        // The caller is excluded, so only other consumers' demand beyond their built-in resources
        // is returned.
        return usage(server, server.getTickCount(), consumer, modules).used();
    }

    public record Usage(ComputeBudget.Resources used, ComputeBudget.Resources demand,
                        int consumers, long executedCpuNanos) {
        /** Usage without executed CPU time. */
        public Usage(ComputeBudget.Resources used, ComputeBudget.Resources demand, int consumers) {
            this(used, demand, consumers, 0);
        }
    }

    /** Usage of these modules by all live consumers. */
    public static synchronized Usage usage(MinecraftServer server,
                                           Collection<? extends UpgradeModule> modules) {
        return usage(server, server.getTickCount(), null, modules);
    }

    static synchronized Usage usage(Object scope, int tick, Object excludedConsumer,
                                    Collection<? extends UpgradeModule> modules) {
        Set<Object> requested = new HashSet<>();
        for (UpgradeModule module : modules) requested.add(moduleKey(module));
        return usage(scope, tick, excludedConsumer, requested);
    }

    static synchronized Usage usage(Object scope, int tick, Object excludedConsumer,
                                    Set<Object> requested) {
        ComputeBudget.Resources used = ComputeBudget.Resources.ZERO;
        ComputeBudget.Resources demand = ComputeBudget.Resources.ZERO;
        long executed = 0;
        int consumers = 0;
        List<Object> stale = new ArrayList<>();
        for (var row : CONSUMERS.entrySet()) {
            Entry consumer = row.getValue();
            // Entries whose scope is gone are purged. Entries of this scope are purged when older
            // than STALE_TICKS, stamped with a later tick, or owned by a removed block entity.
            // Entries of other scopes are left untouched.
            if (consumer.scope().get() == null || consumer.scope().get() == scope
                    && (tick - consumer.tick() > STALE_TICKS
                    || tick < consumer.tick() || removed(row.getKey()))) {
                stale.add(row.getKey());
                continue;
            }
            // Purging runs before the exclusion check, so even the excluded consumer's stale entry
            // is dropped.
            if (row.getKey() == excludedConsumer || consumer.scope().get() != scope) continue;

            ComputeBudget.Resources overlap = ComputeBudget.Resources.ZERO;
            ComputeBudget.Resources consumerTotal = ComputeBudget.Resources.ZERO;
            boolean overlaps = false;
            for (var moduleRow : consumer.modules().entrySet()) {
                consumerTotal = consumerTotal.plus(moduleRow.getValue());
                if (requested.contains(moduleRow.getKey())) {
                    overlaps = true;
                    overlap = overlap.plus(moduleRow.getValue());
                }
            }
            // A consumer sharing no module with the request neither counts nor adds usage.
            if (!overlaps) continue;

            consumers++;
            // Only the demand that the consumer's built-in resources cannot cover counts as used;
            // the full demand goes into the demand total.
            ComputeBudget.Resources extra = consumer.demand().overflow(consumer.builtIn());
            /* Charge only the share of the consumer's demand that falls on the requested modules. */
            used = used.plus(share(extra, overlap, consumerTotal));
            demand = demand.plus(share(consumer.demand(), overlap, consumerTotal));
            // CPU time beyond the built-in CPU, clamped at 0, is split by the CPU fraction of the
            // overlap.
            long consumerCpu = Math.max(0L, ComputeExecution.load(
                    scope, tick, row.getKey()) - consumer.builtIn().cpuNanos());
            executed = SimulatedComputeProfiler.add(executed,
                    share(consumerCpu, overlap.cpuNanos(), consumerTotal.cpuNanos()));
        }
        // Removal waits until after the loop, because removing from the map while iterating its
        // entry set would break the iteration.
        stale.forEach(CONSUMERS::remove);
        return new Usage(used, demand, consumers, executed);
    }

    private static ComputeBudget.Resources share(ComputeBudget.Resources demand,
            ComputeBudget.Resources matched, ComputeBudget.Resources installed) {
        return new ComputeBudget.Resources(share(demand.cpuNanos(), matched.cpuNanos(), installed.cpuNanos()),
                share(demand.ramBytes(), matched.ramBytes(), installed.ramBytes()),
                share(demand.ssdBytes(), matched.ssdBytes(), installed.ssdBytes()));
    }

    private static long share(long demand, long matched, long installed) {
        // Scales demand by matched over installed, capped at 1. Example: demand 100, matched 30
        // and installed 60 give 50. No installed capacity gives 0, and negative demand counts as
        // 0.
        if (installed <= 0) return 0;
        return Math.round(Math.max(0, demand) * Math.min(1.0D, (double) matched / installed));
    }

    private static Object moduleKey(UpgradeModule module) {
        if (module instanceof BlockEntity entity && entity.getLevel() != null) {
            /* Placed modules are keyed by dimension, containing body and position. */
            return new ModuleAddress(entity.getLevel().dimension().location(),
                    WorldSpaces.containingId(entity), entity.getBlockPos().immutable());
        }
        // A module without a level is keyed by the module object itself.
        return module;
    }

    private record ModuleAddress(ResourceLocation dimension, UUID body, BlockPos pos) { }

    private static boolean removed(Object consumer) {
        return consumer instanceof BlockEntity entity && entity.isRemoved();
    }

    private record Entry(WeakReference<Object> scope, Map<Object, ComputeBudget.Resources> modules,
                         ComputeBudget.Resources demand,
                         ComputeBudget.Resources builtIn, int tick) { }
}
