/*
 * Hooks Create's display source transfer in two places. At the start, DisplayLinkOutput may take
 * over the whole transfer and cancel the default. Around the call that hands text to the display
 * target, the text is captured server-side and then passed on unchanged.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.solraro.gadgetsandgizmos.lib.display.DisplayLinkData;
import com.solraro.gadgetsandgizmos.lib.display.DisplayLinkOutput;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;

import java.util.List;

import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DisplaySource.class)
public abstract class CreateDisplayLinkCaptureMixin {
    @Inject(method = "transferData", at = @At("HEAD"), cancellable = true, remap = false)
    private void gadgetsngizmos$output(DisplayLinkContext ctx, DisplayTarget target, int line, CallbackInfo ci) {
        // When transfer returns true, the default transfer, and with it the capture below, never
        // runs for that line.
        if (DisplayLinkOutput.transfer((DisplaySource) (Object) this, ctx, target, line)) ci.cancel();
    }

    @WrapOperation(method = "transferData", remap = false,
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/api/behaviour/display/DisplayTarget;acceptText(ILjava/util/List;Lcom/simibubi/create/content/redstone/displayLink/DisplayLinkContext;)V"))
    private void gadgetsngizmos$capture(DisplayTarget target, int line, List<MutableComponent> text, DisplayLinkContext ctx, Operation<Void> original) {
        // Capture happens only off the client and before delivery; the original acceptText is
        // always called afterwards with the same arguments.
        if (!ctx.level().isClientSide) DisplayLinkData.capture(ctx, line, text); original.call(target, line, text, ctx);
    }
}
