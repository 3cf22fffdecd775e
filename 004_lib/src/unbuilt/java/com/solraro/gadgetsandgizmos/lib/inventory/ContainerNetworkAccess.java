/*
 * Presents every item, fluid and energy handler reachable from one block entity's storage network
 * as a single IItemHandler, IFluidHandler and IEnergyStorage. Every accessor first calls refresh,
 * which takes a Routing snapshot from ContainerStorageNetworks at most once per game tick and
 * network revision. Item slots and fluid tanks are numbered as consecutive index ranges, one range
 * per handler; indexed calls binary-search these ranges and remember the last hit. Each member
 * carries an Availability that is rechecked on every call, so an unloaded or removed member drops
 * out without a rebuild. Fill, drain and energy calls go through pooled routing across the
 * available members instead of through indices.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import com.solraro.gadgetsandgizmos.lib.power.CombinedEnergyStorage;
import com.solraro.gadgetsandgizmos.lib.power.LongEnergyStorage;
import com.solraro.gadgetsandgizmos.lib.worker.WorkerContainerAccess;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Aggregate over a cached snapshot of a connected container component.
 */
public final class ContainerNetworkAccess implements IItemHandler, IFluidHandler, IEnergyStorage {
    /**
     * The block entity whose connected component this aggregate serves; when it is null or has no
     * level, refresh fails and every accessor reports empty or zero.
     */
    private final BlockEntity entry;
    /**
     * Load check for entry itself, consulted whenever the fast path of refresh misses and before
     * any routing is fetched.
     */
    private final Availability entryAvailability;
    /**
     * Tick and revision of the last successful refresh; both start at Long.MIN_VALUE so that the
     * first refresh does not take the fast path.
     */
    private long tick = Long.MIN_VALUE;
    private long revision = Long.MIN_VALUE;
    /**
     * Level and position the snapshot was taken at; if entry moves or changes level, this forces a
     * rebuild even within the same tick.
     */
    private net.minecraft.world.level.Level routedLevel;
    private net.minecraft.core.BlockPos routedPos;
    /**
     * Snapshot lists copied from the current Routing; they stay empty until the first successful
     * refresh.
     */
    private List<Endpoint> endpoints = List.of();
    private List<ItemPort> items = List.of();
    private List<FluidPort> fluids = List.of();
    private List<EnergyPort> energy = List.of();
    private List<LongEnergyStorage> energyMembers = List.of();
    /**
     * Built once and handed out by energyStorage(); its supplier activeEnergy is evaluated on each
     * call, so it always sees the members that are available now.
     */
    private final LongEnergyStorage energyStorage = new CombinedEnergyStorage(this::activeEnergy);
    /**
     * Lazily built pool over all endpoints, reused only while every endpoint is available; refresh
     * clears it.
     */
    private ResourceRouting.Pool combined;
    /**
     * Totals over the snapshot: slot indices run from 0 to slots - 1, and tank indices from 0 to
     * tanks - 1.
     */
    private int slots, tanks;
    /**
     * Last port hit by item or fluid, checked before the binary search; refresh resets them
     * because they belong to the old snapshot.
     */
    private ItemPort lastItem;
    private FluidPort lastFluid;

    public ContainerNetworkAccess(BlockEntity entry) {
        this.entry = entry;
        this.entryAvailability = new Availability(entry);
    }

    /** Returns the reusable aggregate energy adapter. */
    public LongEnergyStorage energyStorage() { return energyStorage; }

    /**
     * Same as the filtered overload with every connected member included.
     */
    public static ResourceRouting.Pool pool(BlockEntity entry) {
        return pool(entry, endpoint -> true);
    }

    /**
     * Builds a fresh combined pool over connected members that pass include; unlike the instance
     * methods, nothing here is cached between calls.
     */
    public static ResourceRouting.Pool pool(BlockEntity entry,
            java.util.function.Predicate<? super BlockEntity> include) {
        java.util.List<ResourceRouting.Pool> pools = new ArrayList<>();
        for (BlockEntity actual : ContainerStorageNetworks.connected(entry))
            if (include.test(actual))
                pools.add(ResourceRouting.access(actual, null));
        return ResourceRouting.combine(pools);
    }

