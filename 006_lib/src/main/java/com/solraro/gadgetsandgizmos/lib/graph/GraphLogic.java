/*
 * Pure boolean helpers for two-input logic gates and for one step of a set-reset latch.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

public final class GraphLogic {
    private GraphLogic() { }

    public static boolean xor(boolean a, boolean b) { return a != b; }

    public static boolean nor(boolean a, boolean b) { return !a && !b; }

    public static boolean nand(boolean a, boolean b) { return !a || !b; }

    public static boolean xnor(boolean a, boolean b) { return a == b; }

    /**
     * Reset wins over set, so srLatch(true, true, true) is false; with neither input high, the
     * current state is held.
     */
    public static boolean srLatch(boolean current, boolean set, boolean reset) {
        if (reset) return false;
        return set || current;
    }
}
