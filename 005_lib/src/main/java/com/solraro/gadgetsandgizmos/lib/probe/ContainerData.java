/*
 * Builds read-only summaries of the items, fluids and energy held by block entities, for data
 * ports that read storage by name. A target is expanded into containers, each container is
 * resolved to its storage root so shared storage counts once, and each root's handlers come from
 * local storage or from platform capabilities. Capture walks those handlers and returns a Snapshot
 * of saturating totals and per-name amounts, which then answers reads for each port. Which ports a
 * target offers, and the revision token built from them, depend only on which categories have
 * handlers.
 */
package com.solraro.gadgetsandgizmos.lib.probe;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.inventory.ContainerDataSource;
import com.solraro.gadgetsandgizmos.lib.inventory.ContainerStorageIdentity;
import com.solraro.gadgetsandgizmos.lib.inventory.LocalResourceStorage;
import com.solraro.gadgetsandgizmos.lib.inventory.LocalResourceStorages;
import com.solraro.gadgetsandgizmos.lib.inventory.ResourceRouting;
import com.solraro.gadgetsandgizmos.lib.inventory.SharedFluidCapacity;
import com.solraro.gadgetsandgizmos.lib.power.LongEnergyStorage;
import com.solraro.gadgetsandgizmos.lib.worker.WorkerContainerAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/** Item, fluid and stored-energy summaries of block entity storage. */
public final class ContainerData {
    /**
     * Every port name a Snapshot can answer; capture without an explicit request passes this set
     * so that every category is read.
     */
    private static final Set<String> DATA_PORTS = Set.of(
        "items", "item_count", "item_capacity", "item_fill", "item_types",
        "fluids", "fluid_levels", "fluid_fill_levels", "fluid_amount", "fluid_capacity", "fluid_fill", "fluid_types",
        "energy", "energy_capacity", "energy_fill");

    private ContainerData() {}

    /** Returns the block entities represented by {@code target}. */
    public static List<BlockEntity> containers(BlockEntity target) {
        // A ContainerDataSource supplies its own member list; any other target stands for itself,
        // and null gives an empty list.
        return target instanceof ContainerDataSource source
            ? source.dataContainers()
            : target == null ? List.of() : List.of(target);
    }

    /** Returns whether {@code port} is owned by shared container snapshots. */
    public static boolean isDataPort(String port) { return port != null && DATA_PORTS.contains(port); }

    /** Classifies the readable storage ports of a target. */
    public static Map<String, String> readableData(BlockEntity target) {
        // Data sources always offer all three categories, even before any storage is found.
        if (target instanceof ContainerDataSource) return ports(true, true, true);
        boolean items = false, fluids = false, energy = false;
        for (Storage storage : storages(containers(target), null)) {
            items |= !storage.pool().items().isEmpty();
            fluids |= !storage.pool().fluids().isEmpty();
            // A LongEnergyStorage root counts as having energy even when its capability pool lists
            // no energy handler.
            energy |= storage.owner() instanceof LongEnergyStorage
                || !storage.pool().energy().isEmpty();
        }
        return ports(items, fluids, energy);
    }

    /** Returns a revision token changed by the readable port categories of a target. */
    public static long schemaRevision(BlockEntity target) {
        Map<String, String> ports = readableData(target);
        // The token depends only on the port map, so it moves only when the set of offered
        // categories changes; a target with no storage yields 0.
        return ports.isEmpty() ? 0 : 31L + ports.hashCode();
    }

    /** Captures a point-in-time server-side storage snapshot from one target. */
    public static Snapshot capture(BlockEntity target, Direction side) {
        if (target instanceof ContainerDataSource source) return capture(source);
        return capture(containers(target), side);
    }

    /** Captures only storage categories which can be consumed by {@code requested}. */
    public static Snapshot capture(BlockEntity target, Direction side, Collection<String> requested) {
        if (target instanceof ContainerDataSource source) {
            // The source's own side is used and the side argument is ignored; presence flags are
            // forced true so the port set stays stable.
            Snapshot data = capture(source.dataContainers(), source.dataSide(), requested);
            return new Snapshot(data.items, data.itemCount, data.itemCapacity, data.fluids, data.fluidAmount,
                data.fluidCapacity, data.energy, data.energyCapacity, true, true, true);
        }
        return capture(containers(target), side, requested);
    }

