// Stand-in for NeoForge client: how a fluid type is drawn (textures and tint), written from this project's calls; not the real API.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.resources.ResourceLocation;

public interface IClientFluidTypeExtensions {
    default ResourceLocation getStillTexture() {
        return null;
    }

    default ResourceLocation getFlowingTexture() {
        return null;
    }

    /** ARGB; white (no tint) unless a fluid says otherwise. */
    default int getTintColor() {
        return 0xFFFFFFFF;
    }
}
