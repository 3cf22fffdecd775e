/*
 * Applies creator-mod ownership while EMI bakes its search index. Each getNamespace() result
 * inside EmiSearch.bake is replaced by the creator mod id of the EmiStack being indexed, so mod
 * searches list bundled heads under their creator.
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
@Mixin(targets = "dev.emi.emi.search.EmiSearch", remap = false)
public abstract class BundledHeadEmiSearchMixin {
	@ModifyExpressionValue(method = "bake",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/resources/ResourceLocation;getNamespace()Ljava/lang/String;"),
			remap = false)
	private static String gadgetsngizmos$headSearchOwner(final String namespace,
			@Local final EmiStack stack) {
		final var creator = BundledSupporterHeadStack.creatorModId(stack.getItemStack());
		// Stacks without a creator keep their registry namespace.
		return creator == null ? namespace : creator;
	}
}
