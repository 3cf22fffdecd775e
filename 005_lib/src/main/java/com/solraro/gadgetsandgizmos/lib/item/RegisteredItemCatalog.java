/*
 * The items a player can pick from: every registered item in registry order, without air (whose
 * stack is always empty).
 */
package com.solraro.gadgetsandgizmos.lib.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** The registered items, for item pickers. */
public final class RegisteredItemCatalog {
    private RegisteredItemCatalog() {}

    public static List<Item> items() {
        return BuiltInRegistries.ITEM.stream().filter(item -> item != Items.AIR).toList();
    }
}
