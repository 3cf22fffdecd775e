/*
 * Static checks that decide whether an item stack can go into a controller and whether a block id
 * names a plane surface, both using the marker interfaces.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Entry points that check modules through the registry and the
 * {@link ControllerLinker} and {@link ControllerLinkerSurface} marker interfaces.
 */
public final class ControllerLinkers {
    private ControllerLinkers() {
    }

    public static boolean canInstall(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof ControllerLinker linker
                && linker.canInstallInController();
    }

    public static boolean isPlane(String blockId) {
        // tryParse yields null for a malformed id, so a bad string gives false instead of
        // throwing.
        ResourceLocation id = ResourceLocation.tryParse(blockId);
        return id != null && BuiltInRegistries.BLOCK.get(id) instanceof ControllerLinkerSurface;
    }
}