    /** Captures a snapshot from a data source, reporting every storage category as present. */
    public static Snapshot capture(ContainerDataSource source) {
        Snapshot data = capture(source.dataContainers(), source.dataSide());
        return new Snapshot(data.items, data.itemCount, data.itemCapacity, data.fluids, data.fluidAmount,
            data.fluidCapacity, data.energy, data.energyCapacity, true, true, true);
    }

    /** Captures a snapshot spanning every block entity in {@code targets}. */
    public static Snapshot capture(Collection<? extends BlockEntity> targets, Direction side) {
        return capture(targets, side, DATA_PORTS);
    }

    /** Captures the union of stored resources from {@code targets}. */
    public static Snapshot capture(Collection<? extends BlockEntity> targets, Direction side, Collection<String> requested) {
        // A category is read only when some requested port belongs to it; for example a request
        // for just fluid_fill reads fluids and skips items and energy.
        boolean readItems = requested.stream().anyMatch(port -> port.equals("items") || port.startsWith("item_"));
        // Per-name item merging is needed only for these two ports, so item_count alone skips
        // building the name map.
        boolean itemNames = requested.contains("items") || requested.contains("item_types");
        boolean readFluids = requested.stream().anyMatch(port -> port.equals("fluids") || port.startsWith("fluid_"));
        boolean readEnergy = requested.stream().anyMatch(port -> port.equals("energy") || port.startsWith("energy_"));
        var items = new LinkedHashMap<String, Long>();
        var fluids = new LinkedHashMap<String, Long>();
        // Identity sets stop a handler reached from several roots from being counted twice,
        // comparing by reference rather than equals.
        var seenItems = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        var seenFluids = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        var seenEnergy = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        long itemCount = 0, itemCapacity = 0, fluidAmount = 0, fluidCapacity = 0, energy = 0, energyCapacity = 0;
        boolean hasItems = false, hasFluids = false, hasEnergy = false;
        for (var storage : storages(targets, side)) {
            var pool = storage.pool();
            // Presence flags are taken from every storage, even on the client, where no totals are
            // read.
            hasItems |= !pool.items().isEmpty();
            hasFluids |= !pool.fluids().isEmpty();
            hasEnergy |= storage.owner() instanceof LongEnergyStorage
                || !pool.energy().isEmpty();
            if (storage.owner().getLevel().isClientSide()) continue;
            if (readItems) for (IItemHandler handler : pool.items()) {
                if (!seenItems.add(handler)) continue;
                int slots = handler.getSlots();
                for (int index = 0; index < slots; index++) {
                    // Capacity adds each slot's limit, empty slots included, so item_fill is
                    // stored count over total slot limits.
                    itemCapacity = sum(itemCapacity, handler.getSlotLimit(index));
                    var stack = handler.getStackInSlot(index);
                    if (stack.isEmpty()) continue;
                    long count = Math.max(0, stack.getCount());
                    itemCount = sum(itemCount, count);
                    // Items are merged by display name, so different items with the same shown
                    // name share one entry.
                    if (itemNames) items.merge(stack.getHoverName().getString(), count, ContainerData::sum);
                }
            }
            if (readFluids) for (IFluidHandler handler : pool.fluids()) {
                if (!seenFluids.add(handler)) continue;
                boolean shared = handler instanceof SharedFluidCapacity;
                // A shared-capacity handler adds its capacity once instead of summing its tanks,
                // which would overstate the room.
                if (shared) fluidCapacity = sum(fluidCapacity, ((SharedFluidCapacity) handler).sharedCapacity());
                int tanks = handler.getTanks();
                for (int index = 0; index < tanks; index++) {
                    if (!shared) fluidCapacity = sum(fluidCapacity, handler.getTankCapacity(index));
                    var stack = handler.getFluidInTank(index);
                    if (stack.isEmpty()) continue;
                    long amount = Math.max(0, stack.getAmount());
                    fluidAmount = sum(fluidAmount, amount);
                    // Fluid names are registry ids, merged across tanks and handlers, and are
                    // built whenever fluids are read.
                    fluids.merge(BuiltInRegistries.FLUID.getKey(stack.getFluid()).toString(), amount,
                        ContainerData::sum);
                }
            }
            // A LongEnergyStorage root is read directly and its pool's energy handlers are
            // skipped, so the same energy is not added twice.
            if (readEnergy && storage.owner() instanceof LongEnergyStorage exact) {
                if (!seenEnergy.add(exact)) continue;
                energy = sum(energy, exact.getEnergyStored());
                energyCapacity = sum(energyCapacity, exact.getMaxEnergyStored());
            } else if (readEnergy) for (IEnergyStorage handler : pool.energy()) {
                if (!seenEnergy.add(handler)) continue;
                energy = sum(energy, handler.getEnergyStored());
                energyCapacity = sum(energyCapacity, handler.getMaxEnergyStored());
            }
        }
        return new Snapshot(items, itemCount, itemCapacity, fluids, fluidAmount, fluidCapacity, energy,
            energyCapacity, hasItems, hasFluids, hasEnergy);
    }

