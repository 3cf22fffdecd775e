/*
 * Builds small text pieces for goggle overlays and item tooltips: an indented title, a green or
 * red status word, appends that skip duplicates, and an item summary. The summary comes from
 * Create's description when that mod is loaded, and otherwise from the language file.
 */
package com.solraro.gadgetsandgizmos.lib.tooltip;

import com.solraro.gadgetsandgizmos.lib.compat.MixinCompatibility;
import com.solraro.gadgetsandgizmos.lib.compat.OptionalModules;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

/** Small text primitives shared by gadget goggle overlays and item tooltips. */
public final class TooltipComponents {
    private TooltipComponents() {}

    /**
     * Four leading spaces indent the title, and the name is appended as a copy.
     */
    public static Component goggleTitle(Component name) {
        return Component.literal("    ").append(name.copy());
    }

    public static Component blockTitle(BlockState state) {
        return goggleTitle(state.getBlock().getName().copy().withStyle(ChatFormatting.GOLD));
    }

    public static Component status(boolean active, Component yes, Component no) {
        return (active ? yes : no).copy().withStyle(active ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /**
     * List.contains compares by equality, so an equal component built elsewhere also counts as
     * already present; each call scans the whole list.
     */
    public static void appendOnce(List<Component> target, Component line) {
        if (!target.contains(line)) target.add(line);
    }

    public static void appendCreateDescription(Item item, List<Component> tooltip) {
        if (MixinCompatibility.isModLoaded("create")) {
            OptionalModules.invoke("com.solraro.gadgetsandgizmos.lib.tooltip.CreateDescriptions", "append", item, tooltip);
            return;
        }
        // Without Create, only the ".tooltip.summary" translation is shown, in gray, with every
        // underscore removed. A missing key adds nothing, not even the blank line.
        String key = item.getDescriptionId() + ".tooltip.summary";
        if (!Language.getInstance().has(key)) return;
        tooltip.add(CommonComponents.EMPTY);
        tooltip.add(Component.literal(Language.getInstance().getOrDefault(key).replace("_", ""))
            .withStyle(ChatFormatting.GRAY));
    }
}
