/*
 * Converts a per-tick rate into other units at 20 ticks per second, with a short label for each
 * unit; 3.2 per tick becomes 64 per second.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

public enum TransferRateUnit {
    TICK("t", 1),
    SECOND("s", 20),
    MINUTE("min", 20 * 60),
    HOUR("h", 20 * 60 * 60);

    private final String suffix;
    private final long ticks;

    TransferRateUnit(String suffix, long ticks) {
        this.suffix = suffix;
        this.ticks = ticks;
    }

    public String suffix() { return suffix; }
    public double convert(double perTick) { return perTick * ticks; }
}
