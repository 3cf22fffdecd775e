/*
 * Collects the items, fluids and energy held by one or more block entities into a `Snapshot` that
 * probe ports read. Targets first go through `containers`, then through `storages`, which resolves
 * each one to its root storage position and drops repeats. Each root's handlers come from
 * `resources`, and `capture` sums them with saturating arithmetic. Which port groups are
 * advertised depends on what handlers exist, except for a `ContainerDataSource`, which always
 * advertises every group.
 */
package com.solraro.gadgetsandgizmos.lib.probe;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.inventory.CombinedFluidTank;
import com.solraro.gadgetsandgizmos.lib.inventory.ContainerDataSource;
import com.solraro.gadgetsandgizmos.lib.inventory.ContainerStorageIdentity;
import com.solraro.gadgetsandgizmos.lib.inventory.LocalResourceStorage;
import com.solraro.gadgetsandgizmos.lib.inventory.ResourceRouting;
import com.solraro.gadgetsandgizmos.lib.inventory.SharedCapacityFluidTank;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;

public final class ContainerData {
    /**
     * Every name that `ports` can produce. `isDataPort` tests membership without resolving any
     * storage.
     */
    private static final Set<String> DATA_PORTS = Set.of(
            "items", "item_count", "item_capacity", "item_fill", "item_types",
            "fluids", "fluid_levels", "fluid_fill_levels", "fluid_amount", "fluid_capacity", "fluid_fill", "fluid_types",
            "energy", "energy_capacity", "energy_fill");

    private ContainerData() {}

    /**
     * A `ContainerDataSource` supplies its own container list. A null target gives an empty list,
     * and any other target stands alone.
     */
    public static List<BlockEntity> containers(BlockEntity target) {
        return target instanceof ContainerDataSource source ? source.dataContainers()
                : target == null ? List.of() : List.of(target);
    }

    public static boolean isDataPort(String port) {
        return port != null && DATA_PORTS.contains(port);
    }

    /**
     * A group is advertised when any resolved storage exposes a handler of that kind, even an
     * empty one. An owner that is a `LongEnergyStorage` turns energy on even without an energy
     * capability.
     */
    public static Map<String, String> readableData(BlockEntity target) {
        if (target instanceof ContainerDataSource) return ports(true, true, true);
        boolean items = false;
        boolean fluids = false;
        boolean energy = false;
        for (Storage storage : storages(containers(target), null)) {
            items |= !storage.pool().items().isEmpty();
            fluids |= !storage.pool().fluids().isEmpty();
            energy |= storage.owner() instanceof LongEnergyStorage || !storage.pool().energy().isEmpty();
        }
        return ports(items, fluids, energy);
    }

    /**
     * The value depends only on which ports are advertised. Map.hashCode is a sum of entry hashes,
     * so insertion order does not change it. A target with no ports gets 0.
     */
    public static long schemaRevision(BlockEntity target) {
        Map<String, String> ports = readableData(target);
        return ports.isEmpty() ? 0L : 31L + ports.hashCode();
    }

    public static Snapshot capture(BlockEntity target, Direction side) {
        if (target instanceof ContainerDataSource source) return capture(source);
        return capture(containers(target), side);
    }

    /**
     * The three flags are forced to true, so the snapshot advertises the same ports as
     * `readableData` does for a source.
     */
    public static Snapshot capture(ContainerDataSource source) {
        Snapshot data = capture(source.dataContainers(), source.dataSide());
        return new Snapshot(data.items(), data.itemCount(), data.itemCapacity(),
                data.fluids(), data.fluidAmount(), data.fluidCapacity(), data.energy(), data.energyCapacity(),
                true, true, true);
    }

