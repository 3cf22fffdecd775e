// Stand-in for NeoForge: a menu slot that shows one slot of an item handler, written from this project's calls; not the real API.
package net.neoforged.neoforge.items;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class SlotItemHandler extends Slot {
    private final IItemHandler itemHandler;
    private final int slotIndex;

    public SlotItemHandler(IItemHandler itemHandler, int index, int x, int y) {
        super(new net.minecraft.world.SimpleContainer(0), index, x, y);
        this.itemHandler = itemHandler;
        this.slotIndex = index;
    }

    public IItemHandler getItemHandler() {
        return itemHandler;
    }

    @Override
    public ItemStack getItem() {
        return itemHandler.getStackInSlot(slotIndex);
    }

    @Override
    public void set(ItemStack stack) {
        if (itemHandler instanceof IItemHandlerModifiable modifiable) modifiable.setStackInSlot(slotIndex, stack);
        setChanged();
    }

    @Override
    public void setChanged() {
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return !stack.isEmpty() && itemHandler.isItemValid(slotIndex, stack);
    }

    @Override
    public boolean mayPickup(Player player) {
        return !itemHandler.extractItem(slotIndex, 1, true).isEmpty();
    }

    @Override
    public int getMaxStackSize() {
        return itemHandler.getSlotLimit(slotIndex);
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        // Unlike NeoForge, which simulates inserting a full stack into the emptied slot, this is
        // only the smaller of the slot limit and the item's maximum.
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    @Override
    public ItemStack remove(int amount) {
        return itemHandler.extractItem(slotIndex, amount, false);
    }
}
