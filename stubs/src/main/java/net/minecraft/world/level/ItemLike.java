// Stand-in for Minecraft: anything that stands for an item (an item, a block), written from this project's calls; not the real API.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