    /**
     * Returns true when the snapshot fits the current tick. When it returns false the old fields
     * stay in place, but every caller then treats the network as empty.
     */
    private boolean refresh() {
        if (entry == null || entry.getLevel() == null)
            return false;
        net.minecraft.world.level.Level current = entry.getLevel();
        long actualTick = current.getGameTime();
        long actualRevision = ContainerStorageNetworks.revision();
        // A client-side level never takes this fast path, and the entry Availability check below
        // rejects it, so on the client refresh always returns false.
        if (tick == actualTick && revision == actualRevision && routedLevel == current &&
                entry.getBlockPos().equals(routedPos) && !entry.isRemoved() && !current.isClientSide)
            return true;
        if (!entryAvailability.available(current, actualTick, actualRevision))
            return false;
        // A null routing means entry is not available to the network registry.
        Routing route = ContainerStorageNetworks.routing(entry);
        if (route == null)
            return false;
        endpoints = route.endpoints();
        items = route.items();
        fluids = route.fluids();
        energy = route.energy();
        energyMembers = route.energyMembers();
        // These hold pools and ports from the previous snapshot; keeping them would route calls to
        // stale handlers.
        combined = null;
        lastItem = null;
        lastFluid = null;
        slots = route.slots();
        tanks = route.tanks();
        tick = actualTick;
        revision = actualRevision;
        routedLevel = entry.getLevel();
        // Stored immutable so the equals check in the fast path never compares against a position
        // that can change later.
        routedPos = entry.getBlockPos().immutable();
        return true;
    }

    /**
     * Builds the snapshot for one component. Handlers are deduplicated by identity, so a handler
     * exposed by two members is counted once, and each handler gets the next range of global
     * indices. Example: a 27-slot handler on member A gets [0,27), a 9-slot handler on member B
     * gets [27,36), and slots becomes 36.
     */
    static Routing routing(List<BlockEntity> members) {
        List<Endpoint> endpoints = new ArrayList<>();
        List<ItemPort> inventories = new ArrayList<>();
        List<FluidPort> tanks = new ArrayList<>();
        List<EnergyPort> eligible = new ArrayList<>();
        java.util.Set<Object> items = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        java.util.Set<Object> fluids = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        java.util.Set<Object> energyHandlers = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        int slots = 0, tankCount = 0;
        for (BlockEntity entry : members) {
            ResourceRouting.Pool pool = ResourceRouting.access(entry, null);
            Availability availability = new Availability(entry);
            endpoints.add(new Endpoint(availability, pool));
            for (IItemHandler handler : pool.items())
                if (items.add(handler)) {
                    // Summed as long and clamped, so an overflowing total saturates at
                    // Integer.MAX_VALUE; later handlers then get empty ranges that no lookup can
                    // match.
                    int end = (int) Math.min(Integer.MAX_VALUE, slots + (long) handler.getSlots());
                    inventories.add(new ItemPort(availability, handler, slots, end));
                    slots = end;
                }
            for (IFluidHandler handler : pool.fluids())
                if (fluids.add(handler)) {
                    int end = (int) Math.min(Integer.MAX_VALUE, tankCount + (long) handler.getTanks());
                    tanks.add(new FluidPort(availability, handler, tankCount, end));
                    tankCount = end;
                }
            for (IEnergyStorage handler : pool.energy())
                if (energyHandlers.add(handler)) {
                    // When the member is itself a LongEnergyStorage and exposes exactly one energy
                    // handler, it is used directly; otherwise the handler is wrapped by
                    // CombinedEnergyStorage.adapt.
                    LongEnergyStorage storage = entry instanceof LongEnergyStorage exact &&
                            pool.energy().size() == 1 ? exact : CombinedEnergyStorage.adapt(handler);
                    eligible.add(new EnergyPort(availability, storage));
                }
        }
        // The lists are immutable because one Routing is shared by every member's access object.
        // energyMembers is precomputed so that the common case in activeEnergy needs no
        // allocation.
        return new Routing(List.copyOf(endpoints), List.copyOf(inventories), List.copyOf(tanks),
                List.copyOf(eligible), eligible.stream().map(EnergyPort::storage).toList(), slots, tankCount);
    }

    /**
     * Returns no storages when refresh fails. If any energy port is unavailable, it builds a
     * filtered list for this call only; otherwise it returns the shared precomputed list.
     */
    private List<LongEnergyStorage> activeEnergy() {
        if (!refresh()) return List.of();
        for (EnergyPort port : energy)
            if (!port.availability().available(routedLevel, tick, revision))
                // Per-call fallback is cold; healthy aggregates still use the
                // precomputed immutable live-handler list below.
                return energy.stream().filter(candidate -> candidate.availability()
                                .available(routedLevel, tick, revision)).map(EnergyPort::storage).toList();
        return energyMembers;
    }