    /** Returns the local storage resources of a loaded block entity, falling back to its capabilities. */
    public static ResourceRouting.Pool resources(BlockEntity target, Direction side) {
        // Removed or unloaded targets contribute nothing rather than querying capabilities.
        if (target == null || target.isRemoved() || !WorkerContainerAccess.isLoaded(target.getLevel(), target.getBlockPos()))
            return ResourceRouting.Pool.EMPTY;
        LocalResourceStorage local = LocalResourceStorages.find(target);
        // Local storage takes precedence over capabilities, which are queried only when none is
        // registered.
        if (local != null) return local.localResources();
        return new ResourceRouting.Pool(
            capability(target, side, Capabilities.ItemHandler.BLOCK),
            capability(target, side, Capabilities.FluidHandler.BLOCK),
            capability(target, side, Capabilities.EnergyStorage.BLOCK));
    }

    /**
     * Looks up one capability by trying the unsided query, then the preferred side, then each
     * direction in enum order, and returns at most one handler, the first non-null found.
     */
    private static <T> List<T> capability(BlockEntity target, Direction preferred,
            BlockCapability<T, Direction> capability) {
        var level = target.getLevel();
        T handler = level.getCapability(capability, target.getBlockPos(), target.getBlockState(), target, null);
        if (handler == null && preferred != null) {
            handler = level.getCapability(capability, target.getBlockPos(), target.getBlockState(), target, preferred);
        }
        if (handler == null) for (Direction candidate : Direction.values()) {
            handler = level.getCapability(capability, target.getBlockPos(), target.getBlockState(), target, candidate);
            if (handler != null) break;
        }
        return handler == null ? List.of() : List.of(handler);
    }

    /**
     * Turns targets into one Storage per distinct loaded storage root, keyed by level and root
     * position and kept in target order.
     */
    private static List<Storage> storages(Collection<? extends BlockEntity> targets, Direction side) {
        List<Storage> result = new ArrayList<>();
        var seen = new HashSet<Key>();
        for (BlockEntity target : targets) {
            // Skips null, removed or unloaded members before any lookup.
            if (target == null || target.isRemoved() || !WorkerContainerAccess.isLoaded(target.getLevel(), target.getBlockPos())) continue;
            var level = target.getLevel();
            // Resolve the storage root so storage shared by several blocks is counted once.
            var pos = ContainerStorageIdentity.position(level, target.getBlockPos());
            // The root must be loaded too, and a root already reached through another member is
            // dropped here.
            if (!WorkerContainerAccess.isLoaded(level, pos) || !seen.add(new Key(level, pos))) continue;
            var root = level.getBlockEntity(pos);
            // Handlers come from the root, not the member, so every member of a shared storage
            // sees the same pool.
            if (root != null && !root.isRemoved()) result.add(new Storage(root, resources(root, side)));
        }
        return result;
    }

    /**
     * Builds the port-to-type map in a fixed order; each category adds its whole group, and a
     * target with no categories gets an empty map.
     */
    private static Map<String, String> ports(boolean items, boolean fluids, boolean energy) {
        var result = new LinkedHashMap<String, String>();
        if (items) {
            result.put("items", "map");
            for (String port : List.of("item_count", "item_capacity", "item_fill", "item_types")) result.put(port, "number");
        }
        if (fluids) {
            result.put("fluids", "list");
            result.put("fluid_levels", "map");
            result.put("fluid_fill_levels", "map");
            for (String port : List.of("fluid_amount", "fluid_capacity", "fluid_fill", "fluid_types")) result.put(port, "number");
        }
        if (energy) for (String port : List.of("energy", "energy_capacity", "energy_fill")) result.put(port, "number");
        return Collections.unmodifiableMap(result);
    }

