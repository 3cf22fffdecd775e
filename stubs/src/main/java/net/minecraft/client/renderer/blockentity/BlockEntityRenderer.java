// Stand-in for Minecraft client: draws a kind of block entity each frame, written from this project's calls; not the real API.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRenderer<T extends BlockEntity> {
    void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay);

    default boolean shouldRenderOffScreen(T blockEntity) {
        return false;
    }

    default int getViewDistance() {
        return 64;
    }

    /** The box the block entity draws in, for culling (NeoForge): its block by default. */
    default net.minecraft.world.phys.AABB getRenderBoundingBox(T blockEntity) {
        return new net.minecraft.world.phys.AABB(blockEntity.getBlockPos());
    }
}
