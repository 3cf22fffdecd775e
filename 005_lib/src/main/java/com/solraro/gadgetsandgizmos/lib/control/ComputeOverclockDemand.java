/*
 * Summarizes compute hardware into tier-weighted totals, then turns executed CPU time, temperature
 * and that summary into an energy cost and a heat value. profile walks the hardware list once to
 * build a Profile. energyCost and heat read that Profile with the same Settings, whose tier
 * multipliers shape profile and whose per-upgrade and per-CPU factors scale the results. Base and
 * temperature energy come from ComputeThermalState.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.List;

/** Energy and heat demand of overclocked compute hardware. */
public final class ComputeOverclockDemand {
    /**
     * Tuning for overclock energy and heat demand. Costs must be non-negative
     * and tier multipliers at least one.
     */
    public record Settings(double fePerUpgrade, double heatPerCpu, double tier2Multiplier,
        double tier3Multiplier, double tier2HeatMultiplier, double tier3HeatMultiplier) {
        /**
         * Uses heat multipliers 1.025 for tier II and 1.05 for tier III.
         */
        public static final Settings DEFAULT = new Settings(1D, 1D, 1.10D, 1.15D);
        public Settings(double fePerUpgrade, double heatPerCpu, double tier2Multiplier,
            double tier3Multiplier) {
            this(fePerUpgrade, heatPerCpu, tier2Multiplier, tier3Multiplier, 1.025D, 1.05D);
        }
        /** Constructor taking only the tier II multiplier. */
        public Settings(double fePerUpgrade, double heatPerCpu, double configuredMultiplier) {
            // Tier III falls back to 1.15.
            this(fePerUpgrade, heatPerCpu, configuredMultiplier, 1.15D);
        }
        /**
         * Multipliers of at least one keep profile's efficiencies at or above 1.
         */
        public Settings {
            if (!Double.isFinite(fePerUpgrade) || fePerUpgrade < 0D
                || !Double.isFinite(heatPerCpu) || heatPerCpu < 0D
                || !Double.isFinite(tier2Multiplier) || tier2Multiplier < 1D
                || !Double.isFinite(tier3Multiplier) || tier3Multiplier < 1D
                || !Double.isFinite(tier2HeatMultiplier) || tier2HeatMultiplier < 1D
                || !Double.isFinite(tier3HeatMultiplier) || tier3HeatMultiplier < 1D) {
                throw new IllegalArgumentException("Invalid overclock upgrade demand");
            }
        }
    }

    /**
     * Tier-weighted hardware summary. Heat uses its own efficiency and CPU
     * weight, separate from the performance ones.
     */
    public record Profile(double upgrades, double cpus, double cpuEfficiency,
        double cpuHeatEfficiency, double heatCpus) {
        public Profile(double upgrades, double cpus, double cpuEfficiency) {
            // Heat efficiency and heatCpus reuse the performance values.
            this(upgrades, cpus, cpuEfficiency, cpuEfficiency, cpus);
        }
        public Profile {
            if (!Double.isFinite(upgrades) || upgrades < 0D || !Double.isFinite(cpus)
                || cpus < 0D || !Double.isFinite(cpuEfficiency) || cpuEfficiency <= 0D
                || !Double.isFinite(cpuHeatEfficiency) || cpuHeatEfficiency <= 0D
                || !Double.isFinite(heatCpus) || heatCpus < 0D) {
                throw new IllegalArgumentException("Invalid hardware demand profile");
            }
        }
    }

    /** Summarize non-MINIDISK hardware into tier-weighted upgrade and CPU totals. */
    public static Profile profile(List<ComputeResources.Hardware> hardware, Settings settings) {
        double upgrades = 0D, cpus = 0D, weightedWork = 0D, work = 0D, weightedHeat = 0D, heatCpus = 0D;
        for (ComputeResources.Hardware item : hardware) {
            if (item.kind() == ComputeUpgradeItem.Kind.MINIDISK) continue;
            // Tiers other than 2 and 3 weigh 1.
            double tierMultiplier = item.tier() == 2 ? settings.tier2Multiplier()
                : item.tier() == 3 ? settings.tier3Multiplier() : 1D;
            upgrades += tierMultiplier;
            // Every non-MINIDISK item counts toward upgrades; only CPUs feed cpus, heatCpus and
            // the efficiencies.
            if (item.kind() != ComputeUpgradeItem.Kind.CPU) continue;
            cpus += tierMultiplier;
            double heatTierMultiplier = item.tier() == 2 ? settings.tier2HeatMultiplier()
                : item.tier() == 3 ? settings.tier3HeatMultiplier() : 1D;
            heatCpus += heatTierMultiplier;
            // Each CPU is weighted by capacity times cores, with negative capacity counted as 0
            // and at least one core.
            double greatest = (double)Math.max(0L, item.capacity())
                * Math.max(1, item.cores());
            work += greatest;
            weightedWork += greatest * tierMultiplier;
            weightedHeat += greatest * heatTierMultiplier;
        }
        // Work-weighted averages: equal tier 1 and tier III CPUs with tier III at 1.15 give (1 +
        // 1.15) / 2 = 1.075; without CPU work both are 1.
        return new Profile(upgrades, cpus, work > 0D ? weightedWork / work : 1D,
            work > 0D ? weightedHeat / work : 1D, heatCpus);
    }

