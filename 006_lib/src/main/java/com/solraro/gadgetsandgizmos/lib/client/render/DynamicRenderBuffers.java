package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import foundry.veil.api.client.render.VeilRenderer;
import foundry.veil.api.client.render.dynamicbuffer.DynamicBufferType;

import net.minecraft.resources.ResourceLocation;

/// Convenience helpers for Veil dynamic render buffers.
public final class DynamicRenderBuffers {

    private DynamicRenderBuffers() {
    }

    /// Requests the given dynamic buffers for this frame. Returns false when
    /// Veil reports the request changed its buffer state; otherwise returns
    /// whether every requested buffer is currently active.
    public static boolean enableForFrame(
            final VeilRenderer renderer,
            final ResourceLocation owner,
            final DynamicBufferType... buffers) {

        RenderSystem.assertOnRenderThreadOrInit();
        // True means the request changed Veil's buffer state this frame, so the buffers are
        // reported as not yet usable.
        if (renderer.enableBuffers(owner, buffers)) {
            return false;
        }
        final var required = DynamicBufferType.encode(buffers);
        // Every requested bit must be active. For example, a required mask of 0b0110 with 0b0100
        // active fails.
        return (renderer.getActiveBuffers() & required) == required;
    }
}
