// Stand-in for NeoForge: the standard item, fluid and energy capabilities, written from this project's calls; not the real API.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;

/**
 * Each holder here has fewer fields than in NeoForge, whose item, fluid and energy holders also
 * offer entity capabilities.
 */
public final class Capabilities {
    private Capabilities() {
    }

    public static final class ItemHandler {
        public static final BlockCapability<net.neoforged.neoforge.items.IItemHandler, net.minecraft.core.Direction> BLOCK =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"), net.neoforged.neoforge.items.IItemHandler.class);
    }

    public static final class FluidHandler {
        public static final BlockCapability<net.neoforged.neoforge.fluids.capability.IFluidHandler, net.minecraft.core.Direction> BLOCK =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("neoforge", "fluid_handler"), net.neoforged.neoforge.fluids.capability.IFluidHandler.class);
    }

    public static final class EnergyStorage {
        public static final BlockCapability<net.neoforged.neoforge.energy.IEnergyStorage, net.minecraft.core.Direction> BLOCK =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("neoforge", "energy"), net.neoforged.neoforge.energy.IEnergyStorage.class);
        public static final ItemCapability<net.neoforged.neoforge.energy.IEnergyStorage, Void> ITEM =
            ItemCapability.createVoid(ResourceLocation.fromNamespaceAndPath("neoforge", "energy"), net.neoforged.neoforge.energy.IEnergyStorage.class);
    }
}
