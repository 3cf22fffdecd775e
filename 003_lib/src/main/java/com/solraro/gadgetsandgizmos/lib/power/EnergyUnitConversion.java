/*
 * Turns a signed wattage into a single storage transfer, and turns stored joules into watt-hours.
 */
package com.solraro.gadgetsandgizmos.lib.power;

/** Converts between watts and stored energy units. */
public final class EnergyUnitConversion {
    private EnergyUnitConversion() {
    }

    /**
     * Positive watts insert and negative watts extract, and the return is signed to match. The
     * amount is rounded down for insertion and up for extraction, then capped. For example, 2.5 W
     * at 2 J/W inserts 5, and -1.2 W at 1 J/W extracts 2.
     */
    public static long transfer(LongEnergyStorage storage, double watts, double joulesPerWatt, long maxJoules) {
        if (!Double.isFinite(watts) || !Double.isFinite(joulesPerWatt) || joulesPerWatt <= 0.0 || maxJoules <= 0L) {
            return 0L;
        }
        if (watts >= 0.0 ? !storage.canReceive() : !storage.canExtract()) {
            return 0L;
        }
        double limit = Math.abs(watts) * joulesPerWatt;
        long amount = (long) Math.min(maxJoules, watts >= 0.0 ? Math.floor(limit) : Math.ceil(limit));
        return watts >= 0.0 ? storage.receiveEnergy(amount, false) : -storage.extractEnergy(amount, false);
    }

    public static double wattHours(long joules, double joulesPerWatt) {
        // Divides by joulesPerWatt × 72,000, so 72,000 joules at 1 J/W gives 1.0.
        return Double.isFinite(joulesPerWatt) && joulesPerWatt > 0.0 ? joules / (joulesPerWatt * 20.0 * 3_600.0) : 0.0;
    }
}
