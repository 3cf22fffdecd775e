/*
 * Exposes the items, fluids and energy of every storage connected to one entry block entity as a
 * single handler. refresh lays each distinct item and fluid handler end to end in one global slot
 * or tank index space. It rebuilds that layout only when the game tick or the network revision
 * changes. Per-slot and per-tank calls find the owning port by binary search and pass on a local
 * index. Fill, drain and energy calls instead route through ResourceRouting over the combined pool
 * of endpoints that are still available. Fluid reads and drains obey the entry's
 * FluidExtractionPolicy when the entry implements it.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import com.solraro.gadgetsandgizmos.lib.worker.WorkerContainerAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Presents every reachable container as one resource endpoint.
 */
public final class ContainerNetworkAccess
        implements IItemHandler, IFluidHandler, IEnergyStorage {
    private final BlockEntity entry;
    /**
     * Both stamps start at Long.MIN_VALUE so that the first refresh sees a mismatch and builds the
     * layout.
     */
    private long tick = Long.MIN_VALUE;
    private long revision = Long.MIN_VALUE;
    private List<Endpoint> endpoints = List.of();
    private List<ItemPort> items = List.of();
    private List<FluidPort> fluids = List.of();
    /**
     * Total slot and tank counts of the current layout, which are also the exclusive upper bounds
     * of the global indices.
     */
    private int slots;
    private int tanks;

    public ContainerNetworkAccess(BlockEntity entry) {
        this.entry = entry;
    }

    public static ResourceRouting.Pool pool(BlockEntity entry) {
        return pool(entry, target -> true);
    }

    /**
     * Combines the pools of the connected storage accepted by {@code include}.
     */
    public static ResourceRouting.Pool pool(BlockEntity entry, Predicate<? super BlockEntity> include) {
        List<ResourceRouting.Pool> pools = new ArrayList<>();
        for (BlockEntity target : ContainerStorageNetworks.connected(entry)) {
            if (include.test(target)) {
                pools.add(ResourceRouting.access(target, null));
            }
        }
        return ResourceRouting.combine(pools);
    }

    private static boolean available(BlockEntity target) {
        return target != null && !target.isRemoved() && target.getLevel() != null
                && !target.getLevel().isClientSide
                && WorkerContainerAccess.isLoaded(target.getLevel(), target.getBlockPos());
    }

    /**
     * Returns false while the entry itself is unavailable, so every indexed call reports nothing.
     * Otherwise it reuses the layout when both the game tick and
     * ContainerStorageNetworks.revision() are unchanged since the last build.
     */
    private boolean refresh() {
        if (!available(entry)) {
            return false;
        }

        long time = entry.getLevel().getGameTime();
        long version = ContainerStorageNetworks.revision();
        if (tick == time && revision == version) {
            return true;
        }

        List<Endpoint> next = new ArrayList<>();
        List<ItemPort> nextItems = new ArrayList<>();
        List<FluidPort> nextFluids = new ArrayList<>();
        // Identity sets drop a handler that several members expose, so its slots or tanks are
        // counted only once.
        Set<Object> seenItems = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Object> seenFluids = Collections.newSetFromMap(new IdentityHashMap<>());
        int nextSlots = 0;
        int nextTanks = 0;

        for (BlockEntity target : ContainerStorageNetworks.connected(entry)) {
            ResourceRouting.Pool pool = ResourceRouting.access(target, null);
            next.add(new Endpoint(target, pool));
            for (IItemHandler handler : pool.items()) {
                if (!seenItems.add(handler)) continue;
                // Each port covers the range from start up to, but not including, end, and the
                // next port begins at this end. Example: handlers of 27 and 9 slots give ranges 0
                // to 27 and 27 to 36. The end is summed as a long and capped at Integer.MAX_VALUE,
                // so handlers after the cap get empty ranges.
                int end = (int) Math.min(Integer.MAX_VALUE,
                        (long) nextSlots + handler.getSlots());
                nextItems.add(new ItemPort(target, handler, nextSlots, end));
                nextSlots = end;
            }
            for (IFluidHandler handler : pool.fluids()) {
                if (!seenFluids.add(handler)) continue;
                int end = (int) Math.min(Integer.MAX_VALUE,
                        (long) nextTanks + handler.getTanks());
                nextFluids.add(new FluidPort(target, handler, nextTanks, end));
                nextTanks = end;
            }
        }

        // The new layout is published only after it is fully built, and the stamps are written
        // last.
        endpoints = List.copyOf(next);
        items = List.copyOf(nextItems);
        fluids = List.copyOf(nextFluids);
        slots = nextSlots;
        tanks = nextTanks;
        this.tick = time;
        this.revision = version;
        return true;
    }

    /**
     * Uses the cached endpoints but checks each owner's availability again, so members unloaded or
     * removed since the last refresh take no part in routing.
     */
    private ResourceRouting.Pool activePool() {
        if (!refresh()) {
            return ResourceRouting.Pool.EMPTY;
        }
        return ResourceRouting.combine(endpoints.stream()
                .filter(endpoint -> available(endpoint.owner()))
                .map(Endpoint::pool)
                .toList());
    }

    /**
     * Rejects negative and out-of-range indices before searching. The binary search relies on
     * ports being sorted and non-overlapping, as refresh builds them. Example, with the layout
     * above: slot 30 is not below 27 and is below 36, so it lands in the second port at local slot
     * 3.
     */
    private ItemPort item(int slot) {
        if (slot < 0 || !refresh() || slot >= slots) {
            return null;
        }

        int low = 0;
        int high = items.size() - 1;
        while (low <= high) {
            int idx = (low + high) >>> 1;
            ItemPort port = items.get(idx);
            if (slot < port.start()) {
                high = idx - 1;
            } else if (slot >= port.end()) {
                low = idx + 1;
            } else {
                // A port owned by the entry is returned without rechecking; any other owner must
                // still be available, or the slot reads as unreachable.
                return port.owner() == entry || available(port.owner()) ? port : null;
            }
        }
        return null;
    }

    /**
     * Same range search as for item slots, over the fluid ports.
     */
    private FluidPort fluid(int tank) {
        if (tank < 0 || !refresh() || tank >= tanks) {
            return null;
        }

        int low = 0;
        int high = fluids.size() - 1;
        while (low <= high) {
            int idx = (low + high) >>> 1;
            FluidPort port = fluids.get(idx);
            if (tank < port.start()) {
                high = idx - 1;
            } else if (tank >= port.end()) {
                low = idx + 1;
            } else {
                return port.owner() == entry || available(port.owner()) ? port : null;
            }
        }
        return null;
    }

    @Override
    public int getSlots() {
        return refresh() ? slots : 0;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        ItemPort port = item(slot);
        return port == null ? ItemStack.EMPTY
                : port.handler().getStackInSlot(slot - port.start());
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        ItemPort port = item(slot);
        return port == null ? stack
                : port.handler().insertItem(slot - port.start(), stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemPort port = item(slot);
        return port == null ? ItemStack.EMPTY
                : port.handler().extractItem(slot - port.start(), amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        ItemPort port = item(slot);
        return port == null ? 0 : port.handler().getSlotLimit(slot - port.start());
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        ItemPort port = item(slot);
        return port != null && port.handler().isItemValid(slot - port.start(), stack);
    }

    /**
     * Without a policy on the entry every fluid may be seen and extracted; with one, the policy
     * decides for each stack.
     */
    private boolean allowsExtraction(FluidStack stack) {
        return !(entry instanceof FluidExtractionPolicy policy)
                || policy.allowsFluidExtraction(stack);
    }

    @Override
    public int getTanks() {
        return refresh() ? tanks : 0;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        FluidPort port = fluid(tank);
        if (port == null) {
            return FluidStack.EMPTY;
        }

        FluidStack stack = port.handler().getFluidInTank(tank - port.start());
        // A fluid the policy forbids is reported as an empty tank rather than shown.
        return allowsExtraction(stack) ? stack : FluidStack.EMPTY;
    }

    @Override
    public int getTankCapacity(int tank) {
        FluidPort port = fluid(tank);
        return port == null ? 0
                : port.handler().getTankCapacity(tank - port.start());
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        FluidPort port = fluid(tank);
        return port != null && port.handler().isFluidValid(tank - port.start(), stack);
    }

    @Override
    public int fill(FluidStack stack, FluidAction action) {
        return ResourceRouting.insertFluid(activePool(), stack, action.simulate());
    }

    @Override
    public FluidStack drain(FluidStack stack, FluidAction action) {
        // An empty request returns at once without building the pool.
        if (stack.isEmpty()) {
            return FluidStack.EMPTY;
        }

        // Only fluid with the same fluid and components as the request, and allowed by the policy,
        // may be drained, up to the requested amount.
        return ResourceRouting.extractFluid(activePool(),
                available -> allowsExtraction(available)
                        && FluidStack.isSameFluidSameComponents(stack, available),
                stack.getAmount(), action.simulate());
    }

    @Override
    public FluidStack drain(int amount, FluidAction action) {
        return ResourceRouting.extractFluid(activePool(), this::allowsExtraction,
                amount, action.simulate());
    }

    @Override
    public int receiveEnergy(int amount, boolean simulate) {
        return ResourceRouting.insertEnergy(activePool(), amount, simulate);
    }

    @Override
    public int extractEnergy(int amount, boolean simulate) {
        return ResourceRouting.extractEnergy(activePool(), amount, simulate);
    }

    @Override
    public int getEnergyStored() {
        return energy(false);
    }

    @Override
    public int getMaxEnergyStored() {
        return energy(true);
    }

    @Override
    public boolean canExtract() {
        return activePool().energy().stream().anyMatch(IEnergyStorage::canExtract);
    }

    @Override
    public boolean canReceive() {
        return activePool().energy().stream().anyMatch(IEnergyStorage::canReceive);
    }

    /**
     * Sums stored or maximum energy in a long and treats negative readings as zero. It returns
     * Integer.MAX_VALUE as soon as the running total reaches it, so the int result cannot
     * overflow.
     */
    private int energy(boolean capacity) {
        long total = 0;
        for (IEnergyStorage handler : activePool().energy()) {
            total += Math.max(0, capacity ? handler.getMaxEnergyStored()
                    : handler.getEnergyStored());
            if (total >= Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
        }
        return (int) total;
    }

    private record Endpoint(BlockEntity owner, ResourceRouting.Pool pool) {}
    private record ItemPort(BlockEntity owner, IItemHandler handler, int start, int end) {}
    private record FluidPort(BlockEntity owner, IFluidHandler handler, int start, int end) {}
}
