// Stand-in for Minecraft: a named parameter of a loot roll, written from this project's calls; not the real API.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;

public record LootContextParam<T>(ResourceLocation name) {
}
