/*
 * Builds, normalizes and stores a snapshot of compute resource use as metric rows, each holding
 * used, base capacity and effective capacity. The factory of reports plain hardware demand.
 * thermal yields the temperature row while overclocked or after a thermal shutdown. operating
 * starts from those thermal rows and adds CPU and RAM rows whose effective capacity includes
 * overclocking. Every construction passes the rows through combineOverclock, so stored rows never
 * include RAM_OVERCLOCK and hold at most one OVERCLOCK row, at the end; toTag and fromTag carry
 * the record through an NBT compound.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

/** Compact resource snapshot of compute hardware usage. */
public record ComputeMonitorSnapshot(boolean active, int modules, List<Metric> metrics) {
    public static final String TAG = "ComputeMonitor";
    public static final ComputeMonitorSnapshot NONE = new ComputeMonitorSnapshot(false, 0, List.of());

    public ComputeMonitorSnapshot {
        // Runs on every construction, including NONE and fromTag, and returns an immutable copy.
        metrics = combineOverclock(metrics);
    }

    public enum Resource {
        CPU, RAM, SSD, DISK, TEMPERATURE, OVERCLOCK,
        /** Legacy value; such rows are folded into the RAM row. */
        @Deprecated RAM_OVERCLOCK
    }

    public record Metric(Resource resource, long used, long capacity, long effectiveCapacity) {
        public Metric(Resource resource, long used, long capacity) {
            this(resource, used, capacity, capacity);
        }

        public Metric {
            used = Math.max(0L, used);
            capacity = Math.max(0L, capacity);
            effectiveCapacity = Math.max(0L, effectiveCapacity);
        }
        public long percent() {
            // Measured against base capacity, so overclocked use exceeds 100: used 1500 of
            // capacity 1000 gives 150. Zero capacity reports 0 when idle and 100 otherwise.
            return capacity == 0L ? (used == 0L ? 0L : 100L) : Math.round(used * 100D / capacity);
        }
        /** Effective capacity as a percentage of base capacity; 100 without base capacity. */
        public long limitPercent() {
            return capacity <= 0L ? 100L : Math.round(effectiveCapacity * 100D / capacity);
        }

        /** Base capacity plus the given extra as a percentage of base capacity. */
        public long limitPercent(long base) {
            // Example: capacity 200 with an extra 50 gives round(250 * 100 / 200) = 125.
            return capacity <= 0L ? 100L
                : Math.round((capacity + (double)base) * 100D / capacity);
        }
        public float fill() {
            // Clamped to 1, so use past base capacity draws a full bar.
            return capacity == 0L ? (used == 0L ? 0F : 1F) : (float) Math.min(1D, used / (double) capacity);
        }
    }

    public static ComputeMonitorSnapshot of(int modules, List<ComputeResources.Hardware> hardware,
                                            ComputeBudget.Resources demand, long aggregateSsdBytes, long diskFiles) {
        // MINIDISK capacity is reported as its own DISK row.
        ComputeBudget.Resources capacity = ComputeBudget.capacity(hardware);
        // The DISK row compares diskFiles against this summed MINIDISK capacity.
        long miniDisk = hardware.stream()
            .filter(m -> m.kind() == ComputeUpgradeItem.Kind.MINIDISK)
            .mapToLong(ComputeResources.Hardware::capacity).sum();
        List<Metric> metrics = new ArrayList<>();
        // Rows appear only for positive capacity, in the order CPU, RAM, SSD, DISK, each with
        // effective capacity equal to base capacity.
        if (capacity.cpuNanos() > 0) metrics.add(new Metric(Resource.CPU, demand.cpuNanos(), capacity.cpuNanos()));
        if (capacity.ramBytes() > 0) metrics.add(new Metric(Resource.RAM, demand.ramBytes(), capacity.ramBytes()));
        if (capacity.ssdBytes() > 0) metrics.add(new Metric(Resource.SSD, demand.ssdBytes() + Math.max(0L, aggregateSsdBytes), capacity.ssdBytes()));
        if (miniDisk > 0) metrics.add(new Metric(Resource.DISK, diskFiles, miniDisk));
        return new ComputeMonitorSnapshot(true, Math.max(0, modules), metrics);
    }

    /** Operator view that keeps real utilization separately from rated capacity. */
    public static ComputeMonitorSnapshot operating(MinecraftServer server,
                                                   Collection<? extends UpgradeModule> modules) {
        List<UpgradeModule> active = new ArrayList<>(modules);
        ComputeBudget.Resources hardware = ComputeBudget.capacity(ComputeResources.hardware(active));
        ComputeBudget.Resources effective = ComputeOverclocking.capacity(modules);
        ComputeBudget.Resources demand = ComputeResourcePool.usage(server, modules).used();
        // For whichever rows exist, the order ends up CPU, TEMPERATURE, RAM, with any OVERCLOCK
        // row appended by combineOverclock.
        List<Metric> metrics = new ArrayList<>(thermal(modules).metrics());
        if (hardware.cpuNanos() > 0) {
            metrics.addFirst(new Metric(Resource.CPU, demand.cpuNanos(), hardware.cpuNanos(),
                effective.cpuNanos()));
        }
        if (hardware.ramBytes() > 0) {
            metrics.add(new Metric(Resource.RAM, demand.ramBytes(), hardware.ramBytes(),
                effective.ramBytes()));
        }
        return new ComputeMonitorSnapshot(true,
            modules.stream().mapToInt(UpgradeModule::moduleCount).sum(), metrics);
    }

