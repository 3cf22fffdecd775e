// Stand-in for Minecraft client: the id of an entity model layer, written from this project's calls; not the real API.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public record ModelLayerLocation(ResourceLocation model, String layer) {
}
