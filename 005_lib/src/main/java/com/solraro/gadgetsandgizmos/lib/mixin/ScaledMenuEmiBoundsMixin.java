/*
 * In EMI's screen-bounds factory, this replaces the bounds built for a ScaledMenuScreen with the
 * screen's own left, top, width and height, so EMI lays out around the scaled menu. Other screens
 * keep EMI's bounds. With require = 0, the hook is skipped if the target is absent.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.solraro.gadgetsandgizmos.lib.client.ui.ScaledMenuScreen;

import dev.emi.emi.api.widget.Bounds;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "dev.emi.emi.screen.EmiScreenBase", remap = false)
public abstract class ScaledMenuEmiBoundsMixin {
    @ModifyExpressionValue(method = "of", at = @At(value = "NEW", target = "(IIII)Ldev/emi/emi/api/widget/Bounds;"), require = 0, remap = false)
    private static Bounds gadgetsngizmos$scaledMenuBounds(Bounds bounds, @Local(argsOnly = true) Screen screen) {
        // The bounds EMI computed are discarded here in favour of the scaled screen's own getters.
        if (screen instanceof ScaledMenuScreen<?> scaled)
            return new Bounds(scaled.getGuiLeft(), scaled.getGuiTop(), scaled.getXSize(), scaled.getYSize());
        return bounds;
    }
}
