// Stand-in for Minecraft: a player's inventory (36 main slots, 4 armour, 1 off hand), written from this project's calls; not the real API.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class Inventory implements net.minecraft.world.Container {
    public final Player player;
    private final List<ItemStack> items = Arrays.asList(new ItemStack[41]);

    {
        items.replaceAll(ignored -> ItemStack.EMPTY);
    }

    public Inventory(Player player) {
        this.player = player;
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }
}
