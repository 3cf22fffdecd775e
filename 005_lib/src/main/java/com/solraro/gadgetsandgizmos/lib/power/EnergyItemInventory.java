/*
 * Holds 18 single-item slots of energy items: slots 0-8 accept only items that can give energy,
 * and slots 9-17 only items that can take it. A bitmask of occupied slots lets tick return at once
 * when the inventory is empty. Each tick moves energy through EnergyTransfer from the first half
 * into the given storage, and from that storage into the second half. Items without the item
 * energy capability use the fallback lookup.
 */
package com.solraro.gadgetsandgizmos.lib.power;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class EnergyItemInventory extends ItemStackHandler {
    private final Runnable changed;
    private final Function<ItemStack, IEnergyStorage> fallback;
    /**
     * Bit n is set when slot n holds an item; 18 slots fit within an int.
     */
    private int occupied;

    public EnergyItemInventory(Runnable changed) {
        this(changed, stack -> null);
    }

    public EnergyItemInventory(
            Runnable changed,
            Function<ItemStack, IEnergyStorage> fallback
    ) {
        super(18);
        this.changed = changed;
        this.fallback = Objects.requireNonNull(fallback);
    }

    @Override
    public int getSlotLimit(int slot) {
        return 1;
    }

    @Override
    public void setSize(int size) {
        super.setSize(size);
        // Resizing discards the old contents, so the mask is cleared as well.
        occupied = 0;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        IEnergyStorage energy = energy(stack);
        return energy != null && (slot < 9 ? energy.canExtract() : energy.canReceive());
    }

    @Override
    protected void onContentsChanged(int slot) {
        if (getStackInSlot(slot).isEmpty()) occupied &= ~(1 << slot);
        else occupied |= 1 << slot;
        changed.run();
    }

    @Override
    protected void onLoad() {
        // Rebuilds the mask after loading saved contents, which fill the slots without calling
        // onContentsChanged.
        occupied = 0;
        for (int slot = 0; slot < getSlots(); slot++) {
            if (!getStackInSlot(slot).isEmpty()) occupied |= 1 << slot;
        }
    }

    public boolean isEmpty() {
        return occupied == 0;
    }

    public long tick(IEnergyStorage storage) {
        if (isEmpty()) return 0L;
        long moved = 0L;
        for (int slot = 0; slot < getSlots(); slot++) {
            IEnergyStorage item = energy(getStackInSlot(slot));
            if (item == null) continue;
            long amount = slot < 9
                    ? EnergyTransfer.transfer(List.of(item), List.of(storage))
                    : EnergyTransfer.transfer(List.of(storage), List.of(item));
            if (amount > 0L) {
                moved += amount;
                // Reported as a change even though the stack stays in place, so the mask and the
                // owner's changed flag follow the item's new energy.
                onContentsChanged(slot);
            }
        }
        return moved;
    }

    private IEnergyStorage energy(ItemStack stack) {
        if (stack.isEmpty()) return null;
        IEnergyStorage nativeEnergy = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        return nativeEnergy != null ? nativeEnergy : fallback.apply(stack);
    }
}
