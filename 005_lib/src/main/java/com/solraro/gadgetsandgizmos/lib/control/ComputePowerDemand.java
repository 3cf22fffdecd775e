/*
 * Converts installed CPU tiers and observed load into FE per tick. baseWatts sums a configured
 * wattage per CPU tier, and energyCost adds that base draw to an existing operating cost,
 * converted at fePerWatt and rounded up. loadEnergyCost gives an extra draw that grows with the
 * square of the load, and watts converts FE back to watts.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.List;

/**
 * Tiered operating-power model for compute hardware.
 */
public final class ComputePowerDemand {
    private ComputePowerDemand() { }

    public record Settings(double tier1Watts, double tier2Watts, double tier3Watts,
                           double fePerWatt) {
        /**
         * All tiers draw zero watts, so energyCost adds nothing beyond the given cost.
         */
        public static final Settings DISABLED = new Settings(0, 0, 0, 10);

        public Settings {
            if (!Double.isFinite(tier1Watts) || tier1Watts < 0
                    || !Double.isFinite(tier2Watts) || tier2Watts < 0
                    || !Double.isFinite(tier3Watts) || tier3Watts < 0
                    || !Double.isFinite(fePerWatt) || fePerWatt <= 0) {
                throw new IllegalArgumentException("Invalid compute power settings");
            }
        }
    }

    public static double baseWatts(List<ComputeResources.Hardware> hardware, Settings settings) {
        double watts = 0;
        for (ComputeResources.Hardware item : hardware) {
            // Only CPUs draw base power; any tier other than 2 or 3 is charged at the tier-1 rate.
            if (item.kind() != ComputeUpgradeItem.Kind.CPU) continue;
            watts += item.tier() == 3 ? settings.tier3Watts()
                    : item.tier() == 2 ? settings.tier2Watts()
                    : settings.tier1Watts();
        }
        return watts;
    }

    /** Operating cost plus the base draw of the installed CPUs. */
    public static int energyCost(int quantumEnergyPerTick, List<ComputeResources.Hardware> hardware,
                                 Settings settings) {
        // Example: two tier-2 CPUs at 5 W with 10 FE per watt add 100 FE to the given cost; a
        // negative input cost counts as 0.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, quantumEnergyPerTick)
                + Math.ceil(baseWatts(hardware, settings) * settings.fePerWatt()));
    }

    public static double watts(int energyPerTickUsed, Settings settings) {
        return Math.max(0, energyPerTickUsed) / settings.fePerWatt();
    }

    /* Quadratic in the load fraction of the overclocked capacity, clamped to 0..1,
       so the draw reaches feAtApprovedLimit at the limit. */
    public static int loadEnergyCost(long observedCpuNanos, long approvedCpuNanos, double multiplier,
                                     int feAtApprovedLimit) {
        if (!Double.isFinite(multiplier) || multiplier < 1 || feAtApprovedLimit < 0) {
            throw new IllegalArgumentException("Invalid load power curve");
        }
        if (observedCpuNanos <= 0 || approvedCpuNanos <= 0) return 0;
        // Example: 1000 ns observed, 1000 approved and multiplier 2 give a ratio of 0.5; with 100
        // FE at the limit, the draw is ceil(100 × 0.25) = 25.
        double ratio = observedCpuNanos / (approvedCpuNanos * multiplier);
        double scaled = Math.clamp(ratio, 0.0D, 1.0D);
        return (int) Math.ceil(feAtApprovedLimit * scaled * scaled);
    }
}
