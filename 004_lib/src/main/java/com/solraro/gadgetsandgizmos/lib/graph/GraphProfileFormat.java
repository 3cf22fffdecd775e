/*
 * Text and colour for profiler times: microseconds with two decimals, and a colour that goes
 * from green (cheap) through yellow to red (expensive).
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Locale;

public final class GraphProfileFormat {
    private GraphProfileFormat() {
    }

    public static String micros(long nanos) {
        return String.format(Locale.ROOT, "%.2f us", nanos / 1000D);
    }

    /** ARGB colour: below 50 us green, below 500 us yellow, otherwise red. */
    public static int color(long nanos) {
        if (nanos < 50_000L) return 0xFF6BD66B;
        if (nanos < 500_000L) return 0xFFE6C84A;
        return 0xFFE65A5A;
    }
}
