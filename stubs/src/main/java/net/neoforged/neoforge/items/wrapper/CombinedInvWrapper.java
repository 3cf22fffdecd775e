// Stand-in for NeoForge: several item inventories seen as one, written from this project's calls; not the real API.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class CombinedInvWrapper implements IItemHandlerModifiable {
    protected final IItemHandlerModifiable[] itemHandler;

    /** Running end slot of each handler: handler i holds slots baseIndex[i - 1] (or 0) up to baseIndex[i]. */
    protected final int[] baseIndex;
    protected final int slotCount;

    public CombinedInvWrapper(IItemHandlerModifiable... itemHandler) {
        this.itemHandler = itemHandler;
        this.baseIndex = new int[itemHandler.length];
        int index = 0;
        for (int i = 0; i < itemHandler.length; i++) {
            index += itemHandler[i].getSlots();
            baseIndex[i] = index;
        }
        this.slotCount = index;
    }

    /** The handler index holding a combined slot, or -1 when the slot is out of range. */
    protected int getIndexForSlot(int slot) {
        if (slot < 0) return -1;
        for (int i = 0; i < baseIndex.length; i++) {
            if (slot < baseIndex[i]) return i;
        }
        return -1;
    }

    protected int getSlotFromIndex(int slot, int index) {
        return index <= 0 || index >= baseIndex.length ? slot : slot - baseIndex[index - 1];
    }

    private int[] locate(int slot) {
        int index = getIndexForSlot(slot);
        if (index < 0 || index >= itemHandler.length) return null;
        return new int[]{index, getSlotFromIndex(slot, index)};
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        int[] at = locate(slot);
        if (at != null) {
            itemHandler[at[0]].setStackInSlot(at[1], stack);
        }
    }

    @Override
    public int getSlots() {
        // Sums the handlers' current sizes on each call, where NeoForge returns slotCount fixed at
        // construction; they differ only if a handler is resized, and lookups still use the
        // construction-time baseIndex.
        int slots = 0;
        for (IItemHandlerModifiable handler : itemHandler) {
            slots += handler.getSlots();
        }
        return slots;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        int[] at = locate(slot);
        return at == null ? ItemStack.EMPTY : itemHandler[at[0]].getStackInSlot(at[1]);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        int[] at = locate(slot);
        return at == null ? stack : itemHandler[at[0]].insertItem(at[1], stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        int[] at = locate(slot);
        return at == null ? ItemStack.EMPTY : itemHandler[at[0]].extractItem(at[1], amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        int[] at = locate(slot);
        return at == null ? 0 : itemHandler[at[0]].getSlotLimit(at[1]);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        int[] at = locate(slot);
        return at != null && itemHandler[at[0]].isItemValid(at[1], stack);
    }
}
