/*
 * Wraps DisplaySource.transferData's call to DisplayTarget.acceptText so that, on the server, each
 * line index and its text go to DisplayLinkData.capture before the target receives them. The
 * original call runs afterward in every case, so display targets behave as before.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.solraro.gadgetsandgizmos.lib.display.DisplayLinkData;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;

import java.util.List;

import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(DisplaySource.class)
public abstract class CreateDisplayLinkCaptureMixin {
    @WrapOperation(method = "transferData", at = @At(value = "INVOKE", target = "Lcom/simibubi/create/api/behaviour/display/DisplayTarget;acceptText(ILjava/util/List;Lcom/simibubi/create/content/redstone/displayLink/DisplayLinkContext;)V"), remap = false)
    private void gadgetsngizmos$capture(
            DisplayTarget target,
            int line,
            List<MutableComponent> text,
            DisplayLinkContext ctx,
            Operation<Void> original
    ) {
        // Client-side transfers are not captured; capture sees the same list that the target then
        // receives.
        if (!ctx.level().isClientSide) DisplayLinkData.capture(ctx, line, text);
        original.call(target, line, text, ctx);
    }
}