    public static Snapshot capture(Collection<? extends BlockEntity> targets, Direction side) {
        Map<String, Long> items = new LinkedHashMap<>();
        Map<String, Long> fluids = new LinkedHashMap<>();
        // Identity sets, so one handler object reached through several storages is counted once,
        // even if another handler compares equal to it.
        Set<Object> seenItems = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Object> seenFluids = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Object> seenEnergy = Collections.newSetFromMap(new IdentityHashMap<>());
        long itemCount = 0L;
        long itemCapacity = 0L;
        long fluidAmount = 0L;
        long fluidCapacity = 0L;
        long energy = 0L;
        long energyCapacity = 0L;
        boolean hasItems = false;
        boolean hasFluids = false;
        boolean hasEnergy = false;

        for (Storage storage : storages(targets, side)) {
            ResourceRouting.Pool pool = storage.pool();
            hasItems |= !pool.items().isEmpty();
            hasFluids |= !pool.fluids().isEmpty();
            hasEnergy |= storage.owner() instanceof LongEnergyStorage || !pool.energy().isEmpty();
            // On the client the presence flags are still set but nothing is summed, so totals stay
            // 0 while the port list stays complete.
            if (storage.owner().getLevel().isClientSide) continue;
            for (IItemHandler handler : pool.items()) {
                if (!seenItems.add(handler)) continue;
                for (int index = 0, count = handler.getSlots(); index < count; index++) {
                    // Capacity is the sum of every slot's limit, empty slots included.
                    long capacity = handler.getSlotLimit(index);
                    itemCapacity = sum(itemCapacity, capacity);
                    ItemStack stack = handler.getStackInSlot(index);
                    if (stack.isEmpty()) continue;
                    long amount = Math.max(0, stack.getCount());
                    itemCount = sum(itemCount, amount);
                    // Items are grouped by display name, so different items that show the same
                    // name share one entry.
                    String label = stack.getHoverName().getString();
                    items.merge(label, amount, ContainerData::sum);
                }
            }
            for (IFluidHandler handler : pool.fluids()) {
                if (!seenFluids.add(handler)) continue;
                // Tanks in these handlers share one capacity. It is added once for the whole
                // handler instead of once per tank, which would count it several times.
                boolean shared = handler instanceof SharedCapacityFluidTank || handler instanceof CombinedFluidTank;
                if (shared) fluidCapacity = sum(fluidCapacity, ((FluidTank) handler).getCapacity());
                for (int index = 0, tanks = handler.getTanks(); index < tanks; index++) {
                    if (!shared) fluidCapacity = sum(fluidCapacity, handler.getTankCapacity(index));
                    FluidStack stack = handler.getFluidInTank(index);
                    if (stack.isEmpty()) continue;
                    long amount = Math.max(0, stack.getAmount());
                    fluidAmount = sum(fluidAmount, amount);
                    // Fluids are keyed by their registry id, for example "minecraft:water".
                    String fluid = BuiltInRegistries.FLUID.getKey(stack.getFluid()).toString();
                    fluids.merge(fluid, amount, ContainerData::sum);
                }
            }
            // A `LongEnergyStorage` owner is read directly, and the capability handlers are
            // skipped for that storage. A handler already seen through another storage adds
            // nothing.
            if (storage.owner() instanceof LongEnergyStorage exact) {
                if (!seenEnergy.add(exact)) continue;
                energy = sum(energy, exact.getEnergyStored());
                energyCapacity = sum(energyCapacity, exact.getMaxEnergyStored());
            } else for (IEnergyStorage handler : pool.energy()) {
                if (!seenEnergy.add(handler)) continue;
                energy = sum(energy, handler.getEnergyStored());
                energyCapacity = sum(energyCapacity, handler.getMaxEnergyStored());
            }
        }
        return new Snapshot(items, itemCount, itemCapacity, fluids, fluidAmount, fluidCapacity,
                energy, energyCapacity, hasItems, hasFluids, hasEnergy);
    }

    /**
     * Returns the empty pool for a null, removed or unloaded target. A `LocalResourceStorage`
     * supplies its own pool. Anything else gets at most one handler of each kind from the
     * capability lookups.
     */
    public static ResourceRouting.Pool resources(BlockEntity target, Direction side) {
        if (target == null || target.isRemoved()
                || !WorkerContainerAccess.isLoaded(target.getLevel(), target.getBlockPos())) {
            return ResourceRouting.Pool.EMPTY;
        }
        if (target instanceof LocalResourceStorage storage) return storage.localResources();
        return new ResourceRouting.Pool(
                capability(target, side, Capabilities.ItemHandler.BLOCK),
                capability(target, side, Capabilities.FluidHandler.BLOCK),
                capability(target, side, Capabilities.EnergyStorage.BLOCK));
    }

    /**
     * Tries the unsided query first, then the preferred side, then each side in Direction.values()
     * order. The first non-null handler wins, so the returned list holds zero or one element.
     */
    private static <T> List<T> capability(BlockEntity target, Direction preferred,
                                          BlockCapability<T, Direction> capability) {
        Level level = target.getLevel();
        T handler = level.getCapability(capability, target.getBlockPos(), target.getBlockState(), target, null);
        if (handler == null && preferred != null) {
            handler = level.getCapability(capability, target.getBlockPos(), target.getBlockState(), target, preferred);
        }
        if (handler == null) for (Direction side : Direction.values()) {
            handler = level.getCapability(capability, target.getBlockPos(), target.getBlockState(), target, side);
            if (handler != null) break;
        }
        return handler == null ? List.of() : List.of(handler);
    }

    /**
     * Several block entities that resolve to the same root position and level produce one
     * `Storage`. That keeps multi-part containers from being summed more than once. The root block
     * entity is fetched again at the resolved position and must exist and not be removed.
     */
    private static List<Storage> storages(Collection<? extends BlockEntity> targets, Direction side) {
        List<Storage> result = new ArrayList<>();
        Set<Key> seen = new HashSet<>();
        for (BlockEntity target : targets) {
            if (target == null || target.isRemoved()
                    || !WorkerContainerAccess.isLoaded(target.getLevel(), target.getBlockPos())) continue;
            Level level = target.getLevel();
            BlockPos pos = ContainerStorageIdentity.position(level, target.getBlockPos());
            // The root position can differ from the target's own position, so its chunk is checked
            // for loading separately.
            if (!WorkerContainerAccess.isLoaded(level, pos) || !seen.add(new Key(level, pos))) continue;
            BlockEntity root = level.getBlockEntity(pos);
            if (root != null && !root.isRemoved()) result.add(new Storage(root, resources(root, side)));
        }
        return result;
    }

