/*
 * Mixin accessor that exposes a buffer source's private shared byte buffer and its per-render-type
 * fixed buffers, so other code can read them directly.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.util.SequencedMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Direct access to a buffer source's shared and fixed buffers. */
@Mixin(MultiBufferSource.BufferSource.class)
public interface ViewSceneBufferSourceAccess {
    @Accessor("sharedBuffer")
    ByteBufferBuilder gadgetsngizmos$sharedBuffer();

    /**
     * The map is keyed by render type and keeps insertion order.
     */
    @Accessor("fixedBuffers")
    SequencedMap<RenderType, ByteBufferBuilder> gadgetsngizmos$fixedBuffers();
}
