/*
 * Wraps every renderInto call on Catnip's shade-separating buffers so that vertices go through a
 * PackedVertexBatch whenever one can be acquired for the target consumer.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solraro.gadgetsandgizmos.lib.client.render.PackedVertexBatch;

import net.createmod.catnip.render.ShadeSeparatingSuperByteBuffer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = ShadeSeparatingSuperByteBuffer.class, remap = false)
public abstract class CatnipPackedRenderingMixin {
    @WrapMethod(method = "renderInto")
    private void gadgetsngizmos$batch(PoseStack poses, VertexConsumer consumer, Operation<Void> original) {
        // try-with-resources closes the batch after the original call; when acquire returns null,
        // the original consumer is used directly and nothing is closed.
        try (PackedVertexBatch batch = PackedVertexBatch.acquire(consumer)) {
            original.call(poses, batch == null ? consumer : batch);
        }
    }
}
