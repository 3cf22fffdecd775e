/*
 * Estimates how much cooling a group of compute modules receives from the world and how much
 * boiler heat they supply. The public `sample` overloads reduce their input to a map from host
 * block positions to thermal states. The private `sample` adds coolant-flow cooling to the cooling
 * from a scanned environment. That environment is built in three steps: a flood fill of copper and
 * fluid-tank blocks above the hosts into `Radiator` clusters, a per-face measurement of each
 * cluster, and a scan for pushing Create fans. Environments are cached per level in `ENVIRONMENTS`
 * until `invalidate` is called or they age out. The `boilerHeat` family separately turns module
 * temperatures into boiler heat levels, sharing one tank's heat among all modules beneath it.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.fan.EncasedFanBlockEntity;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ComputeCooling {
    /**
     * Thresholds used by `BoilerSettings.DEFAULT`. `TRANSFER_REFERENCE` uses its own higher values
     * instead.
     */
    public static final double HEATED_TEMPERATURE = 45.0;
    public static final double SEETHING_TEMPERATURE = 75.0;

    /**
     * Per-source multipliers that scale each contribution: fans, coolant water, copper faces, tank
     * faces, boilers, radiator thermal mass, and host contact. The compact constructor rejects
     * NaN, infinite and negative values, so every multiplier is a finite number of zero or more.
     */
    public record Settings(double fans, double water, double copper, double tanks, double boilers,
                           double thermalMass, double thermalInterface) {
        public static final Settings DEFAULT = new Settings(1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0);

        public Settings {
            for (double value : new double[] { fans, water, copper, tanks, boilers, thermalMass, thermalInterface })
                if (!Double.isFinite(value) || value < 0.0)
                    throw new IllegalArgumentException("Cooling multipliers must be finite and nonnegative");
        }
    }

    /**
     * Base coefficients for each heat path, plus the shape of the saturation curve and the ambient
     * temperature. The shorter constructors chain down to the full one and fill in defaults:
     * minimum efficiency 0.35, ambient 20, boost limit 0. A boost limit of 0 turns off the soft
     * cap in `coolingFactor`.
     */
    public record TransferSettings(double fanBase, double waterBase, double copperBase, double tankBase,
                                   double boilerBase, double interfaceBase, double saturationStart,
                                   double saturationRange, double saturationExponent, double minimumEfficiency,
                                   double ambientTemperature, double temperatureBoostLimit) {
        /**
         * Uses the nine-argument constructor, so it gets minimumEfficiency 0.35,
         * ambientTemperature 20.0 and temperatureBoostLimit 0.0 through the chain below.
         */
        public static final TransferSettings DEFAULT =
                new TransferSettings(0.21, 0.06, 0.0156, 0.009, 0.018, 0.48, 40.0, 60.0, 1.5);

        public TransferSettings(double fanBase, double waterBase, double copperBase, double tankBase,
                                double boilerBase, double interfaceBase, double saturationStart,
                                double saturationRange, double saturationExponent,
                                double minimumEfficiency, double ambientTemperature) {
            this(fanBase, waterBase, copperBase, tankBase, boilerBase, interfaceBase, saturationStart,
                    saturationRange, saturationExponent, minimumEfficiency, ambientTemperature, 0.0);
        }

        public TransferSettings(double fanBase, double waterBase, double copperBase, double tankBase,
                                double boilerBase, double interfaceBase, double saturationStart,
                                double saturationRange, double saturationExponent,
                                double minimumEfficiency) {
            this(fanBase, waterBase, copperBase, tankBase, boilerBase, interfaceBase, saturationStart,
                    saturationRange, saturationExponent, minimumEfficiency, 20.0);
        }

        public TransferSettings(double fanBase, double waterBase, double copperBase, double tankBase,
                                double boilerBase, double interfaceBase, double saturationStart,
                                double saturationRange, double saturationExponent) {
            this(fanBase, waterBase, copperBase, tankBase, boilerBase, interfaceBase, saturationStart,
                    saturationRange, saturationExponent, 0.35);
        }

        /**
         * Canonical constructor written out so that every overload passes through the same
         * validation. The bases and the exponent must be finite and nonnegative, and
         * minimumEfficiency must lie in [0, 1]. Ambient must lie in [20, 1000], and the boost
         * limit must be at least 0. saturationStart must be at least 20, and saturationRange must
         * be strictly positive because `saturation` divides by it.
         */
        public TransferSettings(double fanBase, double waterBase, double copperBase, double tankBase,
                                double boilerBase, double interfaceBase, double saturationStart,
                                double saturationRange, double saturationExponent,
                                double minimumEfficiency, double ambientTemperature,
                                double temperatureBoostLimit) {
            for (double value : new double[] { fanBase, waterBase, copperBase, tankBase, boilerBase,
                    interfaceBase, saturationExponent })
                if (!Double.isFinite(value) || value < 0.0)
                    throw new IllegalArgumentException("Transfer settings must be finite and nonnegative");
            if (!Double.isFinite(minimumEfficiency) || minimumEfficiency < 0.0 || minimumEfficiency > 1.0)
                throw new IllegalArgumentException("Invalid minimum TIM efficiency");
            if (!Double.isFinite(ambientTemperature) || ambientTemperature < 20.0 || ambientTemperature > 1_000.0)
                throw new IllegalArgumentException("Invalid cooling ambient temperature");
            if (!Double.isFinite(temperatureBoostLimit) || temperatureBoostLimit < 0.0)
                throw new IllegalArgumentException("Invalid cooling temperature boost limit");
            if (!Double.isFinite(saturationStart) || saturationStart < 20.0
                    || !Double.isFinite(saturationRange) || saturationRange <= 0.0)
                throw new IllegalArgumentException("Invalid saturation temperature range");

            this.fanBase = fanBase;
            this.waterBase = waterBase;
            this.copperBase = copperBase;
            this.tankBase = tankBase;
            this.boilerBase = boilerBase;
            this.interfaceBase = interfaceBase;
            this.saturationStart = saturationStart;
            this.saturationRange = saturationRange;
            this.saturationExponent = saturationExponent;
            this.minimumEfficiency = minimumEfficiency;
            this.ambientTemperature = ambientTemperature;
            this.temperatureBoostLimit = temperatureBoostLimit;
        }

        /**
         * Returns a new instance, so the ambient range check runs again; a value below 20 or above
         * 1000 throws instead of being clamped.
         */
        public TransferSettings withAmbientTemperature(double value) {
            return new TransferSettings(fanBase, waterBase, copperBase, tankBase, boilerBase, interfaceBase,
                    saturationStart, saturationRange, saturationExponent, minimumEfficiency, value,
                    temperatureBoostLimit);
        }

        public TransferSettings withTemperatureBoostLimit(double value) {
            return new TransferSettings(fanBase, waterBase, copperBase, tankBase, boilerBase, interfaceBase,
                    saturationStart, saturationRange, saturationExponent, minimumEfficiency, ambientTemperature,
                    value);
        }
    }

    /**
     * Temperature thresholds for boiler behaviour. All three must be finite and above 20.
     */
    public record BoilerSettings(double startTemperature, double heatedTemperature, double seethingTemperature) {
        public static final BoilerSettings DEFAULT =
                new BoilerSettings(40.0, HEATED_TEMPERATURE, SEETHING_TEMPERATURE);
        public static final BoilerSettings TRANSFER_REFERENCE =
                new BoilerSettings(40.0, 75.0, 90.0);

        public BoilerSettings {
            if (!Double.isFinite(startTemperature) || !Double.isFinite(heatedTemperature)
                    || !Double.isFinite(seethingTemperature)
                    || startTemperature <= 20.0
                    || heatedTemperature <= 20.0
                    || seethingTemperature <= 20.0)
                throw new IllegalArgumentException("Boiler temperatures must exceed ambient");
            // Raises the later thresholds so that start <= heated <= seething always holds; for
            // example (60, 50, 55) becomes (60, 60, 60). `boilerSignal` relies on this ordering.
            heatedTemperature = Math.max(startTemperature, heatedTemperature);
            seethingTemperature = Math.max(heatedTemperature, seethingTemperature);
        }
    }

    /**
     * Result of one cooling evaluation. `cooling` is an average per host, and the other fields are
     * totals for the scanned environment.
     */
    public record Sample(double cooling, double thermalMass, long coolantFlow, int fans, int copperBlocks,
                         int tankBlocks, int boilerBlocks, double waterMilliBuckets) {
        /**
         * thermalMass is 1.0 because that is what `thermalMass` returns when there is no
         * construction mass.
         */
        public static final Sample EMPTY = new Sample(0.0, 1.0, 0L, 0, 0, 0, 0, 0.0);
    }

    private ComputeCooling() {}

    /**
     * Evaluates a single host at `origin` with default multipliers, the `TRANSFER_REFERENCE`
     * boiler thresholds and default transfer settings.
     */
    public static double cooling(Level level, BlockPos origin, double temperature, ComputeThermalState thermalState) {
        return sample(
                level,
                Map.of(origin.immutable(), thermalState),
                temperature,
                Settings.DEFAULT,
                BoilerSettings.TRANSFER_REFERENCE,
                TransferSettings.DEFAULT
        ).cooling();
    }

    public static double cooling(Level level, Collection<? extends ComputeOverclocking.Source> modules, double temperature) {
        return sample(level, modules, temperature).cooling();
    }

    /**
     * Takes all settings from whichever module the collection yields first; the settings of the
     * other modules are ignored. An empty collection falls back to the defaults and then yields
     * `Sample.EMPTY` further down.
     */
    public static Sample sample(Level level, Collection<? extends ComputeOverclocking.Source> modules, double temperature) {
        var first = modules.stream().findFirst().orElse(null);
        return sample(
                level,
                modules,
                temperature,
                first == null ? Settings.DEFAULT : first.coolingSettings(),
                first == null ? BoilerSettings.TRANSFER_REFERENCE : first.boilerCoolingSettings(),
                first == null ? TransferSettings.DEFAULT : first.transferSettings()
        );
    }

    public static Sample sample(Level level, Collection<? extends ComputeOverclocking.Source> modules,
                                double temperature, Settings settings, BoilerSettings boilerSettings) {
        var first = modules.stream().findFirst().orElse(null);
        return sample(
                level,
                modules,
                temperature,
                settings,
                boilerSettings,
                first == null ? TransferSettings.DEFAULT : first.transferSettings()
        );
    }

    /**
     * Only modules that are block entities become hosts, keyed by their position. If two modules
     * share a position, the later thermal state replaces the earlier one. If no module qualifies,
     * the map is empty and the result is `Sample.EMPTY`.
     */
    public static Sample sample(Level level, Collection<? extends ComputeOverclocking.Source> modules,
                                double temperature, Settings settings, BoilerSettings boilerSettings,
                                TransferSettings transferSettings) {
        Map<BlockPos, ComputeThermalState> hosts = new LinkedHashMap<>();
        for (var module : modules)
            if (module instanceof BlockEntity blockEntity)
                hosts.put(blockEntity.getBlockPos().immutable(), module.thermalState());
        return sample(level, hosts, temperature, settings, boilerSettings, transferSettings);
    }

    /**
     * Combines three heat paths: coolant flow through the hosts, radiator clusters, and fans
     * blowing straight at a host. Returns `EMPTY` on the client, for a null level and for no
     * hosts.
     */
    private static Sample sample(Level level, Map<BlockPos, ComputeThermalState> hosts, double temperature,
                                 Settings settings, BoilerSettings boilerSettings,
                                 TransferSettings transferSettings) {
        if (level == null || level.isClientSide || hosts.isEmpty())
            return Sample.EMPTY;

        // Fans that hit a host directly have no radiator in between, so their strength is scaled
        // only by the temperature factor.
        double coupling = coolingFactor(temperature, transferSettings);
        long coolantFlow = 0L;
        for (var state : hosts.values())
            coolantFlow += state.processCoolant();
        // Coolant from all hosts is pooled before the water multiplier is applied.
        double total = waterCooling(temperature, coolantFlow, transferSettings) * settings.water();
        var environment = environment(level, hosts, settings, transferSettings);
        for (var radiator : environment.radiators)
            total += radiator.cooling(temperature, boilerSettings, transferSettings);
        total += coupling * environment.direct;
        // Dividing by the host count makes `cooling` a value per host, so it stays comparable as
        // groups grow.
        return new Sample(total / hosts.size(), environment.mass, coolantFlow, environment.fans,
                environment.copper, environment.tanks, environment.boilers, environment.water);
    }

    /**
     * Weak keys let a discarded Level drop its cached environments without calling `invalidate`.
     * The inner map is keyed by the lowest host position of each group.
     */
    private static final java.util.Map<Level, java.util.Map<BlockPos, Environment>> ENVIRONMENTS =
            new java.util.WeakHashMap<>();

    /**
     * Drops every cached environment for the level, so the next sample rescans the blocks.
     */
    public static void invalidate(Level level) {
        ENVIRONMENTS.remove(level);
    }

    private static Environment environment(Level level, Map<BlockPos, ComputeThermalState> hosts,
                                           Settings settings, TransferSettings transferSettings) {
        // Cached per level, keyed by the lowest host position; reused for up to 20 ticks.
        BlockPos key = hosts.keySet().stream().min(BlockPos::compareTo).orElse(null);
        // A group that shares its lowest host position with a cached entry only reuses that entry
        // if the host sets match as well; otherwise the new scan replaces it.
        var byHost = ENVIRONMENTS.computeIfAbsent(level, ignored -> new HashMap<>());
        long time = level.getGameTime();
        Environment cached = byHost.get(key);
        // Reuse needs a tick in [cached.tick, cached.tick + 19] and identical hosts and settings.
        // The `time >= cached.tick` check rejects entries from a game time that has since moved
        // backward.
        if (cached != null && time >= cached.tick && time - cached.tick < 20L
                && cached.hosts.equals(hosts.keySet()) && cached.settings.equals(settings)
                && cached.transfer.equals(transferSettings))
            return cached;

        // `cells` maps each host to null and each radiator block to its cluster. `fans` uses this
        // to tell a hit on a host from a hit on a radiator.
        var radiators = new ArrayList<Radiator>();
        Map<BlockPos, Radiator> cells = new HashMap<>();
        for (var host : hosts.keySet())
            cells.put(host, null);

        // Shared by every `cell` call in this scan, so each multiblock tank controller is read
        // once.
        Map<BlockPos, TankInfo> tanks = new HashMap<>();
        // Shared across all hosts, so a block taken by one host's cluster is never added to
        // another cluster. Each block belongs to at most one radiator, and the first host in
        // iteration order claims it.
        Set<BlockPos> queued = new HashSet<>();
        // Blocks at or below the lowest host's Y are skipped, so radiators only grow upward from
        // the host layer.
        int minimumY = hosts.keySet().stream().mapToInt(Vec3i::getY).min().orElse(0);
        // Counts accepted radiator blocks across all hosts, so the 4096-block cap applies to the
        // whole scan rather than to each host.
        int examined = 0;

        // Flood-fill connected copper and tank blocks above each host into a radiator.
        for (var host : hosts.keySet()) {
            // Breadth-first search starting at the block directly above the host; `depth` counts
            // steps away from it.
            var queue = new ArrayDeque<Step>();
            queue.add(new Step(host.above(), 0));
            var cluster = new Radiator();

            // Two limits: 4096 accepted blocks, and 28,672 positions ever enqueued. The second
            // also bounds the work spent on positions that turn out not to be copper or tanks.
            while (!queue.isEmpty() && examined < MAX_SINK_BLOCKS && queued.size() < MAX_SINK_BLOCKS * 7) {
                var step = queue.removeFirst();
                var position = step.pos;
                // A position counts as queued even when its chunk is not loaded, so that position
                // will not be tried again during this scan.
                if (step.depth > MAX_SINK_REACH || position.getY() <= minimumY || hosts.containsKey(position)
                        || !queued.add(position) || !level.hasChunkAt(position))
                    continue;
                var cell = cell(level, position, tanks);
                // Positions that are neither copper nor tank end the search along that path, so
                // only connected blocks join a cluster.
                if (cell == null)
                    continue;
                cluster.cells.put(position, cell);
                cells.put(position, cluster);
                examined++;
                // Expands in all six directions, including downward; the `minimumY` check keeps
                // the fill from going below the host layer.
                for (var direction : Direction.values())
                    queue.add(new Step(position.relative(direction), step.depth + 1));
            }

            if (!cluster.cells.isEmpty())
                radiators.add(cluster);
        }

        // Measured only after every cluster is complete, because face checks must know which
        // neighbours are cluster cells and which are hosts.
        for (var radiator : radiators)
            radiator.measure(level, hosts.keySet(), settings, transferSettings);

        // Runs after `measure` so the fan strength lands on `Radiator.airflow`, which
        // `Radiator.cooling` adds to the radiator's surface.
        var airflow = fans(level, cells, settings, transferSettings);
        int copper = 0;
        int tankBlocks = 0;
        int boilers = 0;
        // Starts at one unit per host. The construction mass later handed to `thermalMass` is this
        // total minus the hosts. For example, 2 hosts with 4.0 of scaled radiator mass give 1 +
        // ln(1 + 2) ≈ 2.10.
        double mass = hosts.size();
        double water = 0.0;
        for (var radiator : radiators) {
            copper += radiator.copper;
            tankBlocks += radiator.tanks;
            boilers += radiator.boilers;
            mass += radiator.mass * settings.thermalMass();
            water += radiator.water;
        }
        // Takes a copy of the host set so later changes to the caller's map cannot affect the
        // cache equality check.
        var environment = new Environment(time, Set.copyOf(hosts.keySet()), settings, transferSettings, radiators,
                airflow.direct, airflow.fans, copper, tankBlocks, boilers,
                thermalMass(hosts.size(), mass - hosts.size()), water);
        byHost.put(key, environment);
        return environment;
    }

    /**
     * Cap on accepted radiator blocks per scan, and the maximum breadth-first depth from a host.
     */
    private static final int MAX_SINK_BLOCKS = 4_096;
    private static final int MAX_SINK_REACH = 64;
    private record Step(BlockPos pos, int depth) {}
    private record Airflow(int fans, double direct) {}
    /**
     * Per-controller tank summary. `wet` is a 0..1 fill or wetness fraction, `water` is water per
     * block of tank volume, and `flow` is boiler water supply, which is 0 for tanks without
     * engines.
     */
    private record TankInfo(BlockPos controller, boolean boiler, double wet, double water, double flow) {}

    /**
     * Finds running Create fans whose pushing air current reaches a host or radiator cell, and
     * returns the fan count and the strength aimed directly at hosts. Strength aimed at a radiator
     * is added to that radiator's `airflow` instead of being returned.
     */
    private static Airflow fans(Level level, Map<BlockPos, Radiator> cells, Settings settings,
                                TransferSettings transferSettings) {
        if (!(level instanceof ServerLevel server))
            return new Airflow(0, 0.0);

        // The Create fan push distance config, clamped to 1..256 blocks. It bounds both the chunk
        // search area and the reach of each fan.
        int distance = Math.clamp(AllConfigs.server().kinetics.fanPushDistance.get(), 1, 256);
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (var position : cells.keySet()) {
            minX = Math.min(minX, position.getX());
            maxX = Math.max(maxX, position.getX());
            minZ = Math.min(minZ, position.getZ());
            maxZ = Math.max(maxZ, position.getZ());
        }
        int fans = 0;
        double direct = 0.0;

        // Scan loaded chunks within fan range for pushing fans whose current reaches a host or radiator.
        for (int chunkX = Math.floorDiv(minX - distance, 16);
             chunkX <= Math.floorDiv(maxX + distance, 16); chunkX++)
            for (int chunkZ = Math.floorDiv(minZ - distance, 16);
                 chunkZ <= Math.floorDiv(maxZ + distance, 16); chunkZ++) {
                var chunk = server.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null)
                    continue;
                for (var blockEntity : chunk.getBlockEntities().values()) {
                    // Removed and stopped fans add nothing; the sign of the speed is later
                    // discarded by `fanScale`.
                    if (!(blockEntity instanceof EncasedFanBlockEntity fan) || fan.isRemoved() || fan.getSpeed() == 0.0F)
                        continue;
                    var current = fan.getAirCurrent();
                    // Only pushing currents with a known direction and a finite, positive length
                    // are followed.
                    if (current == null || !current.pushing || current.direction == null ||
                            !Float.isFinite(current.maxDistance) || current.maxDistance <= 0.0F)
                        continue;
                    // Walks one block past the current's length, rounded up, but never beyond the
                    // config distance; maxDistance 7.3 gives 9 steps unless distance is smaller.
                    int reach = Math.min(distance, (int)Math.ceil(current.maxDistance) + 1);
                    for (int offset = 1; offset <= reach; offset++) {
                        var position = fan.getBlockPos().relative(current.direction, offset);
                        if (!level.hasChunkAt(position))
                            break;
                        // The first cell on the path takes the whole strength and counts the fan
                        // once, so one fan never cools two targets.
                        if (cells.containsKey(position)) {
                            double strength = fanScale(fan.getSpeed()) * transferSettings.fanBase() * settings.fans();
                            Radiator target = cells.get(position);
                            if (target == null)
                                direct += strength;
                            else
                                target.airflow += strength;
                            fans++;
                            break;
                        }
                        // A block with a collision shape stops the current before it reaches
                        // anything behind it.
                        if (!level.getBlockState(position).getCollisionShape(level, position).isEmpty())
                            break;
                    }
                }
            }
        return new Airflow(fans, direct);
    }

    /**
     * Conductance grows with the square root of speed: 64 rpm gives 0.0035 and 256 rpm gives
     * 0.007. Non-finite speed gives 0.
     */
    public static double fanConductance(double rpm) {
        return Double.isFinite(rpm) ? 0.0035 * Math.sqrt(Math.abs(rpm) / 64.0) : 0.0;
    }

    /**
     * Unitless speed scale: 64 rpm is 1.0, 256 rpm is 2.0, and the direction of spin is ignored.
     */
    private static double fanScale(double rpm) {
        return Double.isFinite(rpm) ? Math.sqrt(Math.abs(rpm) / 64.0) : 0.0;
    }

    /**
     * Cooling from one fan blowing straight at a host, which matches how `direct` fan strength is
     * weighted in `sample`.
     */
    public static double fanCooling(double temperature, double rpm, TransferSettings transferSettings) {
        return coolingFactor(temperature, transferSettings) * fanScale(rpm) * transferSettings.fanBase();
    }

    public static double waterCooling(double temperature, long milliBuckets) {
        return waterCooling(temperature, milliBuckets, TransferSettings.DEFAULT);
    }

    /**
     * Negative flow is treated as zero, so the result is never negative for a finite temperature.
     */
    public static double waterCooling(double temperature, long milliBuckets,
                                      TransferSettings transferSettings) {
        return coolingFactor(temperature, transferSettings) * Math.max(0L, milliBuckets)
                * transferSettings.waterBase();
    }

    /**
     * Efficiency falls from 1.0 toward minimumEfficiency as the temperature climbs past
     * saturationStart. With the defaults at 100 degrees, heat is (100-40)/60 = 1 and the result is
     * 0.35 + 0.65·e^-1.5 ≈ 0.495. Below the start the result is exactly 1.0; a non-finite
     * temperature gives 0.
     */
    public static double saturation(double temperature, TransferSettings transferSettings) {
        if (!Double.isFinite(temperature))
            return 0.0;
        double heat = Math.max(0.0, temperature - transferSettings.saturationStart())
                / transferSettings.saturationRange();
        return transferSettings.minimumEfficiency() + (1.0 - transferSettings.minimumEfficiency())
                * Math.exp(-transferSettings.saturationExponent() * heat);
    }

    /**
     * The temperature above ambient, in steps of 20 degrees, scaled by saturation. With a boost
     * limit L > 0 the value is softened to d/(1 + d/L), which approaches L. With the defaults at
     * 60 degrees: d = 2 and saturation ≈ 0.744, so the factor is ≈ 1.49. At or below ambient the
     * factor is 0.
     */
    public static double coolingFactor(double temperature, TransferSettings transferSettings) {
        double delta = Double.isFinite(temperature)
                ? Math.max(0.0, temperature - transferSettings.ambientTemperature()) : 0.0;
        delta /= 20.0;
        if (transferSettings.temperatureBoostLimit() > 0.0)
            delta /= 1.0 + delta / transferSettings.temperatureBoostLimit();
        return delta * saturation(temperature, transferSettings);
    }

    /**
     * Grows logarithmically with construction mass per host, so doubling a radiator raises inertia
     * by less and less. Throws on fewer than one host or on negative or non-finite mass.
     */
    public static double thermalMass(int hosts, double constructionMass) {
        if (hosts < 1 || !Double.isFinite(constructionMass) || constructionMass < 0.0)
            throw new IllegalArgumentException("Invalid radiator mass");
        return 1.0 + Math.log1p(constructionMass / hosts);
    }

    /**
     * Negative conductance is treated as zero.
     */
    public static double passiveCooling(double temperature, double ambientConductance,
                                        TransferSettings transferSettings) {
        return Math.max(0.0, ambientConductance) * 60.0 * coolingFactor(temperature, transferSettings);
    }

    /**
     * Contact and surface act as two conductances in series, like resistors: 0.48 and 0.48 combine
     * to 0.24. A weak link on either side limits the total, and either one at zero or below blocks
     * the transfer entirely.
     */
    private static double transfer(double temperature, double contact, double surface,
                                   TransferSettings transferSettings) {
        if (contact <= 0.0 || surface <= 0.0)
            return 0.0;
        return coolingFactor(temperature, transferSettings) / (1.0 / contact + 1.0 / surface);
    }

    /**
     * Standalone estimate for one tank block on a host, using fixed reference settings instead of
     * a scanned environment.
     */
    public static double tankCooling(double temperature, boolean waterInterface, boolean boilerEngine) {
        return tankCooling(temperature, waterInterface, boilerEngine, Settings.DEFAULT,
                BoilerSettings.TRANSFER_REFERENCE);
    }

    public static double tankCooling(double temperature, boolean waterInterface, boolean boilerEngine,
                                     Settings settings, BoilerSettings boilerSettings) {
        return tankCooling(temperature, waterInterface, boilerEngine, settings, boilerSettings,
                TransferSettings.DEFAULT);
    }

    public static double tankCooling(double temperature, boolean waterInterface, boolean boilerEngine,
                                     Settings settings, BoilerSettings boilerSettings,
                                     TransferSettings transferSettings) {
        // Five exposed faces, with doubled conductance when the tank holds water. With the
        // defaults and water this is 5 × 0.009 × 2 = 0.09; against a contact of 0.36 the series
        // value is ≈ 0.072 before the temperature factor.
        double surface = 5.0 * transferSettings.tankBase() * (waterInterface ? 2 : 1) * settings.tanks();
        // A boiler only adds surface when there is also water. The second term ramps from 0 to 5 ×
        // boilerBase over the 60 degrees above the seething threshold.
        if (boilerEngine && waterInterface) {
            surface += transferSettings.boilerBase() / 12.0 * settings.boilers();
            surface += 5.0 * transferSettings.boilerBase()
                    * Math.clamp((temperature - boilerSettings.seethingTemperature()) / 60.0, 0.0, 1.0)
                    * settings.boilers();
        }
        return transfer(
                temperature,
                transferSettings.interfaceBase() * 0.75 * settings.thermalInterface(),
                surface,
                transferSettings
        );
    }

    /**
     * Flags the tank resting on the module so its controller recomputes its heat level. Nothing
     * happens if the tank or its controller is in an unloaded chunk.
     */
    public static void refreshBoiler(Level level, BlockPos moduleOccupiedPosition) {
        var above = moduleOccupiedPosition.above();
        if (!level.hasChunkAt(above) || !(level.getBlockEntity(above) instanceof FluidTankBlockEntity clickedTank))
            return;
        var controllerPosition = clickedTank.getController();
        if (controllerPosition != null && !level.hasChunkAt(controllerPosition))
            return;
        var controller = clickedTank.getControllerBE();
        if (controller != null)
            controller.boiler.needsHeatLevelUpdate = true;
    }

    /**
     * Returns this module's share of the heat of the boiler above it, or -1 for no heat. Modules
     * that are disabled, not a placed block entity, or without a tank above them fall back to the
     * plain temperature thresholds or to -1.
     */
    public static float boilerHeat(UpgradeModule module) {
        if (!(module instanceof ComputeOverclocking.Source source) || !source.overclockSettings().enabled())
            return -1.0F;
        if (!(module instanceof BlockEntity sourceEntity) || sourceEntity.getLevel() == null)
            return boilerHeat(source.thermalState().temperature(), source.boilerSettings());

        var level = sourceEntity.getLevel();
        var moduleOccupiedPosition = sourceEntity.getBlockPos();
        var above = moduleOccupiedPosition.above();
        if (!level.hasChunkAt(above) || !(level.getBlockEntity(above) instanceof FluidTankBlockEntity clickedTank))
            return boilerHeat(source.thermalState().temperature(), source.boilerSettings());

        var controllerPosition = clickedTank.getController();
        if (controllerPosition != null && !level.hasChunkAt(controllerPosition))
            return -1.0F;
        var controller = clickedTank.getControllerBE();
        // The controller must sit exactly one block above the module, which means the module is
        // under the tank's bottom layer.
        if (controller == null || controller.getBlockPos().getY() != moduleOccupiedPosition.getY() + 1)
            return -1.0F;

        var heaters = new java.util.ArrayList<Heater>();
        // Scans the width × width footprint under the controller in a fixed x-then-z order. Every
        // module computes the same ordering, so the shares never overlap.
        for (int xOffset = 0; xOffset < controller.getWidth(); xOffset++)
            for (int zOffset = 0; zOffset < controller.getWidth(); zOffset++) {
                var position = controller.getBlockPos().offset(xOffset, -1, zOffset);
                var member = UpgradeModuleConnections.find(level, position);
                if (member instanceof ComputeOverclocking.Source activeSource
                        && activeSource.overclockSettings().enabled()
                        && activeSource.thermalState().temperature()
                        >= activeSource.boilerSettings().startTemperature())
                    heaters.add(new Heater(position, activeSource));
            }

        // No module under the tank is hot enough, so there is no heat to share.
        if (heaters.isEmpty())
            return -1.0F;

        // Split the boiler's total heat level among the contacting heaters; this module gets its share.
        int maximum = Math.max(1, controller.boiler.getMaxHeatLevelForBoilerSize(controller.getTotalTankSize()));
        double cumulative = 0.0;
        for (var heater : heaters) {
            double next = cumulative + boilerStrength(
                    heater.source.thermalState().temperature(),
                    heaters.size(),
                    heater.source.boilerSettings()
            );
            if (heater.pos.equals(moduleOccupiedPosition)) {
                int signal = Math.min(maximum, (int)Math.floor(next + 1.0E-7))
                        - Math.min(maximum, (int)Math.floor(cumulative + 1.0E-7));
                // A zero share is reported as -1, the same as no heat.
                return signal > 0 ? signal : -1.0F;
            }
            cumulative = next;
        }
        return -1.0F;
    }

    public static float boilerHeat(double temperature) {
        return boilerHeat(temperature, BoilerSettings.DEFAULT);
    }

    /**
     * Continuous boiler signal: -1 below start, rising linearly from 0 to 1 between start and
     * heated, then 1 up to seething, and 2 at or above it. With `DEFAULT`, 42.5 degrees gives 0.5.
     * The ordering enforced in `BoilerSettings` means the division is never reached with heated
     * equal to start.
     */
    public static double boilerSignal(double temperature, BoilerSettings boilerSettings) {
        if (!Double.isFinite(temperature) || temperature < boilerSettings.startTemperature())
            return -1.0;
        if (temperature >= boilerSettings.seethingTemperature())
            return 2.0;
        if (temperature >= boilerSettings.heatedTemperature())
            return 1.0;
        return (temperature - boilerSettings.startTemperature())
                / (boilerSettings.heatedTemperature() - boilerSettings.startTemperature());
    }

    /**
     * Step version with no fractional range: 2 at seething, 1 from start upward, and -1 below
     * start.
     */
    public static float boilerHeat(double temperature, BoilerSettings boilerSettings) {
        if (temperature >= boilerSettings.seethingTemperature())
            return 2.0F;
        if (temperature >= boilerSettings.startTemperature())
            return 1.0F;
        return -1.0F;
    }

    /**
     * Total heat level for a tank with `activeContacts` heating modules, capped at one level per
     * four tank blocks within 1..18. Example: 4 contacts at signal 0.5 give strength 0.625, so
     * floor(2.5) = 2.
     */
    public static int boilerHeatLevel(double temperature, int activeContacts, int tankBlocks,
                                      BoilerSettings boilerSettings) {
        if (activeContacts <= 0)
            return 0;
        int maximum = Math.max(1, Math.min(18, tankBlocks / 4));
        double strength = boilerStrength(temperature, activeContacts, boilerSettings);
        return Math.min(maximum, (int)Math.floor(activeContacts * strength + 1.0E-7));
    }

    /**
     * Below the heated threshold, the first contact counts fully and the others count in
     * proportion to the signal, averaged over all contacts. So contacts × strength = 1 + signal ×
     * (contacts − 1), and a single contact always gets 1.
     */
    private static double boilerStrength(double temperature, int contacts, BoilerSettings boilerSettings) {
        double signal = boilerSignal(temperature, boilerSettings);
        if (signal < 0.0)
            return 0.0;
        if (signal >= 2.0)
            return 2.0;
        if (signal >= 1.0)
            return 1.0;
        return (1.0 + signal * (contacts - 1)) / contacts;
    }

    private record Heater(BlockPos pos, ComputeOverclocking.Source source) {}

    /**
     * A null tank marks a copper cell.
     */
    private record Cell(TankInfo tank) {}

    /**
     * Cached scan result. `tick`, `hosts`, `settings` and `transfer` decide whether the entry can
     * be reused.
     */
    private record Environment(long tick, Set<BlockPos> hosts, Settings settings,
                               TransferSettings transfer, List<Radiator> radiators, double direct,
                               int fans, int copper, int tanks, int boilers, double mass,
                               double water) {}

    /**
     * Classifies a block as a copper cell, a tank cell, or null for anything else. Any
     * `WeatheringCopper` block and the four waxed full copper blocks count as copper.
     */
    private static Cell cell(Level level, BlockPos position, Map<BlockPos, TankInfo> tanks) {
        Block block = level.getBlockState(position).getBlock();
        if (block instanceof WeatheringCopper
                || block == Blocks.WAXED_COPPER_BLOCK
                || block == Blocks.WAXED_EXPOSED_COPPER
                || block == Blocks.WAXED_WEATHERED_COPPER
                || block == Blocks.WAXED_OXIDIZED_COPPER)
            return new Cell(null);

        if (level.getBlockEntity(position) instanceof FluidTankBlockEntity clickedTank) {
            var controllerPosition = clickedTank.getController();
            // A tank whose controller sits in an unloaded chunk is treated as not a cell rather
            // than being read.
            if (controllerPosition != null && !level.hasChunkAt(controllerPosition))
                return null;
            var controller = clickedTank.getControllerBE();
            if (controller == null)
                return null;
            // Computed once per controller per scan, so every block of a multiblock tank shares
            // one summary.
            return new Cell(tanks.computeIfAbsent(controller.getBlockPos(), controllerKey -> {
                var tank = controller.getTankInventory();
                long water = 0L;
                for (int index = 0; index < tank.getTanks(); index++) {
                    var fluid = tank.getFluidInTank(index);
                    if (fluid.is(FluidTags.WATER))
                        water += fluid.getAmount();
                }
                // At least 1, so the water-per-block division is never by zero.
                int volume = Math.max(1, controller.getTotalTankSize());
                boolean boiler = controller.boiler.attachedEngines > 0;
                double flow = boiler ? Math.max(0.0F, controller.boiler.waterSupply) : 0.0;
                // Fill fraction of capacity; a boiler with water supply is treated as at least
                // flow/10 wet, capped at 1.
                double wet = Math.clamp((double)water / Math.max(1, tank.getCapacity()), 0.0, 1.0);
                if (boiler)
                    wet = Math.max(wet, Math.min(1.0, flow / 10.0));
                return new TankInfo(controllerKey, boiler, wet, water / (double)volume, flow);
            }));
        }

        return null;
    }

    /**
     * One connected cluster of copper and tank blocks above a host. `measure` fills the counters
     * from its cells, `fans` adds `airflow`, and `cooling` combines them.
     */
    private static final class Radiator {
        final Map<BlockPos, Cell> cells = new HashMap<>();
        int copper;
        int tanks;
        int boilers;
        double mass;
        double water;
        double contact;
        double surface;
        double boiling;
        double airflow;

        /**
         * Adds mass for each cell, then walks the six faces. Faces touching a host add contact,
         * worth 1.0 × interfaceBase for copper and 0.75 × for tanks. Faces open to loaded,
         * non-colliding space that is not part of the cluster add surface. Boiler tanks also add
         * wetness-scaled surface and open-face boiling.
         */
        void measure(Level level, Set<BlockPos> hosts, Settings settings,
                     TransferSettings transferSettings) {
            Set<BlockPos> countedBoilers = new HashSet<>();
            for (var entry : cells.entrySet()) {
                BlockPos position = entry.getKey();
                TankInfo tank = entry.getValue().tank;
                if (tank == null) {
                    copper++;
                    mass += 0.35;
                } else {
                    tanks++;
                    if (tank.boiler)
                        boilers++;
                    water += tank.water;
                    mass += 0.2 + tank.water / 1000.0 * 0.12;
                    if (tank.boiler) {
                        mass += tank.wet * 0.25;
                        surface += transferSettings.boilerBase() / 12.0 * tank.wet * settings.boilers();
                        // Boiler water flow is counted once per controller, not once per tank
                        // block.
                        if (countedBoilers.add(tank.controller))
                            surface += tank.flow * transferSettings.boilerBase() / 15.0 * settings.boilers();
                    }
                }

                for (var direction : Direction.values()) {
                    BlockPos next = position.relative(direction);
                    if (hosts.contains(next))
                        contact += transferSettings.interfaceBase() * (tank == null ? 1.0 : 0.75)
                                * settings.thermalInterface();
                    else if (!cells.containsKey(next) && level.hasChunkAt(next)
                            && level.getBlockState(next).getCollisionShape(level, next).isEmpty()) {
                        if (tank == null) {
                            surface += transferSettings.copperBase() * settings.copper();
                        } else {
                            surface += transferSettings.tankBase() * (1.0 + tank.wet) * settings.tanks();
                            if (tank.boiler)
                                boiling += tank.wet * transferSettings.boilerBase() * settings.boilers();
                        }
                    }
                }
            }
        }

        /**
         * Boiling is scaled by how far the temperature is between start and seething, clamped to
         * 0..2. With `TRANSFER_REFERENCE`, 65 degrees gives 0.5 and 140 or more gives 2. The
         * denominator is at least 1 in case start equals seething.
         */
        double cooling(double temperature, BoilerSettings boilerSettings,
                       TransferSettings transferSettings) {
            double total = surface + airflow
                    + boiling * Math.clamp((temperature - boilerSettings.startTemperature())
                    / Math.max(1.0, boilerSettings.seethingTemperature() - boilerSettings.startTemperature()),
                    0.0, 2.0);
            return transfer(temperature, contact, total, transferSettings);
        }
    }
}
