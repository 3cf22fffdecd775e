// Stand-in for Minecraft: an advancement with its id, written from this project's calls; not the real API.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id, Advancement value) {
}
