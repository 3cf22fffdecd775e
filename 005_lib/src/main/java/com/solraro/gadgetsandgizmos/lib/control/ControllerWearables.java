/*
 * Finds controller-bindable items by scanning the item registry. It also works out which namespace
 * owns an item's controller binding, using the item's custom data.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Registry-backed index of controller wearables.
 */
public final class ControllerWearables {
    /**
     * Built once on the first call and reused afterwards, so items registered after that call are
     * not included.
     */
    private static List<Item> items;

    private ControllerWearables() {}

    public static synchronized List<Item> items() {
        if (items == null) {
            items = BuiltInRegistries.ITEM.stream()
                    .filter(item -> item instanceof ControllerWearable)
                    .toList();
        }
        return items;
    }

    /**
     * The controller binding owner is a namespace. A loaded bound Control Computer
     * decides it first, then the stored owner, and only then the wearable's own
     * namespace.
     */
    public static String activeOwner(ItemStack item, Level level) {
        if (item == null || item.isEmpty()) return "";
        // getCompound yields an empty tag when the binding key is absent. The coordinate check
        // then fails and the stored owner reads as an empty string, which falls back to the item's
        // namespace.
        CompoundTag root = item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag binding = root.getCompound("CreateThrustersControllerBinding");
        if (level != null && binding.contains("X") && binding.contains("Y") && binding.contains("Z")) {
            // SubLevel is optional; without it, a null scope is passed to the lookup.
            UUID scope = binding.hasUUID("SubLevel") ? binding.getUUID("SubLevel") : null;
            BlockPos pos = new BlockPos(binding.getInt("X"), binding.getInt("Y"), binding.getInt("Z"));
            BlockEntity be = WorldSpaces.loadedBlockEntity(level, scope, pos);
            // Coordinates that point at an unloaded spot or at a block that is not a computer fall
            // through to the stored owner. Example: a loaded computer registered as mymod:computer
            // gives mymod.
            if (be instanceof ControlComputer) {
                ResourceLocation block = BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock());
                return block.getNamespace();
            }
        }
        String owner = binding.getString("ControllerOwner");
        return owner.isBlank() ? BuiltInRegistries.ITEM.getKey(item.getItem()).getNamespace() : owner;
    }
}
