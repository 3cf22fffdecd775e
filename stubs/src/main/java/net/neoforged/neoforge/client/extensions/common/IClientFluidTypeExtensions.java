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

    /** The extensions of a fluid's type; the stand-in's fluids all draw the defaults. */
    static IClientFluidTypeExtensions of(net.minecraft.world.level.material.Fluid fluid) {
        return new IClientFluidTypeExtensions() { };
    }

    default ResourceLocation getStillTexture(net.neoforged.neoforge.fluids.FluidStack stack) {
        return getStillTexture();
    }

    default int getTintColor(net.neoforged.neoforge.fluids.FluidStack stack) {
        return getTintColor();
    }

    /** ARGB; white (no tint) unless a fluid says otherwise. */
    default int getTintColor() {
        return 0xFFFFFFFF;
    }
}
