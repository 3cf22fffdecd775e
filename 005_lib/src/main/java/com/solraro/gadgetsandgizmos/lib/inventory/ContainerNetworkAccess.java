/*
 * Presents the storage containers connected to one entry block entity as a single item, fluid and
 * energy handler. Every public call first runs refresh, which rebuilds a routing snapshot from
 * ContainerStorageNetworks only when the game tick, network revision, level or entry position has
 * changed, so calls within one tick reuse the same port lists. Item slots from all handlers are
 * joined into one index space, each handler owning a half-open range, while fluid tanks are listed
 * again on each call with extractable contents first. Each container carries an Availability that
 * is checked before use, so an unloaded or removed container reads as empty.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import com.solraro.gadgetsandgizmos.lib.power.CombinedEnergyStorage;
import com.solraro.gadgetsandgizmos.lib.power.LongEnergyStorage;
import com.solraro.gadgetsandgizmos.lib.worker.WorkerContainerAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/** Dynamic view over the storage containers currently connected to one entry block entity. */
public final class ContainerNetworkAccess
        implements IItemHandler, IFluidHandler, IEnergyStorage {
    private final BlockEntity entry;
    private final ContainerStorageNetworks.Purpose purpose;
    private final Availability entryAvailability;
    /**
     * Together with routedLevel starting null, these sentinels make the first refresh miss the
     * cached path, because routedLevel == level fails for any non-null level.
     */
    private long tick = Long.MIN_VALUE;
    private long revision = Long.MIN_VALUE;
    private Level routedLevel;
    private BlockPos routedPos;
    private List<Endpoint> endpoints = List.of();
    private List<ItemPort> items = List.of();
    private List<FluidPort> fluids = List.of();
    private List<EnergyPort> energy = List.of();
    private List<LongEnergyStorage> energyMembers = List.of();
    /**
     * Built once around a supplier, so each energy call goes through activeEnergy, refreshes the
     * snapshot and sees the current members, or an empty list when refresh fails.
     */
    private final LongEnergyStorage energyStorage = CombinedEnergyStorage.indexed(this::activeEnergy);
    /**
     * Merged pool of every endpoint; refresh clears it, and activePool fills it only while all
     * endpoints are available.
     */
    private ResourceRouting.Pool combined;
    private int slots;
    /**
     * Port found by the last binary search, so repeated access to slots of the same handler skips
     * the search; refresh clears it with each new snapshot.
     */
    private ItemPort lastItem;

    public ContainerNetworkAccess(BlockEntity entry) { this(entry, ContainerStorageNetworks.Purpose.STORAGE); }
    public ContainerNetworkAccess(BlockEntity entry, ContainerStorageNetworks.Purpose purpose) {
        this.entry = entry;
        this.purpose = Objects.requireNonNull(purpose);
        this.entryAvailability = new Availability(entry);
    }
    public LongEnergyStorage energyStorage() { return energyStorage; }

    /**
     * These overloads build a one-off combined pool from the currently connected containers, with
     * no caching and no availability checks; include decides which containers contribute.
     */
    public static ResourceRouting.Pool pool(BlockEntity entry) { return pool(entry, c -> true); }
    public static ResourceRouting.Pool pool(BlockEntity entry, Predicate<? super BlockEntity> include) {
        return pool(entry, include, ContainerStorageNetworks.Purpose.STORAGE);
    }
    public static ResourceRouting.Pool pool(BlockEntity entry, ContainerStorageNetworks.Purpose purpose) {
        return pool(entry, c -> true, purpose);
    }
    public static ResourceRouting.Pool pool(
            BlockEntity entry, Predicate<? super BlockEntity> include, ContainerStorageNetworks.Purpose purpose) {
        List<ResourceRouting.Pool> pools = new ArrayList<>();
        for (BlockEntity container : ContainerStorageNetworks.connected(entry, purpose)) {
            if (include.test(container)) pools.add(ResourceRouting.access(container, null));
        }
        return ResourceRouting.combine(pools);
    }

    /**
     * Returns false when the entry has no level, is not available, or has no routing; callers then
     * report zero slots, no tanks and no energy. A cache hit needs the same tick, revision, level
     * and position, an entry that is not removed and a server-side level.
     */
    private boolean refresh() {
        if (entry == null || entry.getLevel() == null) return false;
        Level level = entry.getLevel();
        long time = level.getGameTime(), version = ContainerStorageNetworks.revision();
        if (tick == time && revision == version && routedLevel == level
                && entry.getBlockPos().equals(routedPos) && !entry.isRemoved() && !level.isClientSide) return true;
        if (!entryAvailability.available(level, time, version)) return false;
        Routing route = ContainerStorageNetworks.routing(entry, purpose);
        if (route == null) return false;
        endpoints = route.endpoints();
        items = route.items();
        fluids = route.fluids();
        energy = route.energy();
        energyMembers = route.energyMembers();
        combined = null;
        lastItem = null;
        slots = route.slots();
        tick = time;
        revision = version;
        routedLevel = entry.getLevel();
        routedPos = entry.getBlockPos().immutable();
        return true;
    }

    /**
     * Walks the containers in order and gives each one Availability shared by its endpoint and all
     * its ports. Handlers are deduplicated by identity across containers, so a handler reachable
     * from two containers is counted once and belongs to the first. Example: handlers of 27 and 54
     * slots get ports [0,27) and [27,81), and slots is 81.
     */
    static Routing routing(List<BlockEntity> containers) {
        List<Endpoint> semantics = new ArrayList<>();
        List<ItemPort> routedItems = new ArrayList<>();
        List<FluidPort> routedFluids = new ArrayList<>();
        List<EnergyPort> routedEnergy = new ArrayList<>();
        Set<Object> seenItems = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Object> seenFluids = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Object> seenEnergy = Collections.newSetFromMap(new IdentityHashMap<>());
        int itemEnd = 0, fluidEnd = 0;
        for (BlockEntity container : containers) {
            ResourceRouting.Pool pool = ResourceRouting.access(container, null);
            Availability availability = new Availability(container);
            semantics.add(new Endpoint(availability, pool));
            for (IItemHandler handler : pool.items()) {
                if (!seenItems.add(handler)) continue;
                int start = itemEnd;
                // The running total saturates at Integer.MAX_VALUE; any handler after that point
                // gets an empty range with start equal to end, which item lookups never match.
                itemEnd = (int) Math.min(Integer.MAX_VALUE, (long) itemEnd + handler.getSlots());
                routedItems.add(new ItemPort(availability, handler, start, itemEnd));
            }
            for (IFluidHandler handler : pool.fluids()) {
                if (!seenFluids.add(handler)) continue;
                int start = fluidEnd;
                fluidEnd = (int) Math.min(Integer.MAX_VALUE, (long) fluidEnd + handler.getTanks());
                routedFluids.add(new FluidPort(availability, handler, start, fluidEnd));
            }
            for (IEnergyStorage handler : pool.energy()) {
                if (!seenEnergy.add(handler)) continue;
                // A container that is itself a LongEnergyStorage and exposes exactly one energy
                // handler is used directly, keeping long amounts; otherwise the handler is
                // adapted. Either way the member is wrapped so it checks availability on every
                // call.
                LongEnergyStorage exact = container instanceof LongEnergyStorage source && pool.energy().size() == 1
                        ? source
                        : CombinedEnergyStorage.adapt(handler);
                routedEnergy.add(new EnergyPort(availability, new AvailableEnergyStorage(availability, exact)));
            }
        }
        return new Routing(List.copyOf(semantics), List.copyOf(routedItems), List.copyOf(routedFluids),
                List.copyOf(routedEnergy), routedEnergy.stream().map(EnergyPort::storage).toList(),
                itemEnd, fluidEnd);
    }

    private List<LongEnergyStorage> activeEnergy() {
        return refresh() ? energyMembers : List.of();
    }

    /**
     * When every endpoint is available the cached merge is reused; otherwise a fresh merge of only
     * the available endpoints is built on each call and not cached, so the full cache is used
     * again once all endpoints come back.
     */
    private ResourceRouting.Pool activePool() {
        if (!refresh()) return ResourceRouting.Pool.EMPTY;
        boolean anyUnloaded = false;
        for (Endpoint endpoint : endpoints) {
            if (!endpoint.availability().available(routedLevel, tick, revision)) anyUnloaded = true;
        }
        if (!anyUnloaded) {
            if (combined == null) {
                combined = ResourceRouting.combine(endpoints.stream().map(Endpoint::pool).toList());
            }
            return combined;
        }
        return ResourceRouting.combine(endpoints.stream()
                .filter(endpoint -> endpoint.availability().available(routedLevel, tick, revision))
                .map(Endpoint::pool).toList());
    }
    /**
     * A negative slot returns null before any refresh. Ports are in ascending start order, which
     * the binary search needs. Example: slot 30 with ports [0,27) and [27,81) finds the second
     * port, and callers pass local slot 3. An unavailable owner gives null, so reads are empty and
     * inserts return the stack unchanged.
     */
    private ItemPort item(int slot) {
        if (slot < 0 || !refresh() || slot >= slots) return null;
        ItemPort hint = lastItem;
        if (hint != null && slot >= hint.start() && slot < hint.end()) {
            return hint.availability().available(routedLevel, tick, revision) ? hint : null;
        }
        int low = 0, high = items.size() - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            ItemPort port = items.get(middle);
            if (slot < port.start()) high = middle - 1;
            else if (slot >= port.end()) low = middle + 1;
            else {
                lastItem = port;
                return port.availability().available(routedLevel, tick, revision) ? port : null;
            }
        }
        return null;
    }

    /**
     * Tank indices are not stable: each call lists again the tanks of available ports, putting
     * empty tanks and those whose fluid the policy lets out first and denied ones after, so index
     * n can name a different tank once contents change.
     */
    private List<FluidSlot> fluidSlots() {
        if (!refresh()) return List.of();
        List<FluidSlot> allowed = new ArrayList<>(), denied = new ArrayList<>();
        for (FluidPort port : fluids) {
            if (!port.availability().available(routedLevel, tick, revision)) continue;
            IFluidHandler handler = port.handler();
            for (int tank = 0; tank < handler.getTanks(); tank++) {
                FluidStack stored = handler.getFluidInTank(tank);
                (stored.isEmpty() || allowsExtraction(stored) ? allowed : denied)
                        .add(new FluidSlot(handler, tank));
            }
        }
        allowed.addAll(denied);
        return allowed;
    }

    /**
     * Runs the full fluidSlots listing on every lookup, so each indexed fluid call costs a walk
     * over every tank.
     */
    private FluidSlot fluid(int tank) {
        if (tank < 0) return null;
        List<FluidSlot> tanks = fluidSlots();
        return tank < tanks.size() ? tanks.get(tank) : null;
    }

    @Override public int getSlots() { return refresh() ? slots : 0; }
    @Override public ItemStack getStackInSlot(int slot) {
        ItemPort owner = item(slot); return owner == null ? ItemStack.EMPTY : owner.handler().getStackInSlot(slot - owner.start());
    }
    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        ItemPort owner = item(slot);
        return owner == null ? stack : owner.handler().insertItem(slot - owner.start(), stack, simulate);
    }
    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemPort owner = item(slot);
        return owner == null ? ItemStack.EMPTY : owner.handler().extractItem(slot - owner.start(), amount, simulate);
    }
    @Override public int getSlotLimit(int slot) { ItemPort owner = item(slot); return owner == null ? 0 : owner.handler().getSlotLimit(slot - owner.start()); }
    @Override public boolean isItemValid(int slot, ItemStack stack) { ItemPort owner = item(slot); return owner != null && owner.handler().isItemValid(slot - owner.start(), stack); }

    /**
     * The policy is looked up from the entry on every call; with no policy every fluid is allowed.
     */
    private boolean allowsExtraction(FluidStack stored) {
        FluidExtractionPolicy policy = FluidExtractionPolicy.find(entry);
        return policy == null || policy.allowsFluidExtraction(stored);
    }
    @Override public int getTanks() { return fluidSlots().size(); }
    @Override public FluidStack getFluidInTank(int tank) { FluidSlot slot = fluid(tank); return slot == null ? FluidStack.EMPTY : slot.handler().getFluidInTank(slot.tank()); }
    @Override public int getTankCapacity(int tank) { FluidSlot slot = fluid(tank); return slot == null ? 0 : slot.handler().getTankCapacity(slot.tank()); }
    @Override public boolean isFluidValid(int tank, FluidStack stack) { FluidSlot slot = fluid(tank); return slot != null && slot.handler().isFluidValid(slot.tank(), stack); }
    @Override public int fill(FluidStack stack, FluidAction action) { return ResourceRouting.insertFluid(activePool(), stack, action.simulate()); }
    /**
     * An empty request returns EMPTY without refreshing; matching is by fluid and components, and
     * the extraction policy is not consulted.
     */
    @Override public FluidStack drain(FluidStack stack, FluidAction action) {
        if (stack.isEmpty()) return FluidStack.EMPTY;
        return ResourceRouting.extractFluid(activePool(),
                available -> FluidStack.isSameFluidSameComponents(stack, available), stack.getAmount(), action.simulate());
    }
    /**
     * First drains only fluids the policy allows; if that gives nothing and a policy exists, it
     * drains again accepting any fluid, so the policy sets an order of preference rather than a
     * ban. With no policy the first pass already accepts everything and the retry is skipped.
     */
    @Override public FluidStack drain(int amount, FluidAction action) {
        ResourceRouting.Pool pool = activePool();
        FluidStack normal = ResourceRouting.extractFluid(pool, this::allowsExtraction, amount, action.simulate());
        return normal.isEmpty() && FluidExtractionPolicy.find(entry) != null
                ? ResourceRouting.extractFluid(pool, stack -> true, amount, action.simulate())
                : normal;
    }
    @Override public int receiveEnergy(int amount, boolean simulate) {
        return (int) energyStorage.receiveEnergy(amount, simulate);
    }
    @Override public int extractEnergy(int amount, boolean simulate) {
        return (int) energyStorage.extractEnergy(amount, simulate);
    }
    @Override public int getEnergyStored() {
        // Combined totals are long and may exceed int, so they are clamped rather than cast, which
        // could wrap negative.
        return (int) Math.min(Integer.MAX_VALUE, energyStorage.getEnergyStored());
    }
    @Override public int getMaxEnergyStored() {
        return (int) Math.min(Integer.MAX_VALUE, energyStorage.getMaxEnergyStored());
    }
    @Override public boolean canExtract() { return energyStorage.canExtract(); }
    @Override public boolean canReceive() { return energyStorage.canReceive(); }

    /** Revalidates one snapshotted endpoint against the owner's current live state. */
    private static final class Availability {
        private final BlockEntity owner;
        private Level level;
        private BlockPos pos;
        private long tick = Long.MIN_VALUE, revision = Long.MIN_VALUE;

        private Availability(BlockEntity owner) { this.owner = owner; }

        /**
         * Inside the snapshot level the snapshot tick is used, otherwise the owner's own game
         * time. A null level, client side or removed owner clears the cache and fails. Only
         * positive loaded checks are cached, so a failed WorkerContainerAccess.isLoaded is
         * repeated on every call until it succeeds.
         */
        private boolean available(Level snapshotLevel, long snapshotTick, long snapshotRevision) {
            Level current = owner == null ? null : owner.getLevel();
            if (current == null || current.isClientSide || owner.isRemoved()) {
                level = null;
                return false;
            }
            BlockPos position = owner.getBlockPos();
            long time = current == snapshotLevel ? snapshotTick : current.getGameTime();
            long version = snapshotRevision;
            if (level == current && tick == time && revision == version && position.equals(pos)) return true;
            level = null;
            if (!WorkerContainerAccess.isLoaded(current, position)) return false;
            level = current;
            pos = position.immutable();
            tick = time;
            revision = version;
            return true;
        }
    }

    /** Gates an energy member on its owner's live availability. */
    private record AvailableEnergyStorage(
            Availability availability, LongEnergyStorage storage) implements LongEnergyStorage {
        /**
         * Uses live game time and the current network revision rather than the outer snapshot key,
         * because energy calls reach members through the combined storage without passing that
         * key.
         */
        private boolean available() {
            Level level = availability.owner.getLevel();
            return level != null
                    && availability.available(level, level.getGameTime(),
                    ContainerStorageNetworks.revision());
        }
        @Override public long receiveEnergy(long maxReceive, boolean simulate) {
            return available() ? storage.receiveEnergy(maxReceive, simulate) : 0L;
        }
        @Override public long extractEnergy(long maxExtract, boolean simulate) {
            return available() ? storage.extractEnergy(maxExtract, simulate) : 0L;
        }
        @Override public long getEnergyStored() { return available() ? storage.getEnergyStored() : 0L; }
        @Override public long getMaxEnergyStored() { return available() ? storage.getMaxEnergyStored() : 0L; }
        @Override public boolean canExtract() { return available() && storage.canExtract(); }
        @Override public boolean canReceive() { return available() && storage.canReceive(); }
    }

    /**
     * Pairs a container's availability with the pool used for fill and drain routing.
     */
    private record Endpoint(Availability availability, ResourceRouting.Pool pool) {}

    /** Immutable routing snapshot whose counters match the exposed port ranges. */
    record Routing(List<Endpoint> endpoints, List<ItemPort> items,
            List<FluidPort> fluids, List<EnergyPort> energy,
            List<LongEnergyStorage> energyMembers,
            int slots, int tanks) {}

    /**
     * Owns the half-open range [start, end) of the combined slot index; a combined slot minus
     * start gives the handler's local slot.
     */
    private record ItemPort(Availability availability, IItemHandler handler, int start, int end) {}
    private record FluidPort(Availability availability, IFluidHandler handler, int start, int end) {}
    private record FluidSlot(IFluidHandler handler, int tank) {}
    private record EnergyPort(Availability availability, LongEnergyStorage storage) {}
}
