/*
 * Decides whether a player may act with a tool from an item tag. A matching stack in either hand
 * passes if its item is enabled by the level's feature flags. An empty main hand passes too, when
 * the caller allows it and the tag has no enabled item at all.
 */
package com.solraro.gadgetsandgizmos.lib.interaction;

import java.util.Optional;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class TaggedToolAccess {

    private TaggedToolAccess() {
    }

    public static boolean canUse(Player player, TagKey<Item> tools, boolean emptyHand) {
        return player != null && canUse(
                player.getMainHandItem(), player.getOffhandItem(), tools,
                player.level().enabledFeatures(), emptyHand);
    }

    public static boolean canUse(ItemStack main, ItemStack offHand, TagKey<Item> tools,
                                 FeatureFlagSet flags, boolean emptyHand) {
        if (matches(main, tools, flags) || matches(offHand, tools, flags)) {
            return true;
        }
        // With emptyHand set, an empty main hand is enough only when available finds no usable
        // item, e.g. the tag is absent or every tagged item is disabled by feature flags.
        return emptyHand && main.isEmpty() && !available(tools, flags);
    }

    public static boolean available(TagKey<Item> tools, FeatureFlagSet flags) {
        Optional<HolderSet.Named<Item>> entries = BuiltInRegistries.ITEM.getTag(tools);
        // Air entries never count as an available tool.
        return entries.isPresent() && entries.get().stream()
                .anyMatch(holder -> holder.value() != Items.AIR
                        && holder.value().isEnabled(flags));
    }

    private static boolean matches(ItemStack stack, TagKey<Item> tools, FeatureFlagSet flags) {
        return !stack.isEmpty() && stack.is(tools) && stack.getItem().isEnabled(flags);
    }
}