    /** Temperature view, active only while overclocked or after a thermal shutdown. */
    public static ComputeMonitorSnapshot thermal(Collection<? extends UpgradeModule> modules) {
        Map<String, Object> level = ComputeOverclocking.telemetry(modules);
        // Only Boolean.TRUE counts; missing or other values leave the view inactive with no rows.
        boolean active = Boolean.TRUE.equals(level.get("overclocked"))
            || Boolean.TRUE.equals(level.get("thermal_shutdown"));
        // Temperature is scaled by 100 and rounded, so 45.67 becomes 4567, against a fixed
        // capacity of 10_300 in the same units.
        return new ComputeMonitorSnapshot(active,
            modules.stream().mapToInt(UpgradeModule::moduleCount).sum(),
            active ? List.of(new Metric(Resource.TEMPERATURE,
                Math.round(((Number) level.get("temperature")).doubleValue() * 100D), 10_300L)) : List.of());
    }

    /** Fold explicit CPU/RAM overclock capacity into total hardware rows. */
    private static List<Metric> combineOverclock(List<Metric> source) {
        Metric cpuExtra = source.stream()
            .filter(m -> m.resource() == Resource.OVERCLOCK).findFirst().orElse(null);
        Metric ramExtra = source.stream()
            .filter(m -> m.resource() == Resource.RAM_OVERCLOCK).findFirst().orElse(null);
        // Prefer explicit effective capacity; legacy overclock rows are folded
        // onto their parent row and never shown on their own.
        boolean explicit = source.stream().anyMatch(m ->
            (m.resource() == Resource.CPU || m.resource() == Resource.RAM)
                && m.effectiveCapacity() > m.capacity());
        // active marks any CPU or RAM headroom; ratio keeps the largest share of headroom in use.
        boolean active = false;
        double ratio = 0D;
        java.util.ArrayList<Metric> out = new java.util.ArrayList<>();
        for (Metric m : source) {
            if (m.resource() == Resource.OVERCLOCK || m.resource() == Resource.RAM_OVERCLOCK) continue;
            Metric legacyRow = m.resource() == Resource.CPU ? cpuExtra
                : m.resource() == Resource.RAM ? ramExtra : null;
            // Legacy rows count only when no CPU or RAM row already has headroom; their capacity
            // is added to the parent's base, saturating at Long.MAX_VALUE. Only the first row of
            // each legacy kind is read.
            if (!explicit && legacyRow != null) {
                long extra = legacyRow.capacity();
                long effective = m.capacity() > Long.MAX_VALUE - extra ? Long.MAX_VALUE : m.capacity() + extra;
                m = new Metric(m.resource(), m.used(), m.capacity(), effective);
            }
            if ((m.resource() == Resource.CPU || m.resource() == Resource.RAM)
                && m.effectiveCapacity() > m.capacity()) {
                active = true;
                // Example: capacity 1000, effective 1500 and used 1250 give 250 / 500 = 0.5,
                // stored below as 500_000 of 1_000_000; use at or below base gives 0.
                double extra = m.effectiveCapacity() - m.capacity();
                double over = Math.max(0L, m.used() - m.capacity());
                ratio = Math.max(ratio, over / extra);
            }
            out.add(m);
        }
        // Fallback when legacy rows added no headroom, such as zero extra capacity: the ratio
        // comes from their own used over capacity.
        if (!active && (cpuExtra != null || ramExtra != null)) {
            active = true;
            if (cpuExtra != null && cpuExtra.capacity() > 0)
                ratio = Math.max(ratio, cpuExtra.used() / (double)cpuExtra.capacity());
            if (ramExtra != null && ramExtra.capacity() > 0)
                ratio = Math.max(ratio, ramExtra.used() / (double)ramExtra.capacity());
        }
        // Stored in millionths; the ratio exceeds one when use passes effective capacity.
        if (active) out.add(new Metric(Resource.OVERCLOCK,
            Math.round(Math.min(Long.MAX_VALUE, ratio * 1_000_000D)), 1_000_000L));
        return List.copyOf(out);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Active", active); tag.putInt("Modules", modules);
        ListTag values = new ListTag();
        for (Metric metric : metrics) {
            CompoundTag item = new CompoundTag();
            // Every metric is written by enum name, including zero-capacity rows that fromTag
            // drops.
            item.putString("Resource", metric.resource().name()); item.putLong("Used", metric.used());
            item.putLong("Capacity", metric.capacity());
            item.putLong("EffectiveCapacity", metric.effectiveCapacity());
            values.add(item);
        }
        tag.put("Metrics", values); return tag;
    }

    public static ComputeMonitorSnapshot fromTag(CompoundTag tag) {
        if (!tag.getBoolean("Active")) return NONE;
        List<Metric> metrics = new ArrayList<>(); ListTag values = tag.getList("Metrics", Tag.TAG_COMPOUND);
        // Rows come back in enum order whatever the stored order, and the break keeps only the
        // first stored item per resource.
        for (Resource resource : Resource.values()) for (int i = 0; i < values.size(); i++) {
            CompoundTag item = values.getCompound(i);
            if (!resource.name().equals(item.getString("Resource"))) continue;
            // Zero-capacity items are dropped, and a missing EffectiveCapacity falls back to
            // Capacity, meaning no headroom.
            if (item.getLong("Capacity") > 0) metrics.add(new Metric(resource, item.getLong("Used"),
                item.getLong("Capacity"), item.contains("EffectiveCapacity")
                    ? item.getLong("EffectiveCapacity") : item.getLong("Capacity")));
            break;
        }
        // The constructor reruns combineOverclock on the restored rows, including any stored
        // OVERCLOCK row.
        return new ComputeMonitorSnapshot(true, Math.max(0, tag.getInt("Modules")), metrics);
    }
}
