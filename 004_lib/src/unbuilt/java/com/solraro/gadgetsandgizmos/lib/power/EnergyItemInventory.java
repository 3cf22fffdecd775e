/*
 * Holds 18 single-item slots for energy-carrying items: slots 0 to 8 discharge into a given
 * storage, and slots 9 to 17 charge from it. An item's energy comes from its native capability, or
 * else from a fallback lookup. Tick runs one direct transfer per occupied slot and reports each
 * change through the supplied callback.
 */
package com.solraro.gadgetsandgizmos.lib.power;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Energy-capable item slots moving power directly to and from a block's storage.
 *
 * <p>
 * The first nine slots discharge their items into the storage, the remaining
 * nine charge their items from it. Items without a native energy capability
 * may be served by the fallback lookup.</p>
 */
public final class EnergyItemInventory extends ItemStackHandler {
    private final Runnable changed;
    private final Function<ItemStack, IEnergyStorage> fallback;

    public EnergyItemInventory(Runnable changed) {
        // A fallback that always returns null means only items with a native energy capability are
        // used.
        this(changed, stack -> null);
    }
    public EnergyItemInventory(Runnable changed, Function<ItemStack, IEnergyStorage> fallback) {
        super(18);
        this.changed = changed;
        this.fallback = Objects.requireNonNull(fallback);
    }

    @Override
    public int getSlotLimit(int slot) { return 1; }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        IEnergyStorage energy = energy(stack);
        // A slot in the first nine needs an item that can give energy, and a slot in the rest
        // needs one that can take it.
        return energy != null && (slot < 9 ? energy.canExtract() : energy.canReceive());
    }

    @Override
    protected void onContentsChanged(int slot) { changed.run(); }

    /**
     * Must be called with the block's storage each tick. Returns the total energy moved across all
     * slots.
     */
    public long tick(IEnergyStorage storage) {
        long moved = 0;
        for (int slot = 0; slot < getSlots(); slot++) {
            IEnergyStorage item = energy(getStackInSlot(slot));
            if (item == null) continue;
            long amount = slot < 9
                    ? EnergyTransfer.transfer(List.of(item), List.of(storage))
                    : EnergyTransfer.transfer(List.of(storage), List.of(item));
            // The change callback runs only when energy actually moved, so the holder is not
            // notified on idle ticks.
            if (amount > 0) { moved += amount; onContentsChanged(slot); }
        }
        return moved;
    }

    private IEnergyStorage energy(ItemStack stack) {
        if (stack.isEmpty()) return null;
        // The native capability takes priority, and the fallback is asked only when none exists.
        IEnergyStorage nativeEnergy = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        return nativeEnergy != null ? nativeEnergy : fallback.apply(stack);
    }
}
