/*
 * Turns a budget Report into per-resource shortages with upgrade suggestions. shortages checks
 * each required resource, and for any that is at or over capacity it lists the options of that
 * kind, ordered by tier then id, each with how many would be needed.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public final class ComputeBudgetAdvice {
    private ComputeBudgetAdvice() { }

    public record Option(String id, ComputeUpgradeItem.Kind kind, int tier, long capacity, int cores) {
        /**
         * CPU options are valued in nanoseconds through ComputeBudget.cpuNanos; RAM and SSD
         * options by raw capacity.
         */
        public long contribution() { return kind == ComputeUpgradeItem.Kind.CPU ? ComputeBudget.cpuNanos(capacity, cores) : capacity; }
    }

    public record Suggestion(Option upgrade, long count) { }
    public record Shortage(ComputeUpgradeItem.Kind kind, long used, long capacity, List<Suggestion> alternatives) {
        public long excess() { return Math.max(0L, used - capacity); }
        /**
         * Zero capacity gives infinity when anything is used and 100 otherwise.
         */
        public double percent() { return capacity > 0L ? used * 100D / capacity : used > 0L ? Double.POSITIVE_INFINITY : 100D; }
    }

    public static List<Shortage> shortages(ComputeBudget.Report report, int nodes, int wires, Collection<Option> options) {
        var result = new ArrayList<Shortage>();
        if (report.required().cpu()) add(result, ComputeUpgradeItem.Kind.CPU, report.cpuLoad(), report.cpuCapacity(), options);
        if (report.required().ram()) add(result, ComputeUpgradeItem.Kind.RAM, report.ramUsed(nodes, wires), report.ramCapacity(), options);
        if (report.required().ssd()) add(result, ComputeUpgradeItem.Kind.SSD, report.storageUsed(nodes), report.ssdCapacity(), options);
        return List.copyOf(result);
    }

    public static boolean exhausted(ComputeBudget.Report report, int nodes, int wires) {
        // Reaching capacity exactly already counts as exhausted.
        return report.required().cpu() && report.cpuLoad() >= report.cpuCapacity()
                || report.required().ram() && report.ramUsed(nodes, wires) >= report.ramCapacity()
                || report.required().ssd() && report.storageUsed(nodes) >= report.ssdCapacity();
    }

    private static void add(List<Shortage> result, ComputeUpgradeItem.Kind kind, long used, long capacity, Collection<Option> options) {
        // At exactly full capacity a shortage is still reported, with a count of 1 for each
        // option.
        if (used < capacity) return;
        var alternatives = options.stream()
                .filter(option -> option.kind() == kind && option.contribution() > 0L)
                .sorted(Comparator.comparingInt(Option::tier).thenComparing(Option::id))
                .map(option -> new Suggestion(option, (used - capacity) / option.contribution() + 1L))
                .toList();
        result.add(new Shortage(kind, used, capacity, alternatives));
    }
}
