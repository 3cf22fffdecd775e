/*
 * Runs a per-server-tick thermal and power simulation for overclockable compute modules, and
 * provides the capacity, admission and telemetry views that read its results. track registers a
 * module weakly and installs the tick listener once. Each server tick, tick skips stale or foreign
 * modules, cools disabled ones on their own, and hands each connected multiblock group to step
 * exactly once. step takes the group's load from ComputeResourcePool, prices it through
 * ComputeOverclockDemand and ComputePowerDemand, draws energy and applies heat and cooling. It
 * then forces one shared temperature and shutdown state on every member, which capacity,
 * cpuAllows, shutdown and telemetry later read.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Executes overclocking once per installed computer.
 */
public final class ComputeOverclocking {
    /**
     * Weakly held, so block entities that are no longer referenced drop out without an explicit
     * untrack; tick iterates a copy rather than the live set.
     */
    private static final Set<Source> SOURCES = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Last enabled flag seen per source; a missing entry counts as a change, so the first tick for
     * a source always invalidates its capabilities and refreshes its boiler.
     */
    private static final Map<Source, Boolean> ENABLED = new WeakHashMap<>();
    /**
     * Last boiler signal pushed per module, compared in step to decide whether a boiler refresh is
     * due.
     */
    private static final Map<Source, BoilerSignal> BOILER_SIGNALS = new WeakHashMap<>();
    /**
     * Read and set only under the class lock in track, so the tick listener is registered at most
     * once.
     */
    private static boolean installed;

    private record BoilerSignal(ComputeCooling.BoilerSettings settings, double value) { }

    private ComputeOverclocking() { }

    /**
     * step reads every group-wide setting from the first module of a group only, so other members'
     * settings have no effect there.
     */
    public interface Source extends UpgradeModule {
        ComputeThermalState thermalState();
        Settings overclockSettings();
        default ComputeCooling.Settings coolingSettings() { return ComputeCooling.Settings.DEFAULT; }
        default ComputeCooling.BoilerSettings boilerSettings() { return ComputeCooling.BoilerSettings.DEFAULT; }
        default ComputeCooling.BoilerSettings boilerCoolingSettings() { return ComputeCooling.BoilerSettings.TRANSFER_REFERENCE; }
        default int temperatureFeAtSeething() { return 9_500; }
        default double temperatureFeReference() { return 90.0D; }
        default double heatExponent() { return 3.0D; }

        default ComputeOverclockDemand.Settings demandSettings() {
            return ComputeOverclockDemand.Settings.DEFAULT;
        }

        default ComputeCooling.TransferSettings transferSettings() {
            return ComputeCooling.TransferSettings.DEFAULT;
        }

        default ComputePowerDemand.Settings powerSettings() {
            return ComputePowerDemand.Settings.DISABLED;
        }

        /** FE per tick drawn at the overclock limit; the draw scales quadratically with load. */
        default int loadFeAtLimit() { return 0; }

        /**
         * Receives the whole group and the FE requested for one tick; step calls it on every
         * member before a single synchronizePower on the first member.
         */
        default void powerDemand(List<? extends Source> modules, int energyPerTick) { }
        default void synchronizePower() { }

        void thermalChanged();
        default void overclockTick(boolean overclocked) { }
    }

    public record Settings(
            boolean enabled,
            int fePerQuantum,
            double quantumMicros,
            double multiplier,
            double heatPerFullLoad,
            double passiveCooling
    ) {
        public Settings {
            // Rejects negative FE, a non-finite or non-positive quantum length, multipliers below
            // 1, and negative or non-finite heat or cooling; for example, a multiplier of 0.5
            // throws.
            if (fePerQuantum < 0 || !Double.isFinite(quantumMicros) || quantumMicros <= 0
                    || !Double.isFinite(multiplier) || multiplier < 1
                    || !Double.isFinite(heatPerFullLoad) || heatPerFullLoad < 0
                    || !Double.isFinite(passiveCooling) || passiveCooling < 0) {
                throw new IllegalArgumentException("Invalid compute operating settings");
            }
        }
    }

    /**
     * Adds the source and, on the first call only, subscribes tick to the NeoForge event bus; it
     * shares the class lock with tick, so registration and iteration never interleave.
     */
    public static synchronized void track(Source source) {
        SOURCES.add(source);
        if (!installed) {
            installed = true;
            NeoForge.EVENT_BUS.addListener(ComputeOverclocking::tick);
        }
    }

