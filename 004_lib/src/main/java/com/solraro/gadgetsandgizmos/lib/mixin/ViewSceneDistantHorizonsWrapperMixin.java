/*
 * Redirects two Distant Horizons render-wrapper queries to the capture state held by
 * ViewSceneRenderer: the framebuffer to draw into and the field of view. Each hook runs at HEAD
 * and cancels only when ViewSceneRenderer supplies a value. When no capture target or pose is
 * present, the original getter answers.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;
import com.solraro.gadgetsandgizmos.lib.view.ViewPose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.common.wrappers.minecraft.MinecraftRenderWrapper_neoforge", remap = false)
public abstract class ViewSceneDistantHorizonsWrapperMixin {
    @Inject(
            method = "getTargetFramebuffer",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void captureFramebuffer(CallbackInfoReturnable<Integer> cir) {
        // Returning the target's frameBufferId points Distant Horizons at the capture target
        // instead of the framebuffer the original method would give.
        RenderTarget target = ViewSceneRenderer.captureTarget();
        if (target != null) cir.setReturnValue(target.frameBufferId);
    }

    @Inject(
            method = "getFovSetting",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void captureFov(CallbackInfoReturnable<Double> cir) {
        // A null pose means no capture is under way, so the user's own FOV setting is kept.
        ViewPose pose = ViewSceneRenderer.capturePose();
        if (pose != null) cir.setReturnValue(pose.fov());
    }
}
