// Stand-in for Minecraft: an entity that is a container (chest minecart, chest boat), whose contents may come from a loot table, written from this project's calls; not the real API.
package net.minecraft.world.entity.vehicle;

import net.minecraft.resources.ResourceKey;

public interface ContainerEntity extends net.minecraft.world.Container {
    ResourceKey<net.minecraft.world.level.storage.loot.LootTable> getLootTable();
}
