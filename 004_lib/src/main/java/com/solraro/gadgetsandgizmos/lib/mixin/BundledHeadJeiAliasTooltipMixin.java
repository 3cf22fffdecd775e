/*
 * Stops JEI from adding ingredient-alias lines to the tooltip of bundled supporter heads. At the
 * head of IngredientGridTooltipHelper.addIngredientAliasesToTooltip it checks the ingredient and
 * cancels the method for heads that carry a texture.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.item.BundledSupporterHeadStack;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "mezz.jei.gui.overlay.IngredientGridTooltipHelper", remap = false)
public abstract class BundledHeadJeiAliasTooltipMixin {
	@Inject(method = "addIngredientAliasesToTooltip", at = @At("HEAD"), cancellable = true, remap = false)
	private <T> void gadgetsngizmos$hideHeadAliases(@Coerce final Object tooltip,
			final ITypedIngredient<T> typed, final IIngredientManager manager, final CallbackInfo callback) {
		// getItemStack is empty for non-item ingredients, and map also yields empty when texture
		// returns null. As a result, only textured item stacks cancel.
		if (!typed.getItemStack().map(BundledSupporterHeadStack::texture).isEmpty()) callback.cancel();
	}
}