    /**
     * Saturating add that ignores negative amounts: with current at Long.MAX_VALUE minus 5 and
     * amount 10 it adds only 5, stopping at Long.MAX_VALUE; every total starts at 0 and grows only
     * through this method.
     */
    private static long sum(long current, long amount) {
        return current + Math.min(Long.MAX_VALUE - current, Math.max(0, amount));
    }

    /**
     * Ratio of stored to capacity, capped at 1 and 0 when capacity is not positive; 1500 over 1000
     * gives 1.0.
     */
    private static double fill(long stored, long capacity) {
        return capacity <= 0 ? 0 : Math.min(1, (double) stored / capacity);
    }

    /** Point-in-time resource totals. */
    public record Snapshot(Map<String, Long> items, long itemCount, long itemCapacity,
                           Map<String, Long> fluids, long fluidAmount, long fluidCapacity,
                           long energy, long energyCapacity, boolean hasItems, boolean hasFluids, boolean hasEnergy) {
        /**
         * The maps are copied in insertion order and wrapped, so later changes to the caller's
         * maps do not reach the snapshot.
         */
        public Snapshot {
            items = Collections.unmodifiableMap(new LinkedHashMap<>(items));
            fluids = Collections.unmodifiableMap(new LinkedHashMap<>(fluids));
        }

        /** Classifies readable storage ports as an immutable map. */
        public Map<String, String> readableData() {
            return ContainerData.ports(hasItems, hasFluids, hasEnergy);
        }

        /** Reads one storage port from this captured state. */
        public GraphValue read(String port) {
            // Unknown names yield null, and every name in DATA_PORTS has a case here.
            return switch (port) {
                case "items" -> GraphValue.map(items);
                case "item_count" -> GraphValue.number(itemCount);
                case "item_capacity" -> GraphValue.number(itemCapacity);
                case "item_fill" -> GraphValue.number(fill(itemCount, itemCapacity));
                case "item_types" -> GraphValue.number(items.size());
                // Each fluid becomes text such as "minecraft:water x1000", in insertion order.
                case "fluids" -> GraphValue.list(fluids.entrySet().stream()
                    .map(entry -> entry.getKey() + " x" + entry.getValue()).toList());
                case "fluid_levels" -> GraphValue.map(fluids);
                case "fluid_fill_levels" -> {
                    var levels = new LinkedHashMap<String, Double>();
                    // Each fluid's fill is its amount over the combined fluid capacity, not over
                    // the capacity of its own tank.
                    fluids.forEach((id, amount) -> levels.put(id, fill(amount, fluidCapacity)));
                    yield GraphValue.map(levels);
                }
                case "fluid_amount" -> GraphValue.number(fluidAmount);
                case "fluid_capacity" -> GraphValue.number(fluidCapacity);
                case "fluid_fill" -> GraphValue.number(fill(fluidAmount, fluidCapacity));
                case "fluid_types" -> GraphValue.number(fluids.size());
                case "energy" -> GraphValue.number(energy);
                case "energy_capacity" -> GraphValue.number(energyCapacity);
                case "energy_fill" -> GraphValue.number(fill(energy, energyCapacity));
                default -> null;
            };
        }

        /** Returns all readable storage values as an immutable map. */
        public Map<String, Object> values() {
            var values = new LinkedHashMap<String, Object>();
            // Only ports offered by the presence flags are included, and each one has a case in
            // read, so read never returns null here.
            readableData().keySet().forEach(port -> values.put(port, read(port).value()));
            return Collections.unmodifiableMap(values);
        }
    }
    /**
     * Deduplication key for storage roots, compared by level and position.
     */
    private record Key(Level level, BlockPos pos) {}
    /**
     * A storage root paired with the resources resolved for it.
     */
    private record Storage(BlockEntity owner, ResourceRouting.Pool pool) {}
}
