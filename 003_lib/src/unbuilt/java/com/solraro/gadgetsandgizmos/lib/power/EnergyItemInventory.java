package com.solraro.gadgetsandgizmos.lib.power;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.ItemStackHandler;

/** Nine slots for items that discharge into storage plus nine slots for items charged from it. */
public final class EnergyItemInventory extends ItemStackHandler {
    private final Runnable changed;

    public EnergyItemInventory(Runnable changed) {
        // Slots 0 to 8 discharge into the block; slots 9 to 17 charge from it.
        super(18);
        this.changed = changed;
    }

    /**
     * One item per slot.
     */
    @Override public int getSlotLimit(int slot) { return 1; }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        IEnergyStorage storage = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        // Items without an energy capability are refused; the low slots take only items that can
        // give energy, the high slots only items that can take it.
        return storage != null && (slot < 9 ? storage.canExtract() : storage.canReceive());
    }

    @Override protected void onContentsChanged(int slot) { changed.run(); }

    /** Drains the first nine slots into the storage and charges the rest from it; returns the energy moved. */
    public long tick(IEnergyStorage block) {
        long moved = 0L;
        for (int slot = 0; slot < getSlots(); slot++) {
            IEnergyStorage item = getStackInSlot(slot).getCapability(Capabilities.EnergyStorage.ITEM);
            // Empty or non-energy stacks are skipped.
            if (item == null) continue;
            long transferred = slot < 9
                    ? EnergyTransfer.transfer(List.of(item), List.of(block))
                    : EnergyTransfer.transfer(List.of(block), List.of(item));
            if (transferred > 0L) {
                moved += transferred;
                // Fires the change callback only for slots where energy actually moved.
                onContentsChanged(slot);
            }
        }
        return moved;
    }
}