    /**
     * Sums each module's own hardware capacity. Modules with overclocking enabled count as zero
     * while in thermal shutdown and are boosted while overclocked; all other modules add their raw
     * capacity. An empty collection gives ZERO.
     */
    public static ComputeBudget.Resources capacity(Collection<? extends UpgradeModule> modules) {
        ComputeBudget.Resources total = ComputeBudget.Resources.ZERO;
        for (UpgradeModule module : modules) {
            ComputeBudget.Resources raw = ComputeBudget.capacity(ComputeResources.hardware(List.of(module)));
            if (module instanceof Source source && source.overclockSettings().enabled()) {
                if (source.thermalState().shutdown()) raw = ComputeBudget.Resources.ZERO;
                else if (source.thermalState().overclocked()) {
                    raw = boostedCapacity(raw, source.overclockSettings().multiplier());
                }
            }
            total = total.plus(raw);
        }
        return total;
    }

    /** Applies only an overclock multiplier to an already-aggregated module capacity. */
    public static ComputeBudget.Resources boostedCapacity(ComputeBudget.Resources base, double multiplier) {
        if (!Double.isFinite(multiplier) || multiplier < 1) {
            throw new IllegalArgumentException("Invalid overclock multiplier");
        }
        // Example: 1,000,000 CPU nanos at multiplier 1.5 become 1,500,000; CPU and RAM are floored
        // and capped at Long.MAX_VALUE, and SSD bytes are never scaled.
        return new ComputeBudget.Resources(
                (long) Math.min((double) Long.MAX_VALUE, Math.floor(base.cpuNanos() * multiplier)),
                (long) Math.min((double) Long.MAX_VALUE, Math.floor(base.ramBytes() * multiplier)),
                base.ssdBytes());
    }

    /** With overclocking enabled, the load must also fit the reported CPU capacity. */
    public static boolean cpuAllows(Collection<? extends UpgradeModule> modules,
                                    ComputeBudget.Report report, long load) {
        // When the report needs no CPU, the load is admitted even during a thermal shutdown.
        if (!report.required().cpu()) return true;
        boolean enabled = modules.stream().anyMatch(module ->
                module instanceof Source source && source.overclockSettings().enabled());
        // A shutdown on any enabled module refuses every load; the capacity bound applies only
        // when at least one module has overclocking enabled.
        return !shutdown(modules) && report.cpuAllows(load) && (!enabled || load <= report.cpuCapacity());
    }

    public static long thermalLoad(long executedCpuNanos, long baseCpuNanos, double multiplier) {
        if (!Double.isFinite(multiplier) || multiplier < 1) {
            throw new IllegalArgumentException("Invalid overclock multiplier");
        }
        // Returns the executed time only when it is positive and fits within the overclocked
        // capacity, otherwise 0. Example with base 1000 ns and multiplier 2: 1500 gives 1500, 2500
        // gives 0, and any load with base 0 gives 0.
        return executedCpuNanos > 0 && baseCpuNanos > 0
                && executedCpuNanos <= baseCpuNanos * multiplier ? executedCpuNanos : 0L;
    }

    public static boolean shutdown(Collection<? extends UpgradeModule> modules) {
        return modules.stream().anyMatch(module -> module instanceof Source source
                && source.overclockSettings().enabled() && source.thermalState().shutdown());
    }

    /**
     * Flags are any-module ORs, and overclocked and shutdown count only modules with overclocking
     * enabled. Temperature is the hottest module with a floor of 20.0, and energy is the per-tick
     * sum truncated to whole FE. Non-Source modules are ignored, and the returned map is
     * immutable.
     */
    public static Map<String, Object> telemetry(Collection<? extends UpgradeModule> modules) {
        boolean enabled = false;
        boolean active = false;
        boolean stopped = false;
        double temperature = 20.0D;
        long energy = 0;
        for (UpgradeModule module : modules) {
            if (module instanceof Source source) {
                enabled |= source.overclockSettings().enabled();
                active |= source.overclockSettings().enabled() && source.thermalState().overclocked();
                stopped |= source.overclockSettings().enabled() && source.thermalState().shutdown();
                temperature = Math.max(temperature, source.thermalState().temperature());
                energy += (long) source.thermalState().energyPerTick();
            }
        }
        return Map.of("enabled", enabled, "overclocked", active,
                "temperature", temperature, "thermal_shutdown", stopped,
                "energy_per_tick", energy,
                "tjmax", 103.0D);
    }