    /**
     * Returns EMPTY when refresh fails. The combined pool is cached only while every endpoint is
     * available; a partial pool is rebuilt on every call and never stored.
     */
    private ResourceRouting.Pool activePool() {
        if (!refresh()) return ResourceRouting.Pool.EMPTY;
        boolean complete = true;
        for (Endpoint endpoint : endpoints)
            if (!endpoint.availability().available(routedLevel, tick, revision)) complete = false;
        if (complete) {
            if (combined == null)
                combined = ResourceRouting.combine(endpoints.stream().map(Endpoint::pool).toList());
            return combined;
        }
        return ResourceRouting.combine(endpoints.stream()
                .filter(endpoint -> endpoint.availability().available(routedLevel, tick, revision))
                .map(Endpoint::pool).toList());
    }
    /**
     * Maps a global slot to its port, or null when the slot is negative, past the total, refresh
     * fails or the owning member is unavailable. Example with ports [0,27) and [27,36), slot 30:
     * index 0 gives 30 >= 27, so low = 1; index 1 gives 30 < 36, a hit with local slot 3.
     */
    private ItemPort item(int slot) {
        if (slot < 0 || !refresh() || slot >= slots) return null;
        ItemPort last = lastItem;
        if (last != null && slot >= last.start() && slot < last.end())
            return last.availability().available(routedLevel, tick, revision) ? last : null;
        // Ports are stored in ascending start order with no overlap, which is what makes this
        // binary search valid.
        int low = 0, high = items.size() - 1;
        while (low <= high) {
            int index = (low + high) >>> 1;
            ItemPort port = items.get(index);
            if (slot < port.start()) high = index - 1;
            else if (slot < port.end()) {
                // Cached even when the owner turns out to be unavailable, so repeated calls on
                // that slot skip the search and still return null.
                lastItem = port;
                return port.availability().available(routedLevel, tick, revision) ? port : null;
            }
            else low = index + 1;
        }
        return null;
    }
    /**
     * Same lookup as item, over tank ranges and the lastFluid cache.
     */
    private FluidPort fluid(int tank) {
        if (tank < 0 || !refresh() || tank >= tanks) return null;
        FluidPort last = lastFluid;
        if (last != null && tank >= last.start() && tank < last.end())
            return last.availability().available(routedLevel, tick, revision) ? last : null;
        int low = 0, high = fluids.size() - 1;
        while (low <= high) {
            int index = (low + high) >>> 1;
            FluidPort port = fluids.get(index);
            if (tank < port.start()) high = index - 1;
            else if (tank < port.end()) {
                lastFluid = port;
                return port.availability().available(routedLevel, tick, revision) ? port : null;
            }
            else low = index + 1;
        }
        return null;
    }

    /** {@inheritDoc} */ @Override public int getSlots() { return refresh() ? slots : 0; }

    /** {@inheritDoc} */ @Override public ItemStack getStackInSlot(int slot) {
        // Converts the global slot to the handler's local index by subtracting the port start.
        ItemPort p = item(slot); return p == null ? ItemStack.EMPTY : p.handler().getStackInSlot(slot - p.start()); }

    /** {@inheritDoc} */ @Override public ItemStack insertItem(int slot, ItemStack stack, boolean sim) {
        ItemPort p = item(slot);
        // For an unmapped slot the whole stack comes back as the remainder, meaning nothing was
        // inserted.
        return p == null ? stack : p.handler().insertItem(slot - p.start(), stack, sim); }

    /** {@inheritDoc} */ @Override public ItemStack extractItem(int slot, int amount, boolean sim) {
        ItemPort p = item(slot);
        return p == null ? ItemStack.EMPTY : p.handler().extractItem(slot - p.start(), amount, sim); }

    /** {@inheritDoc} */ @Override public int getSlotLimit(int slot) {
        ItemPort p = item(slot); return p == null ? 0 : p.handler().getSlotLimit(slot - p.start()); }

    /** {@inheritDoc} */ @Override public boolean isItemValid(int slot, ItemStack stack) {
        ItemPort p = item(slot);
        return p != null && p.handler().isItemValid(slot - p.start(), stack); }

    /**
     * Only entry's own FluidExtractionPolicy is consulted; when entry has none, every fluid is
     * allowed.
     */
    private boolean allowsExtraction(net.neoforged.neoforge.fluids.FluidStack resource) {
        return !(entry instanceof FluidExtractionPolicy policy) || policy.allowsFluidExtraction(resource);
    }

    /** {@inheritDoc} */ @Override public int getTanks() { return refresh() ? tanks : 0; }

    /** {@inheritDoc} */ @Override public net.neoforged.neoforge.fluids.FluidStack getFluidInTank(int tank) {
        FluidPort p = fluid(tank);
        if (p == null) return net.neoforged.neoforge.fluids.FluidStack.EMPTY;
        net.neoforged.neoforge.fluids.FluidStack resource = p.handler().getFluidInTank(tank - p.start());
        // A fluid the policy refuses is shown as EMPTY, so indexed reads hide it.
        return allowsExtraction(resource) ? resource : net.neoforged.neoforge.fluids.FluidStack.EMPTY; }

    /** {@inheritDoc} */ @Override public int getTankCapacity(int tank) {
        FluidPort p = fluid(tank); return p == null ? 0 : p.handler().getTankCapacity(tank - p.start()); }

