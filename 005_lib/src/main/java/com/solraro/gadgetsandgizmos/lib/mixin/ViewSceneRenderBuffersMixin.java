/*
 * Wraps RenderBuffers' three buffer-source getters. While ViewSceneRenderer.captureBuffers returns
 * an instance, a call on any RenderBuffers is answered by that instance; when it returns null, the
 * original getter runs. The capture instance itself answers from its own shadowed fields.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.RenderBuffers;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * While a view capture is active, every RenderBuffers instance hands out the buffer sources of
 * the capture's own RenderBuffers.
 */
@Mixin(RenderBuffers.class)
public abstract class ViewSceneRenderBuffersMixin {
    /**
     * These fields are read directly when this instance is the capture, bypassing the wrapped
     * getters.
     */
    @Shadow @Final private MultiBufferSource.BufferSource bufferSource;
    @Shadow @Final private MultiBufferSource.BufferSource crumblingBufferSource;
    @Shadow @Final private OutlineBufferSource outlineBufferSource;

    @WrapMethod(method = "bufferSource")
    private MultiBufferSource.BufferSource captureEntities(Operation<MultiBufferSource.BufferSource> original) {
        RenderBuffers capture = ViewSceneRenderer.captureBuffers();
        if (capture == null) return original.call();
        // Calling capture.bufferSource() on the capture instance itself would re-enter this same
        // wrapper and recurse without end, so the field is returned instead. The cast to Object is
        // needed because the mixin class isn't a RenderBuffers at compile time.
        return capture == (Object)this ? bufferSource : capture.bufferSource();
    }

    @WrapMethod(method = "crumblingBufferSource")
    private MultiBufferSource.BufferSource captureDamage(Operation<MultiBufferSource.BufferSource> original) {
        RenderBuffers capture = ViewSceneRenderer.captureBuffers();
        if (capture == null) return original.call();
        return capture == (Object)this ? crumblingBufferSource : capture.crumblingBufferSource();
    }

    @WrapMethod(method = "outlineBufferSource")
    private OutlineBufferSource captureOutlines(Operation<OutlineBufferSource> original) {
        RenderBuffers capture = ViewSceneRenderer.captureBuffers();
        if (capture == null) return original.call();
        // Same redirection as the other two getters, applied to the outline source.
        return capture == (Object)this ? outlineBufferSource : capture.outlineBufferSource();
    }
}