    private static synchronized void tick(ServerTickEvent.Pre event) {
        // Identity-based, so each block entity is stepped at most once per tick even when several
        // sources belong to the same multiblock.
        Set<BlockEntity> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Source source : List.copyOf(SOURCES)) {
            // Skips sources that are removed, unloaded, on another server, or no longer the module
            // registered at their position, so stale instances left in SOURCES do nothing.
            if (!(source instanceof BlockEntity entity) || entity.isRemoved()
                    || !(entity.getLevel() instanceof ServerLevel level)
                    || level.getServer() != event.getServer()
                    || !level.isLoaded(entity.getBlockPos())
                    || UpgradeModuleConnections.find(level, entity.getBlockPos()) != source) continue;

            boolean enabled = source.overclockSettings().enabled();
            // put returns the previous flag, or null on first sight, so any change of the enabled
            // state invalidates the block's capabilities and refreshes its boiler.
            if (!Boolean.valueOf(enabled).equals(ENABLED.put(source, enabled))) {
                level.invalidateCapabilities(entity.getBlockPos());
                ComputeCooling.refreshBoiler(level, entity.getBlockPos());
            }
            // A disabled source is handled alone: its power demand is cleared, and it only cools
            // passively, with no heat and no energy drawn.
            if (!enabled) {
                ComputeThermalState state = source.thermalState();
                source.powerDemand(List.of(source), 0);
                source.synchronizePower();
                // Captured before tick cools the state, so thermalChanged fires only when the
                // module was overclocked or above 20.0 at the start of the tick.
                boolean changed = state.overclocked()
                        || state.temperature() > 20.0D;
                state.tick(false, 0.0D, ComputeCooling.passiveCooling(state.temperature(),
                        source.overclockSettings().passiveCooling(),
                        source.transferSettings()), 0);
                source.overclockTick(false);
                if (changed) source.thermalChanged();
                continue;
            }
            // A source already stepped as a member of an earlier group is not stepped again this
            // tick.
            if (visited.contains(entity)) continue;

            var members = new ArrayList<Source>();
            // Every Source block entity with overclocking enabled found at a multiblock position
            // joins the group; disabled ones are only cooled on their own. visited.add both skips
            // members already grouped and marks the new ones.
            for (BlockPos pos : source.multiblock().members()) {
                UpgradeModule member = UpgradeModuleConnections.find(level, pos);
                if (member instanceof Source overclockable && member instanceof BlockEntity memberEntity
                        && overclockable.overclockSettings().enabled()
                        && visited.add(memberEntity)) members.add(overclockable);
            }
            if (!members.isEmpty()) step(level, members);
        }
    }

    public static void step(ServerLevel level, List<? extends Source> modules) {
        // An empty group does nothing.
        if (modules.isEmpty()) return;
        Settings settings = modules.getFirst().overclockSettings();
        List<ComputeResources.Hardware> hardware = ComputeResources.hardware(new ArrayList<>(modules));
        ComputeBudget.Resources base = ComputeBudget.capacity(hardware);
        ComputeOverclockDemand.Settings demandSettings = modules.getFirst().demandSettings();
        ComputeOverclockDemand.Profile demand = ComputeOverclockDemand.profile(hardware, demandSettings);
        long maxLoad = base.cpuNanos();
        // Executed CPU time comes from the pool's consumers of these modules; thermalLoad turns
        // any load above base times multiplier into 0.
        long load = thermalLoad(ComputeResourcePool.usage(level.getServer(),
                new ArrayList<UpgradeModule>(modules)).executedCpuNanos(),
                maxLoad, settings.multiplier());
        long storedTotal = modules.stream().mapToLong(module ->
                module.thermalState().energy().getEnergyStored()).sum();
        double temperature = modules.stream().mapToDouble(module ->
                module.thermalState().temperature()).max().orElse(20.0D);
        // The cost is built in three stages: the demand-model cost for this load and temperature,
        // plus the CPUs' tiered base draw, plus the quadratic load draw. The sum is clamped to
        // Integer.MAX_VALUE.
        int operatingCost = ComputeOverclockDemand.energyCost(
                load, maxLoad, temperature, settings,
                modules.getFirst().temperatureFeAtSeething(),
                modules.getFirst().temperatureFeReference(), demand, demandSettings);
        operatingCost = ComputePowerDemand.energyCost(operatingCost, hardware,
                modules.getFirst().powerSettings());
        operatingCost = (int) Math.min(Integer.MAX_VALUE, (long) operatingCost
                + ComputePowerDemand.loadEnergyCost(load, maxLoad,
                settings.multiplier(), modules.getFirst().loadFeAtLimit()));
        boolean thermalShutdown = modules.stream().anyMatch(module -> module.thermalState().shutdown());
        // A latched shutdown holds only while the hottest module is above 85.0; at or below that,
        // it is ignored for this tick.
        if (temperature <= 85.0D) thermalShutdown = false;
        // A group with neither CPU nor RAM capacity requests no power.
        int demandForOneTick = settings.enabled() && !thermalShutdown && (maxLoad > 0 || base.ramBytes() > 0)
                ? operatingCost : 0;
        // Every member gets the same demand before one synchronization on the first module. Stored
        // energy can change during that synchronization, so the total is read again afterwards.
        for (Source module : modules) module.powerDemand(modules, demandForOneTick);
        modules.getFirst().synchronizePower();
        storedTotal = modules.stream().mapToLong(module ->
                module.thermalState().energy().getEnergyStored()).sum();
        // Working needs the full cost in storage and at least 1 FE stored, even when the cost is
        // 0. Otherwise the budget is 0 and no heat is produced.
        boolean canWork = settings.enabled() && (maxLoad > 0 || base.ramBytes() > 0)
                && !thermalShutdown && storedTotal > 0 && storedTotal >= operatingCost;
        int budget = canWork ? operatingCost : 0;

        ComputeCooling.Sample coolingSample = settings.enabled()
                ? ComputeCooling.sample(level, modules, temperature) : ComputeCooling.Sample.EMPTY;
        // Passive cooling at the hottest temperature, plus whatever cooling was sampled around the
        // group while overclocking is enabled.
        double cooling = ComputeCooling.passiveCooling(temperature, settings.passiveCooling(),
                modules.getFirst().transferSettings()) + coolingSample.cooling();
        double heat = canWork && maxLoad > 0
                ? ComputeOverclockDemand.heat(load, maxLoad, modules.size(),
                settings.heatPerFullLoad(), modules.getFirst().heatExponent(),
                demand, demandSettings)
                : 0.0D;
        // Each member is first aligned to the hottest temperature, then draws from the remaining
        // budget in list order, so earlier members are drained first; with a budget of 100, if the
        // first yields 60, only 40 remains for the next.
        for (Source module : modules) {
            ComputeThermalState state = module.thermalState();
            state.synchronize(temperature, thermalShutdown);
            int drawn = state.energy().extractEnergy(budget, false);
            budget -= drawn;
            state.tick(canWork, heat, cooling, drawn, coolingSample.thermalMass());
        }
        // After the individual ticks, the group settles on the average temperature and on a
        // shutdown if any member entered one, so members stay in lockstep.
        double shared = modules.stream().mapToDouble(module ->
                module.thermalState().temperature()).average().orElse(20.0D);
        boolean sharedShutdown = modules.stream().anyMatch(module -> module.thermalState().shutdown());
        for (Source module : modules) {
            module.thermalState().synchronize(shared, sharedShutdown);
            if (module instanceof BlockEntity shell) {
                ComputeCooling.BoilerSettings boiler = module.boilerSettings();
                double signalValue = ComputeCooling.boilerSignal(module.thermalState().temperature(), boiler);
                // The stored signal only advances when a refresh is actually sent, so skipped
                // small changes keep accumulating against the last pushed value.
                BoilerSignal oldSignal = BOILER_SIGNALS.get(module);
                boolean changed = oldSignal == null
                        || !oldSignal.settings().equals(boiler)
                        || Double.compare(oldSignal.value(), signalValue) != 0;
                /* Refresh at once when the settings or the integer part of the signal change;
                   smaller changes are only pushed every 10 ticks. */
                boolean immediate = oldSignal == null
                        || !oldSignal.settings().equals(boiler)
                        || (int) oldSignal.value() != (int) signalValue;
                if (changed && (immediate || level.getGameTime() % 10L == 0L)) {
                    BOILER_SIGNALS.put(module, new BoilerSignal(boiler, signalValue));
                    ComputeCooling.refreshBoiler(level, shell.getBlockPos());
                }
            }
            // Reports overclocked only when the module is enabled, overclocked and not in the
            // shared shutdown; thermalChanged then fires for every member on every step.
            module.overclockTick(settings.enabled() && module.thermalState().overclocked() && !sharedShutdown);
            module.thermalChanged();
        }
    }
}
