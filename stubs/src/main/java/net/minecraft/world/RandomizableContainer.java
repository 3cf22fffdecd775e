// Stand-in for Minecraft: a container whose contents come from a loot table on first opening, written from this project's calls; not the real API.
package net.minecraft.world;

import net.minecraft.resources.ResourceKey;

public interface RandomizableContainer extends Container {
    ResourceKey<net.minecraft.world.level.storage.loot.LootTable> getLootTable();
}