    /**
     * Groups are always added in the order items, fluids, energy. Within each group the map holds
     * port name → value kind.
     */
    private static Map<String, String> ports(boolean items, boolean fluids, boolean energy) {
        Map<String, String> ports = new LinkedHashMap<>();
        if (items) {
            ports.put("items", "map");
            for (String port : List.of("item_count", "item_capacity", "item_fill", "item_types")) ports.put(port, "number");
        }
        if (fluids) {
            ports.put("fluids", "list");
            ports.put("fluid_levels", "map");
            ports.put("fluid_fill_levels", "map");
            for (String port : List.of("fluid_amount", "fluid_capacity", "fluid_fill", "fluid_types")) ports.put(port, "number");
        }
        if (energy) for (String port : List.of("energy", "energy_capacity", "energy_fill")) ports.put(port, "number");
        return Collections.unmodifiableMap(ports);
    }

    /**
     * Negative additions count as 0, and the total saturates at Long.MAX_VALUE instead of
     * wrapping. For example, MAX − 5 plus 10 adds only 5. The same function also merges per-name
     * totals in the item and fluid maps.
     */
    private static long sum(long amount, long addition) {
        return amount + Math.min(Long.MAX_VALUE - amount, Math.max(0L, addition));
    }

    /**
     * A capacity of zero or less gives 0 instead of dividing. The ratio is capped at 1. For
     * example, 30 of 64 gives 0.46875.
     */
    private static double fill(long amount, long capacity) {
        return capacity <= 0L ? 0.0 : Math.min(1.0, (double) amount / (double) capacity);
    }

    /**
     * Lets one position in different levels count as separate storages.
     */
    private record Key(Level level, BlockPos pos) {}
    private record Storage(BlockEntity owner, ResourceRouting.Pool pool) {}

    public record Snapshot(Map<String, Long> items, long itemCount, long itemCapacity,
                           Map<String, Long> fluids, long fluidAmount, long fluidCapacity,
                           long energy, long energyCapacity,
                           boolean hasItems, boolean hasFluids, boolean hasEnergy) {
        /**
         * Both maps are copied into unmodifiable insertion-ordered maps, so later changes to the
         * caller's maps do not reach the snapshot.
         */
        public Snapshot {
            items = Collections.unmodifiableMap(new LinkedHashMap<>(items));
            fluids = Collections.unmodifiableMap(new LinkedHashMap<>(fluids));
        }

        public Map<String, String> readableData() {
            return ContainerData.ports(this.hasItems, this.hasFluids, this.hasEnergy);
        }

        /**
         * Fill ports are derived on demand rather than stored. Any name not listed returns null.
         */
        public GraphValue read(String port) {
            return switch (port) {
                case "items" -> GraphValue.map(this.items);
                case "item_count" -> GraphValue.number(this.itemCount);
                case "item_capacity" -> GraphValue.number(this.itemCapacity);
                case "item_fill" -> GraphValue.number(ContainerData.fill(this.itemCount, this.itemCapacity));
                case "item_types" -> GraphValue.number(this.items.size());
                case "fluids" -> GraphValue.list(this.fluids.entrySet().stream()
                        .map(entry -> entry.getKey() + " x" + entry.getValue()).toList());
                case "fluid_levels" -> GraphValue.map(this.fluids);
                // Each fluid's amount is divided by the capacity of all fluid handlers, not its
                // own tank's. For example, 500 water against 2000 total capacity gives 0.25.
                case "fluid_fill_levels" -> {
                    Map<String, Double> levels = new LinkedHashMap<>();
                    this.fluids.forEach((fluid, amount) -> levels.put(
                            fluid, ContainerData.fill(amount, this.fluidCapacity)));
                    yield GraphValue.map(levels);
                }
                case "fluid_amount" -> GraphValue.number(this.fluidAmount);
                case "fluid_capacity" -> GraphValue.number(this.fluidCapacity);
                case "fluid_fill" -> GraphValue.number(ContainerData.fill(this.fluidAmount, this.fluidCapacity));
                case "fluid_types" -> GraphValue.number(this.fluids.size());
                case "energy" -> GraphValue.number(this.energy);
                case "energy_capacity" -> GraphValue.number(this.energyCapacity);
                case "energy_fill" -> GraphValue.number(ContainerData.fill(this.energy, this.energyCapacity));
                default -> null;
            };
        }

        /**
         * Every name `ports` can advertise has a case in `read`, so no lookup here returns null.
         * Entries follow the advertised port order.
         */
        public Map<String, Object> values() {
            Map<String, Object> result = new LinkedHashMap<>();
            this.readableData().keySet().forEach(port -> result.put(port, this.read(port).value()));
            return Collections.unmodifiableMap(result);
        }
    }
}
