/*
 * Appends an item's Create description, coloured with the gray-and-white palette, to a tooltip
 * after one blank line. TooltipComponents calls it by class and method name only when the create
 * mod is loaded.
 */
package com.solraro.gadgetsandgizmos.lib.tooltip;

import com.simibubi.create.foundation.item.ItemDescription;

import java.util.List;

import net.createmod.catnip.lang.FontHelper;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

/** Optional-dependency boundary for Create-owned item descriptions. */
public final class CreateDescriptions {
    private CreateDescriptions() {}

    public static void append(Item item, List<Component> tooltip) {
        ItemDescription description = ItemDescription.create(item, FontHelper.Palette.GRAY_AND_WHITE);
        // When there is no description, nothing is added, not even the blank separator.
        if (description == null || description.getCurrentLines().isEmpty()) return;
        tooltip.add(CommonComponents.EMPTY);
        tooltip.addAll(description.getCurrentLines());
    }
}
