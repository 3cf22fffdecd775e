/*
 * Wraps every handler in a supplied resource pool so that executed item, fluid and energy
 * transfers are recorded in one TransferMeter driven by the given clock. Simulated transfers pass
 * through uncounted. The wrapped pool is cached and rebuilt only when the supplier returns a pool
 * that is not equal to the last one. The meter's rates are exposed through TransferTrackedStorage.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.Objects;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/** Cached resource view whose wrappers record executed transfers in a transfer meter. */
public final class TransferTrackedResources implements LocalResourceStorage, TransferTrackedStorage {
    private final Supplier<ResourceRouting.Pool> source;
    private final TransferMeter meter;
    /**
     * Starts null, so the first localResources call always builds wrappers.
     */
    private ResourceRouting.Pool previous;
    private ResourceRouting.Pool tracked = ResourceRouting.Pool.EMPTY;

    public TransferTrackedResources(Supplier<ResourceRouting.Pool> source, LongSupplier clock) {
        this.source = Objects.requireNonNull(source);
        meter = new TransferMeter(clock);
    }

    @Override
    public ResourceRouting.Pool localResources() {
        ResourceRouting.Pool current = source.get();
        // An equal pool returns the same wrapper objects, so callers see stable handlers between
        // calls.
        if (current.equals(previous)) return tracked;
        previous = current;
        tracked = new ResourceRouting.Pool(
                current.items().stream().<IItemHandler>map(Items::new).toList(),
                current.fluids().stream().<IFluidHandler>map(Fluids::new).toList(),
                current.energy().stream().<IEnergyStorage>map(Energy::new).toList()
        );
        return tracked;
    }

    @Override
    public TransferMeter.Rates transferRates() {
        return meter.rates();
    }

    private final class Items implements IItemHandler {
        private final IItemHandler storage;

        private Items(IItemHandler storage) { this.storage = storage; }

        @Override public int getSlots() { return storage.getSlots(); }
        @Override public ItemStack getStackInSlot(int slot) { return storage.getStackInSlot(slot); }
        @Override public int getSlotLimit(int slot) { return storage.getSlotLimit(slot); }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return storage.isItemValid(slot, stack); }

        /**
         * The count is read before the call. The recorded inbound amount is offered minus
         * remainder, e.g. 64 offered with 10 returned records 54.
         */
        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            int original = stack.getCount();
            ItemStack remainder = storage.insertItem(slot, stack, simulate);
            if (!simulate) meter.record(original - remainder.getCount(), 0);
            return remainder;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack extracted = storage.extractItem(slot, amount, simulate);
            if (!simulate) meter.record(0, extracted.getCount());
            return extracted;
        }
    }

    /**
     * Also forwards the wrapped handler's shared capacity, so wrapping does not hide it.
     */
    private final class Fluids implements IFluidHandler, SharedFluidCapacity {
        private final IFluidHandler storage;

        private Fluids(IFluidHandler storage) { this.storage = storage; }

        @Override public long sharedCapacity() { return SharedFluidCapacity.capacity(storage); }
        @Override public int getTanks() { return storage.getTanks(); }
        @Override public FluidStack getFluidInTank(int tank) { return storage.getFluidInTank(tank); }
        @Override public int getTankCapacity(int tank) { return storage.getTankCapacity(tank); }
        @Override public boolean isFluidValid(int tank, FluidStack stack) { return storage.isFluidValid(tank, stack); }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            int filled = storage.fill(resource, action);
            // Only the EXECUTE action is counted. The first record argument holds amounts moved in
            // and the second amounts moved out.
            if (action.execute()) meter.record(filled, 0);
            return filled;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            FluidStack drained = storage.drain(resource, action);
            // An empty drain result has amount zero, so it records no movement.
            if (action.execute()) meter.record(0, drained.getAmount());
            return drained;
        }

        @Override
        public FluidStack drain(int maximum, FluidAction action) {
            FluidStack drained = storage.drain(maximum, action);
            if (action.execute()) meter.record(0, drained.getAmount());
            return drained;
        }
    }

    private final class Energy implements IEnergyStorage {
        private final IEnergyStorage storage;

        private Energy(IEnergyStorage storage) { this.storage = storage; }

        @Override public int getEnergyStored() { return storage.getEnergyStored(); }
        @Override public int getMaxEnergyStored() { return storage.getMaxEnergyStored(); }
        @Override public boolean canExtract() { return storage.canExtract(); }
        @Override public boolean canReceive() { return storage.canReceive(); }

        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            int received = storage.receiveEnergy(amount, simulate);
            // The amount actually accepted is recorded, not the amount requested.
            if (!simulate) meter.record(received, 0);
            return received;
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            int extracted = storage.extractEnergy(amount, simulate);
            if (!simulate) meter.record(0, extracted);
            return extracted;
        }
    }
}