    /** Energy draw for executed load, upgrade maintenance and temperature. */
    public static int energyCost(long executedNanos, double temperature,
        ComputeOverclocking.Settings overclock, int startTemperature, double maximumTemperature,
        Profile hardware, Settings settings) {
        int base = ComputeThermalState.energyCost(executedNanos, overclock.fePerQuantum(),
            overclock.quantumMicros());
        int thermal = ComputeThermalState.temperatureEnergyCost(temperature, startTemperature,
            maximumTemperature);
        // Maintenance is charged per upgrade regardless of the executed load.
        double maintenance = overclock.fePerQuantum() * hardware.upgrades()
            * settings.fePerUpgrade();
        // nextDown before ceil absorbs a one-ulp excess: 10 * 1.1 evaluates to 11.000000000000002,
        // which rounds to 11, not 12. Thermal energy is added afterwards, unscaled by efficiency.
        double total = Math.ceil(Math.nextDown(base * hardware.cpuEfficiency() + maintenance))
            + thermal;
        // Non-positive totals become 0; larger ones are capped at Integer.MAX_VALUE.
        return total <= 0D ? 0 : (int)Math.min(Integer.MAX_VALUE,
            Math.ceil(Math.nextDown(total)));
    }

    /**
     * Scale the load relative to the CPU capacity onto a fixed reference load
     * before costing it.
     */
    public static int energyCost(long realNanos, long cpuNanosPerTick, double temperature,
        ComputeOverclocking.Settings overclock, int startTemperature, double maximumTemperature,
        Profile hardware, Settings settings) {
        // realNanos 512 against cpuNanosPerTick 1024 gives 0.5 * 1_024_000 = 512_000; a
        // non-positive budget leaves only maintenance and temperature energy.
        long executed = cpuNanosPerTick <= 0L ? 0L : (long)Math.min(1_000_000_000_000D,
            Math.max(0L, realNanos) / (double)cpuNanosPerTick * 1_024_000D);
        return energyCost(executed, temperature, overclock, startTemperature, maximumTemperature,
            hardware, settings);
    }

    /** Full modeled thermal throughput for one fixed-size physical host. */
    public static final long REFERENCE_HEAT_NANOS = 4_096_000L;

    /**
     * Heat grows with utilization along an exponential curve that adds at most
     * three extra multiples of the base heat; it is split across hosts.
     */
    public static double heat(long physicalExecutedNanos, long cpuNanosPerTick,
        int hosts, double fullLoadHeat, double fullLoadIncrease, Profile hardware, Settings settings) {
        if (hosts < 1 || !Double.isFinite(fullLoadHeat) || fullLoadHeat < 0D || !Double.isFinite(fullLoadIncrease)
            || fullLoadIncrease < 0D || fullLoadIncrease > 10D) {
            throw new IllegalArgumentException("Invalid simulated heat settings");
        }
        // No execution, no budget, no CPUs or zero per-CPU heat yields zero.
        if (physicalExecutedNanos <= 0L || cpuNanosPerTick <= 0L || hardware.cpus() == 0D
            || settings.heatPerCpu() == 0D) return 0D;
        // Load is the executed share of the per-tick budget, limited to 1.5.
        double load = Math.clamp(physicalExecutedNanos / (double)cpuNanosPerTick, 0D, 1.5D);
        // The curve runs from 1 at idle to 2 at full load, capped at 4; exponent 0 keeps it at 1.
        // Exponent 2 at load 0.5 gives 1 + expm1(1) / expm1(2) ≈ 1.27.
        double curve = fullLoadIncrease == 0D ? 1D
            : 1D + Math.min(3D, Math.expm1(fullLoadIncrease * load) / Math.expm1(fullLoadIncrease));
        // Work is capped by the heat-weighted CPU count at the current utilization.
        double work = Math.min(physicalExecutedNanos / (double)REFERENCE_HEAT_NANOS
            * hardware.cpuHeatEfficiency(), hardware.heatCpus() * Math.max(1D, load));
        // Example: 4_096_000 executed against a 4_096_000 budget, exponent 2, heat efficiency 1
        // and two heat CPUs give load 1, curve 2 and work min(1, 2) = 1; full-load heat 10,
        // per-CPU heat 1 and one host yield 20.
        return fullLoadHeat * work * curve * settings.heatPerCpu() / hosts;
    }

    /** Heat from a CPU load ratio. */
    @Deprecated
    public static double heat(double cpuLoad, int hosts, double fullLoadHeat,
        double fullLoadIncrease, Profile hardware, Settings settings) {
        // Only the host count is validated; the other full-load arguments go straight to
        // ComputeThermalState.heatForCpuLoad.
        if (hosts < 1) throw new IllegalArgumentException("A cluster needs at least one physical host");
        if (hardware.cpus() == 0D || settings.heatPerCpu() == 0D) return 0D;
        double load = ComputeThermalState.heatForCpuLoad(cpuLoad, fullLoadHeat, fullLoadIncrease);
        // Scales by heat-weighted CPU count rather than executed work.
        return load * hardware.heatCpus() * settings.heatPerCpu() / hosts;
    }

    private ComputeOverclockDemand() {}
}
