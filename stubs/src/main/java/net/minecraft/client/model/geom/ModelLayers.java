// Stand-in for Minecraft client: the ids of the vanilla entity model layers, written from this project's calls; not the real API.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayers {
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = new ModelLayerLocation(ResourceLocation.withDefaultNamespace("player"), "outer_armor");

    private ModelLayers() {
    }
}
