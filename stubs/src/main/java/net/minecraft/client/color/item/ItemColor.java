// Stand-in for Minecraft client: the tint of an item's model layers, written from this project's calls; not the real API.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    int getColor(ItemStack stack, int tintIndex);
}
