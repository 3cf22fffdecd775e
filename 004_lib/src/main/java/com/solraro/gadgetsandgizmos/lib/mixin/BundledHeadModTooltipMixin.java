/*
 * Relabels the mod-name line in a bundled supporter head's tooltip so it names the creator mod
 * instead of the mod that registered the item. It wraps ItemStack.getTooltipLines and lets the
 * original build the list first. It then rewrites only the final line in place, and only when that
 * line looks like the registering mod's name line.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.solraro.gadgetsandgizmos.lib.item.BundledSupporterHeadStack;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = ItemStack.class, priority = 400)
public abstract class BundledHeadModTooltipMixin {
	@WrapMethod(method = "getTooltipLines")
	private List<Component> gadgetsngizmos$headModLabel(final Item.TooltipContext context,
			final Player player, final TooltipFlag tooltipFlag,
			final Operation<List<Component>> originalTooltip) {
		final var labels = originalTooltip.call(context, player, tooltipFlag);
		final var stack = (ItemStack)(Object)this;
		final var creatorId = BundledSupporterHeadStack.creatorModId(stack);
		// Ordinary items and null or empty lists pass through unchanged.
		if (creatorId == null || labels == null || labels.isEmpty()) return labels;

		final var originalId = BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace();
		// When the creator is the registering mod, there is nothing to rename.
		if (creatorId.equals(originalId)) return labels;

		// Only replace the trailing mod-name line that names the registering mod
		final var originalName = ModList.get().getModContainerById(originalId)
				.map(mod -> mod.getModInfo().getDisplayName()).orElse(originalId);
		final var last = labels.getLast();
		final Style style = last.getStyle();
		// The last line must match the registering mod's display name, be italic and be blue. Any
		// other final line is returned untouched.
		if (!last.getString().equals(originalName) || !style.isItalic()
				|| style.getColor() == null
				|| style.getColor().getValue() != ChatFormatting.BLUE.getColor()) return labels;

		final var authorName = ModList.get().getModContainerById(creatorId)
				.map(mod -> mod.getModInfo().getDisplayName()).orElse(creatorId);
		// The new line reuses the old style, so it keeps the italic blue look.
		labels.set(labels.size() - 1, Component.literal(authorName).setStyle(style));
		return labels;
	}
}
