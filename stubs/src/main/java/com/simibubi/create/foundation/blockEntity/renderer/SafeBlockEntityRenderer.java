// Stand-in for Create: a block entity renderer that skips block entities with no level or an air block, written from this project's calls; not the real API.
package com.simibubi.create.foundation.blockEntity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class SafeBlockEntityRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {
    @Override
    public void render(T blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        if (isInvalid(blockEntity)) {
            return;
        }
        renderSafe(blockEntity, partialTicks, poseStack, buffers, light, overlay);
    }

    protected abstract void renderSafe(T blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int light,
            int overlay);

    /** A block entity outside a level or on an air block is not drawn. */
    public boolean isInvalid(T blockEntity) {
        return blockEntity.getLevel() == null || blockEntity.getBlockState().isAir();
    }
}