    /** {@inheritDoc} */ @Override public boolean isFluidValid(int tank, net.neoforged.neoforge.fluids.FluidStack stack) {
        FluidPort p = fluid(tank);
        return p != null && p.handler().isFluidValid(tank - p.start(), stack); }

    /** {@inheritDoc} */ @Override public int fill(net.neoforged.neoforge.fluids.FluidStack resource, FluidAction action) {
        // Filling goes through the pool of available endpoints, not through tank indices, and the
        // extraction policy does not apply to it.
        return ResourceRouting.insertFluid(activePool(), resource, action.simulate()); }

    /** {@inheritDoc} */ @Override public net.neoforged.neoforge.fluids.FluidStack drain(net.neoforged.neoforge.fluids.FluidStack resource, FluidAction action) {
        // An empty request returns at once, before any refresh.
        if (resource.isEmpty()) return net.neoforged.neoforge.fluids.FluidStack.EMPTY;
        // A candidate must pass the extraction policy and match both the fluid and the components
        // of the request.
        return ResourceRouting.extractFluid(activePool(), available -> allowsExtraction(available) &&
                net.neoforged.neoforge.fluids.FluidStack.isSameFluidSameComponents(resource, available),
                resource.getAmount(), action.simulate());
    }

    /** {@inheritDoc} */ @Override public net.neoforged.neoforge.fluids.FluidStack drain(int maxDrain, FluidAction action) {
        return ResourceRouting.extractFluid(activePool(), this::allowsExtraction, maxDrain, action.simulate()); }

    /** {@inheritDoc} */ @Override public int receiveEnergy(int maxReceive, boolean simulate) {
        return (int) energyStorage.receiveEnergy(maxReceive, simulate); }

    /** {@inheritDoc} */ @Override public int extractEnergy(int maxExtract, boolean simulate) {
        return (int) energyStorage.extractEnergy(maxExtract, simulate); }

    /** {@inheritDoc} */ @Override public int getEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, energyStorage.getEnergyStored()); }

    /** {@inheritDoc} */ @Override public int getMaxEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, energyStorage.getMaxEnergyStored()); }

    /** {@inheritDoc} */ @Override public boolean canExtract() { return energyStorage.canExtract(); }

    /** {@inheritDoc} */ @Override public boolean canReceive() { return energyStorage.canReceive(); }

    private record Endpoint(Availability availability, ResourceRouting.Pool pool) {}
    /**
     * Package-private so that ContainerStorageNetworks can cache one Routing per component and
     * share it among members.
     */
    record Routing(List<Endpoint> endpoints, List<ItemPort> items, List<FluidPort> fluids,
                   List<EnergyPort> energy, List<LongEnergyStorage> energyMembers, int slots, int tanks) {}
    /**
     * Covers global indices from start inclusive to end exclusive for one deduplicated handler.
     */
    private record ItemPort(Availability availability, IItemHandler handler, int start, int end) {}
    private record FluidPort(Availability availability, IFluidHandler handler, int start, int end) {}
    private record EnergyPort(Availability availability, LongEnergyStorage storage) {}

    /**
     * Caches whether one member is loaded. It remembers the level, position, tick and revision of
     * the last passing isLoaded check and skips the check while all four still match.
     */
    private static final class Availability {
        private final BlockEntity owner;
        private net.minecraft.world.level.Level level;
        private net.minecraft.core.BlockPos pos;
        private long tick = Long.MIN_VALUE;
        private long revision = Long.MIN_VALUE;

        private Availability(BlockEntity owner) {
            this.owner = owner;
        }

        private boolean available(net.minecraft.world.level.Level snapshotLevel,
                long snapshotTick, long snapshotRevision) {
            net.minecraft.world.level.Level actualLevel = owner == null ? null : owner.getLevel();
            // Clearing level makes the next call run the full load check again.
            if (actualLevel == null || actualLevel.isClientSide || owner.isRemoved()) {
                level = null;
                return false;
            }
            net.minecraft.core.BlockPos actualPos = owner.getBlockPos();
            // A member in the snapshot's level uses the snapshot tick; a member in another level
            // uses that level's own game time.
            long actualTick = actualLevel == snapshotLevel ? snapshotTick : actualLevel.getGameTime();
            long actualRevision = snapshotRevision;
            if (level != actualLevel || tick != actualTick ||
                    revision != actualRevision || !actualPos.equals(pos)) {
                // Cleared before the check, so a failing check never leaves an earlier success
                // cached.
                level = null;
                if (!WorkerContainerAccess.isLoaded(actualLevel, actualPos)) return false;
                level = actualLevel;
                pos = actualPos.immutable();
                tick = actualTick;
                revision = actualRevision;
            }
            return true;
        }
    }

}
