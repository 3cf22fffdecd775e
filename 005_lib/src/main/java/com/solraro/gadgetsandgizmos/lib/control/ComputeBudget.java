/*
 * Prices circuits in CPU time, RAM and storage and checks them against installed hardware.
 * capacity totals hardware into Resources, and the ram and storage helpers turn node and wire
 * counts into byte usage. Report holds one snapshot of requirements, capacities, base capacities
 * and load, and derives from it allow checks, limits, overclock status and display Lines. Base
 * capacities are the amounts shown as 100% in percentages, and they survive toTag and fromTag.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

public final class ComputeBudget {
    public static final long KIB = 1024L;
    public static final long MIB = KIB * KIB;
    public static final int BASELINE_CPU_MHZ = 500;
    /**
     * One core at BASELINE_CPU_MHZ buys this many nanoseconds, and cpuNanos scales linearly from
     * it.
     */
    public static final long BASELINE_CPU_NANOS = 1024000L;
    public static final double SCRIPT_LOAD_WEIGHT = .5D;

    public static final long NODE_RAM_BYTES = MIB * 5;
    public static final long WIRE_RAM_BYTES = KIB * 512;
    public static final long NODE_STORAGE_BYTES = 5242L;
    /**
     * Works out to 1,024,000 ns of CPU, 256 MiB of RAM and 262,144 bytes of SSD.
     */
    public static final Resources BUILT_IN = new Resources(cpuNanos(BASELINE_CPU_MHZ, 1), MIB * 256, MIB * 256 / KIB);

    private ComputeBudget() { }

    public static Requirements requirements(Object device, Requirements configured) {
        // An override may replace the configured requirements but must not return null.
        return device instanceof RequirementsOverride override ? Objects.requireNonNull(override.computeRequirements(configured)) : configured;
    }

    public static long cpuNanos(long mhz, int cores) {
        // Example: 1000 MHz on 2 cores gives 1000 * 2 * 1,024,000 / 500 = 4,096,000 ns; zero or
        // negative speed, or no cores, gives 0. Multiplying before dividing means integer
        // truncation happens only once.
        return mhz <= 0L || cores < 1 ? 0L : mhz * cores * BASELINE_CPU_NANOS / BASELINE_CPU_MHZ;
    }

    public static long scriptLoad(long nanos) {
        // Negative input counts as 0, then half of it is kept, rounded.
        return Math.round(Math.max(0L, nanos) * SCRIPT_LOAD_WEIGHT);
    }

    public static long ramBytes(int nodes, int wires, long reserved) {
        // Example: 2 nodes and 3 wires with nothing reserved give 10 MiB + 1.5 MiB = 11.5 MiB;
        // negative counts count as 0.
        return Math.max(0, nodes) * NODE_RAM_BYTES + Math.max(0, wires) * WIRE_RAM_BYTES + Math.max(0L, reserved);
    }

    public static long storageBytes(int nodes) {
        return Math.max(0, nodes) * NODE_STORAGE_BYTES;
    }

    public static Resources capacity(List<ComputeResources.Hardware> hardware) {
        var cpu = 0L;
        var ram = 0L;
        var ssd = 0L;
        // CPU entries treat capacity as MHz and convert it to nanoseconds; RAM and SSD entries add
        // capacity as bytes, ignoring negatives.
        for (var item : hardware) switch (item.kind()) {
            case CPU -> cpu += cpuNanos(item.capacity(), item.cores());
            case RAM -> ram += Math.max(0L, item.capacity());
            case SSD -> ssd += Math.max(0L, item.capacity());
        }
        return new Resources(cpu, ram, ssd);
    }

    public record Resources(long cpuNanos, long ramBytes, long ssdBytes) {
        public static final Resources ZERO = new Resources(0L, 0L, 0L);
        public Resources plus(Resources other) { return new Resources(cpuNanos + other.cpuNanos, ramBytes + other.ramBytes, ssdBytes + other.ssdBytes); }
        /**
         * Keeps only what exceeds builtIn, with each component floored at 0 instead of going
         * negative.
         */
        public Resources overflow(Resources builtIn) { return new Resources(Math.max(0L, cpuNanos - builtIn.cpuNanos), Math.max(0L, ramBytes - builtIn.ramBytes), Math.max(0L, ssdBytes - builtIn.ssdBytes)); }
    }

    public record Requirements(boolean cpu, boolean ram, boolean ssd) {
        public static final Requirements NONE = new Requirements(false, false, false);
        public boolean any() { return cpu || ram || ssd; }
    }

    @FunctionalInterface
    public interface RequirementsOverride { Requirements computeRequirements(Requirements configured); }

    public record Report(
            Requirements required,
            long cpuCapacity,
            long cpuLoad,
            long ramCapacity,
            long ramReserved,
            long ssdCapacity,
            long ssdUsed,
            long cpuBaseCapacity,
            long ramBaseCapacity
    ) {
        /**
         * An all-zero report with nothing required, so every allow check passes.
         */
        public static final Report NONE = new Report(Requirements.NONE, 0L, 0L, 0L, 0L, 0L, 0L);

        public Report(Requirements required, long cpuCapacity, long cpuLoad, long ramCapacity, long ramReserved, long ssdCapacity, long ssdUsed) {
            // Without explicit bases the capacities are the bases, so nothing counts as
            // overclocked.
            this(required, cpuCapacity, cpuLoad, ramCapacity, ramReserved, ssdCapacity, ssdUsed, cpuCapacity, ramCapacity);
        }
        public Report(Requirements required, long cpuCapacity, long cpuLoad, long ramCapacity, long ramReserved, long ssdCapacity, long ssdUsed, long cpuBaseCapacity) {
            this(required, cpuCapacity, cpuLoad, ramCapacity, ramReserved, ssdCapacity, ssdUsed, cpuBaseCapacity, ramCapacity);
        }
        /**
         * Overclocked means capacity above a positive base.
         */
        public boolean cpuOverclocked() { return cpuCapacity > cpuBaseCapacity && cpuBaseCapacity > 0L; }
        public boolean ramOverclocked() { return ramCapacity > ramBaseCapacity && ramBaseCapacity > 0L; }
        public boolean overclocked() { return cpuOverclocked() || ramOverclocked(); }
        /**
         * True when load sits above base but within the raised capacity, so it fits only because
         * of the overclock.
         */
        public boolean usingOverclock() {
            return cpuOverclocked() && cpuLoad > cpuBaseCapacity && cpuLoad <= cpuCapacity
                    || ramOverclocked() && ramReserved > ramBaseCapacity && ramReserved <= ramCapacity;
        }

        public boolean usingOverclock(int nodes, int wires) {
            var memory = ramOverclocked() && ramUsed(nodes, wires) > ramBaseCapacity && ramUsed(nodes, wires) <= ramCapacity;
            // Adds the RAM band worked out from node and wire counts, and is true only while every
            // required resource still fits.
            return (usingOverclock() || memory) && cpuAllows() && ramAllows(nodes, wires) && storageAllows(nodes);
        }

        public long cpuLimitPercent() {
            return percent(cpuCapacity, cpuBaseCapacity);
        }

        public long ramLimitPercent() {
            return percent(ramCapacity, ramBaseCapacity);
        }

        public String cpuUsageText() {
            // Percentages are taken against the base: with base 1,024,000 and capacity 2,048,000,
            // a load of 1,536,000 shows as "150% / 200%".
            return cpuPercent(cpuLoad) + "%" + (cpuOverclocked() ? " / " + cpuLimitPercent() + "%" : "");
        }

        public String ramUsageText(int nodes, int wires) {
            return ramPercent(nodes, wires) + "%" + (ramOverclocked() ? " / " + ramLimitPercent() + "%" : "");
        }

        public long ramUsed(int nodes, int wires) {
            return ramBytes(nodes, wires, ramReserved);
        }

        public long ramFree(int nodes, int wires) {
            return Math.max(0L, ramCapacity - ramUsed(nodes, wires));
        }

        public boolean ramAllows(int nodes, int wires) {
            return !required.ram || ramUsed(nodes, wires) <= ramCapacity;
        }

        public boolean ramAllows(int prevNodes, int prevWires, int nodes, int wires) {
            // A change that grows neither nodes nor wires is accepted even when RAM is already
            // over budget, so an oversized circuit can still be shrunk.
            return ramAllows(nodes, wires) || (nodes <= prevNodes && wires <= prevWires);
        }

        public int nodeLimit(int nodes, int wires) {
            // Example: 20 MiB capacity, 2 nodes and no wires or reserve leave 10 MiB free, giving
            // 2 + 2 = 4; the sum is capped at Integer.MAX_VALUE.
            return (int) Math.min(Integer.MAX_VALUE, nodes + ramFree(nodes, wires) / NODE_RAM_BYTES);
        }

        public int wireLimit(int nodes, int wires) {
            return (int) Math.min(Integer.MAX_VALUE, wires + ramFree(nodes, wires) / WIRE_RAM_BYTES);
        }

        public boolean cpuAllows() {
            return !required.cpu || cpuLoad <= cpuCapacity;
        }

        public boolean cpuAllows(long load) {
            return !required.cpu || load <= cpuCapacity;
        }

        public long storageUsed(int nodes) {
            return ssdUsed + storageBytes(nodes);
        }

        public boolean storageAllows(int nodes) {
            return !required.ssd || storageUsed(nodes) <= ssdCapacity;
        }

        public boolean storageAllows(int prevNodes, int nodes) {
            // Unlike ramAllows, the node count must drop strictly to override an over-budget
            // result.
            return storageAllows(nodes) || nodes < prevNodes;
        }

        public int storageNodeLimit(int nodes) {
            return (int) Math.min(Integer.MAX_VALUE, nodes + Math.max(0L, ssdCapacity - storageUsed(nodes)) / NODE_STORAGE_BYTES);
        }

        public List<Line> lines(int nodes, int wires) {
            var result = new ArrayList<Line>();
            if (required.ram) result.add(new Line("RAM", nodes + "/" + nodeLimit(nodes, wires) + " nodes - " + wires + "/" + wireLimit(nodes, wires) + " wires", !ramAllows(nodes, wires)));
            // The exceeded flag compares load with capacity even when CPU is not required.
            if (required.cpu || cpuOverclocked()) result.add(new Line("CPU", cpuUsageText(), cpuLoad > cpuCapacity));
            if (required.ssd) result.add(new Line("SSD", nodes + "/" + storageNodeLimit(nodes) + " nodes - " + kib(storageUsed(nodes)) + "/" + kib(ssdCapacity) + " KB", !storageAllows(nodes)));
            return List.copyOf(result);
        }

        public long cpuPercent(long load) {
            return percent(load, cpuBaseCapacity);
        }

        public long ramPercent(int nodes, int wires) {
            return percent(ramUsed(nodes, wires), ramBaseCapacity);
        }

        public long storagePercent(int nodes) {
            return percent(storageUsed(nodes), ssdCapacity);
        }

        public List<Line> compactLines(int nodes, int wires) {
            var result = new ArrayList<Line>();
            // Unlike lines, the compact form also shows RAM when it is overclocked but not
            // required.
            if (required.ram || ramOverclocked()) result.add(new Line("RAM", ramUsageText(nodes, wires), !ramAllows(nodes, wires)));
            if (required.cpu || cpuOverclocked()) result.add(new Line("CPU", cpuUsageText(), cpuLoad > cpuCapacity));
            if (required.ssd) result.add(new Line("SSD", storagePercent(nodes) + "%", !storageAllows(nodes)));
            return List.copyOf(result);
        }

        private static long percent(long used, long capacity) {
            // With no capacity, any use reports 100% and no use reports 0%, so there is no
            // division by zero.
            if (capacity <= 0L) return used > 0L ? 100L : 0L;
            return Math.round(Math.max(0L, used) * 100D / capacity);
        }

        public CompoundTag toTag() {
            var tag = new CompoundTag();
            tag.putBoolean("RequiresCpu", required.cpu);
            tag.putBoolean("RequiresRam", required.ram);
            tag.putBoolean("RequiresSsd", required.ssd);
            tag.putLong("CpuCapacity", cpuCapacity);
            tag.putLong("CpuBaseCapacity", cpuBaseCapacity);
            tag.putLong("CpuLoad", cpuLoad);
            tag.putLong("RamCapacity", ramCapacity);
            tag.putLong("RamBaseCapacity", ramBaseCapacity);
            tag.putLong("RamReserved", ramReserved);
            tag.putLong("SsdCapacity", ssdCapacity);
            tag.putLong("SsdUsed", ssdUsed);
            return tag;
        }

        public static Report fromTag(CompoundTag tag) {
            if (tag == null || tag.isEmpty()) return NONE;
            // Tags without base keys fall back to the capacities, as the shorter constructors do;
            // a null or empty tag yields NONE.
            return new Report(new Requirements(tag.getBoolean("RequiresCpu"), tag.getBoolean("RequiresRam"), tag.getBoolean("RequiresSsd")), tag.getLong("CpuCapacity"), tag.getLong("CpuLoad"), tag.getLong("RamCapacity"), tag.getLong("RamReserved"), tag.getLong("SsdCapacity"), tag.getLong("SsdUsed"), tag.contains("CpuBaseCapacity") ? tag.getLong("CpuBaseCapacity") : tag.getLong("CpuCapacity"), tag.contains("RamBaseCapacity") ? tag.getLong("RamBaseCapacity") : tag.getLong("RamCapacity"));
        }
    }

    public record Line(String label, String value, boolean exceeded) {
        public String text() { return label + ": " + value; }
    }

    /**
     * Rounds up: 1 byte and 1024 bytes are 1 KB, and 1025 bytes is 2.
     */
    private static long kib(long bytes) { return (Math.max(0L, bytes) + KIB - 1L) / KIB; }
}
