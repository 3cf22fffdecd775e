// Stand-in for Simulated: the docking connector's one-slot inventory, written from this project's calls; not the real API.
package dev.simulated_team.simulated.content.blocks.docking_connector;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class DockingConnectorSoloInventory implements Container {
    private ItemStack stack = ItemStack.EMPTY;

    @Override
    public int getContainerSize() {
        return 1;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot == 0 ? stack : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot == 0) {
            this.stack = stack;
        }
    }
}
