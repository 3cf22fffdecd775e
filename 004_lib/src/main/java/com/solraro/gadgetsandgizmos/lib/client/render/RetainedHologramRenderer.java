/*
 * Lets hologram renderers draw with a given pose, buffers, light and overlay; close does nothing
 * unless an implementation overrides it.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

/** A hologram renderer that may keep recorded geometry between frames. */
public interface RetainedHologramRenderer extends AutoCloseable {
    void render(float partialTick, PoseStack poses, MultiBufferSource buffers, int light, int overlay);

    @Override
    default void close() {
    }
}
