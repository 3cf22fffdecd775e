/*
 * Builds nested, immutable string-keyed maps that describe compute clusters: hardware counts, CPU,
 * RAM, SSD and disk capacity and usage, installed upgrades and overclocking telemetry. capture
 * produces one map per cluster plus "total" and "attached" aggregates, each from describe, which
 * layers effective capacity onto report's base figures. selected picks one of those maps for a
 * graph target, monitor reduces a map to a ComputeMonitorSnapshot, and targets lists clusters as
 * discovery nodes. map and number read values defensively, turning wrong types into an empty map
 * or zero.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.solraro.gadgetsandgizmos.lib.discovery.ControllerDiscoveryKind;
import com.solraro.gadgetsandgizmos.lib.discovery.ControllerDiscoveryNode;
import com.solraro.gadgetsandgizmos.lib.graph.GraphServiceKey;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.graph.TargetGraphNodes;
import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;

public final class ComputeClusterStats {
    public static final String DISPLAY_NODE =
        "acc_display_compute_module_stats";

    public static final String STATS_NODE = "compute_cluster_stats";

    public static final GraphServiceKey<Source> SERVICE =
        new GraphServiceKey<>(
            ResourceLocation.fromNamespaceAndPath(
                "gadgetsngizmos", "compute_cluster_stats"
            ),
            Source.class
        );

    private ComputeClusterStats() {
    }

    /**
     * Compares against the constants, so a null id returns false instead of throwing.
     */
    public static boolean node(String nodeId) {
        return DISPLAY_NODE.equals(nodeId)
            || STATS_NODE.equals(nodeId);
    }

    /**
     * Available when any cluster exists or discovery already reports an upgrade-module node.
     */
    public static boolean available(
        List<UpgradeModuleConnections.Cluster> clusters,
        Collection<ControllerDiscoveryNode> discovery
    ) {
        return !clusters.isEmpty()
            || discovery.stream().anyMatch(
                node -> node.kind() == ControllerDiscoveryKind.UPGRADE_MODULE
            );
    }

    public static Map<String, Object> capture(
        MinecraftServer server,
        List<UpgradeModuleConnections.Cluster> clusters
    ) {
        // Insertion order keeps clusters in the order given.
        Map<String, Object> byId = new LinkedHashMap<>();
        // Deduplicates with equals via contains, so a module shared by two clusters counts once in
        // each aggregate; contains scans the list, so the cost grows quadratically with module
        // count.
        List<UpgradeModule> total = new ArrayList<>();
        List<UpgradeModule> attached = new ArrayList<>();

        for (UpgradeModuleConnections.Cluster cluster : clusters) {
            List<UpgradeModule> modules = cluster.modules();
            Map<String, Object> entry = new LinkedHashMap<>(
                describe(server, modules)
            );

            entry.put("id", cluster.id());
            entry.put("attached", cluster.attached());
            entry.put("complete", cluster.group().complete());

            // Positions are stored as BlockPos.asLong values, which selected compares against a
            // target's BlockPos long.
            entry.put(
                "members",
                cluster.group().members().stream()
                    .map(BlockPos::asLong)
                    .toList()
            );

            UUID sublevel = WorldSpaces.containingId(
                cluster.level(), cluster.group().origin()
            );

            // An empty string replaces a missing sublevel because Map.copyOf rejects null values,
            // and it matches the "" selected uses for targets without a SubLevelId.
            entry.put(
                "sublevel",
                sublevel == null ? "" : sublevel.toString()
            );

            // Clusters sharing an id overwrite earlier entries.
            byId.put(cluster.id(), Map.copyOf(entry));

            for (UpgradeModule module : modules) {
                if (!total.contains(module)) {
                    total.add(module);
                }

                if (cluster.attached()
                    && !attached.contains(module)) {
                    attached.add(module);
                }
            }
        }

        return Map.of(
            "clusters", Map.copyOf(byId),
            "total", describe(server, total),
            "attached", describe(server, attached)
        );
    }

    public static Map<String, Object> describe(
        MinecraftServer server, List<UpgradeModule> modules
    ) {
        List<ComputeResources.Hardware> hardware =
            ComputeResources.hardware(modules);

        ComputeBudget.Resources capacity =
            ComputeBudget.capacity(hardware);

        ComputeResourcePool.Usage usage =
            ComputeResourcePool.usage(server, modules);

        ComputeMediaUsage.Totals media =
            ComputeMediaUsage.files(server, modules);

        Map<String, Object> upgrades = new LinkedHashMap<>();

        // Counts each enabled upgrade in enabled modules once per slot that holds it, regardless
        // of stack size, keyed by item registry id.
        for (UpgradeModule module : modules) {
            for (IItemHandler inventory : module.inventories()) {
                for (int slot = 0; slot < inventory.getSlots(); slot++) {
                    ItemStack stack = inventory.getStackInSlot(slot);

                    if (!(stack.getItem()
                        instanceof ComputeUpgradeItem upgrade)
                        || !module.enabled() || !upgrade.enabled()) {
                        continue;
                    }

                    String id = BuiltInRegistries.ITEM.getKey(
                        upgrade
                    ).toString();

                    // map(null) gives an empty map and number gives 0, so the first sighting gets
                    // count 1; three slots holding the same item give 3.
                    Map<String, Object> previous = map(
                        upgrades.get(id)
                    );

                    upgrades.put(id, Map.of(
                        "kind", upgrade.kind().name()
                            .toLowerCase(Locale.ROOT),
                        "tier", Integer.valueOf(upgrade.tier()),
                        "count",
                            Long.valueOf(number(previous.get("count")) + 1L),
                        "capacity", Long.valueOf(upgrade.capacity()),
                        "cores", Integer.valueOf(upgrade.cores())
                    ));
                }
            }
        }

        // The module total is the sum of moduleCount over all modules, not the list size.
        Map<String, Object> report = new LinkedHashMap<>(report(
            modules.stream()
                .mapToInt(UpgradeModule::moduleCount)
                .sum(),
            hardware,
            upgrades,
            usage,
            media
        ));

        Map<String, Object> resources =
            new LinkedHashMap<>(map(report.get("resources")));

        ComputeBudget.Resources effective =
            ComputeOverclocking.capacity(modules);

        // Rewrites CPU and RAM with overclocked figures. Free uses effective capacity, percent
        // stays relative to base, and limit_percent is effective as a share of base. Example: base
        // 1000, effective 1500, used 1200 gives free 300, percent 120.0, limit_percent 150.0.
        for (String key : List.of("cpu", "ram")) {
            Map<String, Object> data =
                new LinkedHashMap<>(map(resources.get(key)));

            long base = key.equals("cpu")
                ? capacity.cpuNanos() : capacity.ramBytes();

            long actual = key.equals("cpu")
                ? effective.cpuNanos() : effective.ramBytes();

            long used = key.equals("cpu")
                ? usage.used().cpuNanos() : usage.used().ramBytes();

            data.put("effective_capacity", actual);
            data.put("free", Math.max(0L, actual - used));
            data.put(
                "percent",
                base <= 0L ? 0.0 : 100.0 * used / base
            );
            // A zero base yields percent 0.0 and limit_percent 100.0 instead of dividing by zero.
            data.put(
                "limit_percent",
                base <= 0L ? 100.0 : 100.0 * actual / base
            );

            resources.put(key, Map.copyOf(data));
        }

        report.put("resources", Map.copyOf(resources));
        // Telemetry goes in last, so its keys replace any same-named keys from the report.
        report.putAll(ComputeOverclocking.telemetry(modules));

        return Map.copyOf(report);
    }

    public static Map<String, Object> report(
        int modules,
        List<ComputeResources.Hardware> hardware,
        Map<String, Object> upgrades,
        ComputeResourcePool.Usage usage,
        ComputeMediaUsage.Totals media
    ) {
        ComputeBudget.Resources capacity =
            ComputeBudget.capacity(hardware);

        // Minidisk capacity is summed directly from the hardware entries rather than taken from
        // the budget capacity.
        long miniCapacity = hardware.stream()
            .filter(
                board -> board.kind()
                    == ComputeUpgradeItem.Kind.MINIDISK
            )
            .mapToLong(ComputeResources.Hardware::capacity)
            .sum();

        Map<String, Object> resources = new LinkedHashMap<>();

        resources.put("cpu", resource(
            hardware, ComputeUpgradeItem.Kind.CPU,
            capacity.cpuNanos(), usage.used().cpuNanos(),
            usage.demand().cpuNanos(), "ns/tick"
        ));

        resources.put("ram", resource(
            hardware, ComputeUpgradeItem.Kind.RAM,
            capacity.ramBytes(), usage.used().ramBytes(),
            usage.demand().ramBytes(), "bytes"
        ));

        // SSD usage adds media file bytes on top of pool usage, while SSD demand leaves them out.
        Map<String, Object> ssd = new LinkedHashMap<>(resource(
            hardware, ComputeUpgradeItem.Kind.SSD,
            capacity.ssdBytes(),
            usage.used().ssdBytes() + media.ssd(),
            usage.demand().ssdBytes(), "bytes"
        ));

        ssd.put("files", media.ssd());
        resources.put("ssd", Map.copyOf(ssd));

        // Disk capacity is the minidisk sum, and both used and demand are the media disk bytes.
        resources.put("disk", resource(
            hardware, ComputeUpgradeItem.Kind.MINIDISK,
            miniCapacity, media.disk(),
            media.disk(), "bytes"
        ));

        return Map.of(
            "modules", modules,
            "upgrades", Map.copyOf(upgrades),
            "resources", Map.copyOf(resources),
            "controllers", usage.consumers(),
            "media_ready", media.ready()
        );
    }

    /**
     * Counts hardware entries of the kind; cores are summed only for CPU and are 0 otherwise.
     */
    private static Map<String, Object> resource(
        List<ComputeResources.Hardware> hardware,
        ComputeUpgradeItem.Kind kind, long capacity,
        long used, long demand, String unit
    ) {
        long count = hardware.stream()
            .filter(board -> board.kind() == kind).count();

        long cores = kind == ComputeUpgradeItem.Kind.CPU
            ? hardware.stream()
                .filter(board -> board.kind() == kind)
                .mapToLong(ComputeResources.Hardware::cores)
                .sum()
            : 0L;

        // Free is clamped at 0 when usage exceeds capacity, and a zero capacity gives percent 0.0.
        return Map.of(
            "count", count,
            "cores", cores,
            "capacity", capacity,
            "used", used,
            "free", Math.max(0L, capacity - used),
            "demand", demand,
            "percent",
            capacity <= 0L ? 0.0 : 100.0 * used / capacity,
            "unit", unit
        );
    }

    /**
     * Skips clusters that are empty or whose first module is not a block entity. Node position,
     * sublevel and block id come from the group origin and that first module.
     */
    public static List<ControllerDiscoveryNode> targets(
        List<UpgradeModuleConnections.Cluster> clusters
    ) {
        List<ControllerDiscoveryNode> result =
            new ArrayList<>();

        for (UpgradeModuleConnections.Cluster cluster : clusters) {
            List<UpgradeModule> modules = cluster.modules();

            if (modules.isEmpty()
                || !(modules.getFirst() instanceof BlockEntity block)) {
                continue;
            }

            BlockPos pos = cluster.group().origin();

            UUID sublevel = WorldSpaces.containingId(block);

            String block_id = BuiltInRegistries.BLOCK.getKey(
                block.getBlockState().getBlock()
            ).toString();

            // The first attached cluster also adds one shared "attached" node ahead of its own
            // node; later attached clusters reuse it.
            if (cluster.attached()
                && result.stream().noneMatch(
                    node -> node.nodeId().equals("attached")
                )) {
                result.add(new ControllerDiscoveryNode(
                    "attached",
                    ControllerDiscoveryKind.UPGRADE_MODULE,
                    "compute", block_id,
                    "Attached", sublevel, pos
                ));
            }

            result.add(new ControllerDiscoveryNode(
                cluster.id(),
                ControllerDiscoveryKind.UPGRADE_MODULE,
                "compute", block_id,
                "Compute Cluster [" + pos.toShortString() + "]",
                sublevel, pos
            ));
        }

        return List.copyOf(result);
    }

    /**
     * Resolves the id from the payload's NodeId, falling back to a string-typed target's value.
     */
    public static Map<String, Object> selected(
        Map<String, Object> statistics, GraphValue target
    ) {
        CompoundTag data =
            TargetGraphNodes.payload(target);

        String id = data.getString("NodeId");

        if (id.isBlank() && target != null
            && "string".equals(target.type())) {
            id = String.valueOf(target.value());
        }

        // "attached" and "total" match case-insensitively, a blank id means attached, and cluster
        // ids must match exactly.
        if (id.isBlank() || id.equalsIgnoreCase("attached")) {
            return map(statistics.get("attached"));
        }

        if (id.equalsIgnoreCase("total")) {
            return map(statistics.get("total"));
        }

        Map<String, Object> clusters =
            map(statistics.get("clusters"));

        if (clusters.containsKey(id)) {
            return map(clusters.get(id));
        }

        // As a fallback, finds the cluster that contains the target's position within the same
        // sublevel.
        if (data.contains("BlockPos")) {
            for (Object item : clusters.values()) {
                Map<String, Object> cluster = map(item);

                // A target without a SubLevelId matches only clusters stored with an empty
                // sublevel.
                String sublevel = data.hasUUID("SubLevelId")
                    ? data.getUUID("SubLevelId").toString()
                    : "";

                // members holds Longs and getLong is boxed to Long, so contains compares by value.
                if (sublevel.equals(cluster.get("sublevel"))
                    && cluster.get("members") instanceof Collection<?> members
                    && members.contains(data.getLong("BlockPos"))) {
                    return cluster;
                }
            }
        }

        // An unmatched target yields an empty map, which monitor turns into a snapshot with no
        // metrics and zero modules.
        return Map.of();
    }

    /**
     * Reads each resource under its lowercased enum name, so CPU reads "cpu".
     */
    public static ComputeMonitorSnapshot monitor(
        Map<String, Object> cluster
    ) {
        ArrayList<ComputeMonitorSnapshot.Metric> metrics =
            new ArrayList<>();

        Map<String, Object> resources =
            map(cluster.get("resources"));

        for (ComputeMonitorSnapshot.Resource resource :
            ComputeMonitorSnapshot.Resource.values()) {
            Map<String, Object> data = map(resources.get(
                resource.name().toLowerCase(Locale.ROOT)
            ));

            long capacity =
                number(data.get("capacity"));

            // Skips resources with no hardware or no positive capacity, so they add no metric.
            if (number(data.get("count")) <= 0L
                || capacity <= 0L) {
                continue;
            }

            // Only CPU and RAM carry effective_capacity; the others pass capacity twice.
            metrics.add(new ComputeMonitorSnapshot.Metric(
                resource,
                number(data.get("used")),
                number(data.get("capacity")),
                data.containsKey("effective_capacity")
                    ? number(data.get("effective_capacity"))
                    : number(data.get("capacity"))
            ));
        }

        // Adds a temperature metric only while overclocked or in thermal shutdown: the
        // temperature, default 20.0, times 100 and rounded (so 2000), paired with the fixed 10300.
        if (Boolean.TRUE.equals(cluster.get("overclocked"))
            || Boolean.TRUE.equals(cluster.get("thermal_shutdown"))) {
            metrics.add(new ComputeMonitorSnapshot.Metric(
                ComputeMonitorSnapshot.Resource.TEMPERATURE,
                Math.round(((Number) cluster.getOrDefault(
                    "temperature", 20.0D
                )).doubleValue() * 100.0),
                10300L
            ));
        }

        // The module total is truncated to int.
        return new ComputeMonitorSnapshot(
            true,
            (int) number(cluster.get("modules")),
            metrics
        );
    }

    /**
     * Unchecked cast: the key and value types of the map are not verified.
     */
    public static Map<String, Object> map(Object value) {
        return value instanceof Map<?, ?> map
            ? (Map<String, Object>) map : Map.of();
    }

    /**
     * Null and non-numbers read as 0, and fractional numbers are truncated by longValue.
     */
    public static long number(Object value) {
        return value instanceof Number number
            ? number.longValue() : 0L;
    }

    /**
     * Supplies capture-style statistics and is looked up through SERVICE.
     */
    public interface Source {
        Map<String, Object> computeClusterStatistics();
    }
}
