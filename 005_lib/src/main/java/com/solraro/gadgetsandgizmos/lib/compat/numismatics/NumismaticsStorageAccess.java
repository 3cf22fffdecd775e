/*
 * Wraps a salepoint block entity's buffer in NeoForge item, fluid and energy capability views that
 * accept input but never give anything back. Each factory checks once that the buffer has the
 * right shape and returns null otherwise. The returned wrapper looks up the state and buffer again
 * through NumismaticsDataAdapter on every call, so it follows whatever buffer the block entity
 * holds at that moment. state() is the single gate for every lookup, and insertion is refused on
 * the client so only the server changes buffers.
 */
package com.solraro.gadgetsandgizmos.lib.compat.numismatics;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Exposes salepoint buffers as insert-only storage capabilities.
 */
public final class NumismaticsStorageAccess {
    private NumismaticsStorageAccess() {}

    /**
     * Stops before any reflective lookup when the block entity is null, removed, has no level, or
     * sits in an unloaded position.
     */
    private static Object state(BlockEntity target) {
        if (target == null || target.isRemoved() || target.getLevel() == null ||
            !target.getLevel().isLoaded(target.getBlockPos())) return null;
        return NumismaticsDataAdapter.call(target, "getSalepointState");
    }

    private static Object buffer(BlockEntity target) {
        return NumismaticsDataAdapter.call(state(target), "getBuffer");
    }

    /**
     * Compares the state's type id to the given name ignoring case, so "Energy" matches "energy";
     * a non-String id gives false.
     */
    private static boolean type(BlockEntity target, String type) {
        var id = NumismaticsDataAdapter.call(
            NumismaticsDataAdapter.call(state(target), "getType"),
            "getId"
        );
        return id instanceof String value && type.equalsIgnoreCase(value);
    }

    public static IItemHandler items(BlockEntity target) {
        // Checking up front means capability queries get null instead of an empty wrapper when the
        // buffer is not an item handler.
        if (!(buffer(target) instanceof IItemHandler)) return null;
        return new IItemHandler() {
            // Looked up again on each call rather than captured at creation, so a buffer swapped
            // or lost later is seen at once.
            private IItemHandler storage() {
                return buffer(target) instanceof IItemHandler handler ? handler : null;
            }

            @Override public int getSlots() {
                var handler = storage();
                return handler == null ? 0 : handler.getSlots();
            }

            @Override public ItemStack getStackInSlot(int slot) {
                var handler = storage();
                // Returns a copy so callers can't change the buffer's stack through this view.
                return handler == null ? ItemStack.EMPTY : handler.getStackInSlot(slot).copy();
            }

            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                var handler = storage();
                // Handing the whole stack back means nothing was inserted; client-side calls are
                // refused this way.
                if (handler == null || target.getLevel().isClientSide) return stack;
                return handler.insertItem(slot, stack, simulate);
            }

            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                // Insert-only: extraction always reports that nothing was removed.
                return ItemStack.EMPTY;
            }

            @Override public int getSlotLimit(int slot) {
                var handler = storage();
                return handler == null ? 0 : handler.getSlotLimit(slot);
            }

            @Override public boolean isItemValid(int slot, ItemStack stack) {
                var handler = storage();
                return handler != null && handler.isItemValid(slot, stack);
            }
        };
    }

    public static IFluidHandler fluids(BlockEntity target) {
        if (!(buffer(target) instanceof IFluidHandler)) return null;
        return new IFluidHandler() {
            private IFluidHandler storage() {
                return buffer(target) instanceof IFluidHandler handler ? handler : null;
            }

            @Override public int getTanks() {
                var handler = storage();
                return handler == null ? 0 : handler.getTanks();
            }

            @Override public FluidStack getFluidInTank(int tank) {
                var handler = storage();
                return handler == null ? FluidStack.EMPTY : handler.getFluidInTank(tank).copy();
            }

            @Override public int getTankCapacity(int tank) {
                var handler = storage();
                return handler == null ? 0 : handler.getTankCapacity(tank);
            }

            @Override public boolean isFluidValid(int tank, FluidStack stack) {
                var handler = storage();
                return handler != null && handler.isFluidValid(tank, stack);
            }

            @Override public int fill(FluidStack resource, FluidAction action) {
                var handler = storage();
                // Returning 0 reports that no fluid was accepted, whether the buffer is gone or
                // the call is client-side.
                if (handler == null || target.getLevel().isClientSide) return 0;
                return handler.fill(resource, action);
            }

            // Both drain overloads return empty, so no fluid ever leaves through this view.
            @Override public FluidStack drain(FluidStack resource, FluidAction action) {
                return FluidStack.EMPTY;
            }

            @Override public FluidStack drain(int maxDrain, FluidAction action) {
                return FluidStack.EMPTY;
            }
        };
    }

    public static IEnergyStorage energy(BlockEntity target) {
        // The energy view exists only for states whose type id is "energy", whatever the buffer's
        // class.
        if (!type(target, "energy")) return null;
        return new IEnergyStorage() {
            @Override public int receiveEnergy(int maxReceive, boolean simulate) {
                // The type is checked again because the state can change after the wrapper was
                // made.
                if (maxReceive <= 0 || !type(target, "energy") || target.getLevel().isClientSide) return 0;
                var buffer = buffer(target);
                // A buffer that is itself an energy storage receives the request directly; any
                // other buffer takes a request-sized copy of the state's filter.
                if (buffer instanceof IEnergyStorage storage)
                    return storage.receiveEnergy(maxReceive, simulate);
                var stack = NumismaticsDataAdapter.call(
                    NumismaticsDataAdapter.call(state(target), "getFilter"),
                    "copy"
                );
                // The copy's amount becomes the request, so a request of 500 becomes a filter copy
                // of amount 500L, which copyToBuffer then moves in or simulates.
                NumismaticsDataAdapter.call(stack, "setAmount", (long) maxReceive);
                return (int) NumismaticsDataAdapter.number(
                    NumismaticsDataAdapter.call(buffer, "copyToBuffer", stack, simulate)
                );
            }

            @Override public int extractEnergy(int maxExtract, boolean simulate) {
                return 0;
            }

            @Override public int getEnergyStored() {
                // The stored amount is capped at Integer.MAX_VALUE before narrowing, so a larger
                // amount reads as the maximum instead of wrapping.
                return (int) Math.min(Integer.MAX_VALUE,
                    NumismaticsDataAdapter.buffered(state(target), target));
            }

            @Override public int getMaxEnergyStored() {
                // Capacity is read from the state's "buffer" field, not through getBuffer as the
                // other methods do, and is capped the same way.
                return (int) Math.min(Integer.MAX_VALUE,
                    NumismaticsDataAdapter.number(NumismaticsDataAdapter.call(
                        NumismaticsDataAdapter.field(state(target), "buffer"), "getCapacity")));
            }

            @Override public boolean canExtract() { return false; }

            // Reflects the current type, so this turns false if the state stops being an energy
            // one.
            @Override public boolean canReceive() { return type(target, "energy"); }
        };
    }
}
