/*
 * Makes EMI's mod-filter query treat a bundled supporter head as belonging to the mod that
 * BundledSupporterHeadStack reports as its creator. The namespace read inside
 * ModQuery.matchesUnbaked is replaced by that creator mod id.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.solraro.gadgetsandgizmos.lib.item.BundledSupporterHeadStack;

import dev.emi.emi.api.stack.EmiStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "dev.emi.emi.search.ModQuery", remap = false)
public abstract class BundledHeadEmiModQueryMixin {
	@ModifyExpressionValue(method = "matchesUnbaked",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/resources/ResourceLocation;getNamespace()Ljava/lang/String;"),
			remap = false)
	private String gadgetsngizmos$headQueryOwner(final String namespace,
			@Local(argsOnly = true) final EmiStack stack) {
		final var creator = BundledSupporterHeadStack.creatorModId(stack.getItemStack());
		// Stacks with no reported creator keep their registry namespace.
		return creator == null ? namespace : creator;
	}
}
