/*
 * Keeps at most one message per resource key in insertion order, and messages returns a snapshot
 * in the order the warnings first appeared. The RAM warning is only raised by ramRejected; update
 * clears it once the budget fits the current nodes and wires plus the rejected ones, and it sets
 * or clears the SSD and CPU warnings directly from the report.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.LinkedHashMap;
import java.util.List;

/** Keeps one warning for each exhausted resource. */
public final class ComputeLimitWarnings {
    public static final String RAM = "Not enough RAM to create more nodes";
    public static final String SSD = "Not enough SSD storage to save";
    public static final String CPU = "CPU over limit, graph won't execute";
    private final LinkedHashMap<String, String> active = new LinkedHashMap<>();
    private int rejectedNodes;
    private int rejectedWires;

    public void ramRejected(int nodes, int wires) {
        // Negative counts are clamped to zero, and these counts persist until the next rejection.
        rejectedNodes = Math.max(0, nodes);
        rejectedWires = Math.max(0, wires);
        active.put("ram", RAM);
    }

    /**
     * SSD warns once storage used reaches capacity, while CPU warns only when load is strictly
     * above capacity.
     */
    public void update(ComputeBudget.Report report, int nodes, int wires) {
        // With 10 nodes and 3 rejected, the RAM warning clears only if the report allows 13 nodes.
        if (!report.required().ram() || report.ramAllows(nodes + rejectedNodes, wires + rejectedWires)) {
            active.remove("ram");
        }
        set("ssd", SSD, report.required().ssd() && report.storageUsed(nodes) >= report.ssdCapacity());
        set("cpu", CPU, report.required().cpu() && report.cpuLoad() > report.cpuCapacity());
    }

    public List<String> messages() {
        return List.copyOf(active.values());
    }

    private void set(String key, String message, boolean visible) {
        if (visible) {
            active.put(key, message);
        } else {
            active.remove(key);
        }
    }
}
