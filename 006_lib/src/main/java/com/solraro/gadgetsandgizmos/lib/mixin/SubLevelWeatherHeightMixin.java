/*
 * Replaces the per-column rain height lookup on LevelRenderer with
 * SubLevelWeatherHeight.rainHeight. It passes every Sable sub-level whose bounds cross the given
 * block column. The handler runs at the head and always sets a return value, so the target's own
 * body never runs.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.render.SubLevelWeatherHeight;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LevelRenderer.class, priority = 900)
public abstract class SubLevelWeatherHeightMixin {

    @Inject(method = "sable$getSubLevelHeight", at = @At("HEAD"), cancellable = true, remap = false)
    @Dynamic("Added by Sable's rain rendering mixin")
    private static void rainHeight(final Level level, final int blockX, final int centerY, final int blockZ, final CallbackInfoReturnable<Integer> cir) {
        // The box is the whole 1x1 block column from minimum to maximum build height. For example,
        // block (5, 9) gives x 5..6 and z 9..10 across every buildable y.
        final BoundingBox3d aabb = new BoundingBox3d(
                blockX,
                level.getMinBuildHeight(),
                blockZ,
                blockX + 1.0D,
                level.getMaxBuildHeight(),
                blockZ + 1.0D);
        // centerY is only forwarded; the sub-level query depends on x, z and the world's height
        // limits alone.
        cir.setReturnValue(SubLevelWeatherHeight.rainHeight(
                level,
                blockX,
                centerY,
                blockZ,
                Sable.HELPER.getAllIntersecting(level, aabb)));
    }
}
