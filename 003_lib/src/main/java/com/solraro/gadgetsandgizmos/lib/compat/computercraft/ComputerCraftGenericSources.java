package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;

import dan200.computercraft.api.ComputerCraftAPI;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Registers the library's ComputerCraft generic sources at common setup. Bound through the module
 * manifest only when ComputerCraft is loaded.
 */
@OptionalSubscriber(modid = "gadgetsngizmos", requiredMods = "computercraft")
public final class ComputerCraftGenericSources {
    public static final ResourceLocation CONTAINER_DATA = ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "container_data");

    private ComputerCraftGenericSources() {
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        ComputerCraftAPI.registerGenericSource(new ContainerDataPeripheral(CONTAINER_DATA));
    }
}
