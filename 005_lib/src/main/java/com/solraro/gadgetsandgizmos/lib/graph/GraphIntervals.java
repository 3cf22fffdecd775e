/*
 * Turns a requested interval into a whole-tick period of at least 8 and tests whether a tick falls
 * on it.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

public final class GraphIntervals {

    public static final int MIN_PERIOD_TICKS = 8;

    private GraphIntervals() {
    }

    public static int period(double requested) {
        // Fractions are truncated and NaN becomes 8: 20.7 gives 20, and 3 gives 8.
        return Double.isNaN(requested) ? MIN_PERIOD_TICKS : Math.max(MIN_PERIOD_TICKS, (int) requested);
    }

    public static boolean due(long tick, double requested) {
        // floorMod keeps negative ticks on the same schedule.
        return Math.floorMod(tick, period(requested)) == 0;
    }

}
