/*
 * Makes RenderGeometryCache's vertex writer a Sodium VertexBufferWriter. Each packed block of
 * vertices is decoded by PackedVertexReplay and fed back through this object's VertexConsumer
 * methods, so bulk pushes are recorded the same way as single vertices. The MemoryStack argument
 * is not used.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.solraro.gadgetsandgizmos.lib.client.render.PackedVertexReplay;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;

import org.lwjgl.system.MemoryStack;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Replays Sodium's packed vertex pushes through the cache writer's own vertex methods.
 */
@Mixin(targets = "com.solraro.gadgetsandgizmos.lib.client.render.RenderGeometryCache$Vertices", remap = false)
public abstract class SodiumGeometryCacheWriterMixin implements VertexBufferWriter {
    @Override
    public void push(MemoryStack stack, long pointer, int count, VertexFormat format) {
        PackedVertexReplay.replay((VertexConsumer) this, pointer, count, format);
    }

    /**
     * This runs the same replay as push, under the prefixed method name, so either name reaches
     * the per-vertex path.
     */
    public void sodium$push(MemoryStack stack, long pointer, int count, VertexFormat format) {
        PackedVertexReplay.replay((VertexConsumer) this, pointer, count, format);
    }
}
