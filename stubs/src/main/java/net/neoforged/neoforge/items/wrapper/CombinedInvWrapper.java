// Stand-in for NeoForge: several item inventories seen as one, written from this project's calls; not the real API.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class CombinedInvWrapper implements IItemHandlerModifiable {
    protected final IItemHandlerModifiable[] itemHandler;

    public CombinedInvWrapper(IItemHandlerModifiable... itemHandler) {
        this.itemHandler = itemHandler;
    }

    private int[] locate(int slot) {
        int index = 0;
        for (IItemHandlerModifiable handler : itemHandler) {
            if (slot < handler.getSlots()) {
                return new int[]{index, slot};
            }
            slot -= handler.getSlots();
            index++;
        }
        return null;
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
