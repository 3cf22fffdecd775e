// Stand-in for Minecraft: an advancement (its parent and the criteria it needs), written from this project's calls; not the real API.
package net.minecraft.advancements;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public record Advancement(Optional<ResourceLocation> parent, AdvancementRequirements requirements) {
}
