// Stand-in for Minecraft client: finds the renderer of each block entity type, written from this project's calls; not the real API.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    /** The renderers by block entity type (what the client's renderer registration fills). */
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    public void register(BlockEntityType<?> type, BlockEntityRenderer<?> renderer) {
        renderers.put(type, renderer);
    }

    /** Draws a block entity as an item would (at the pose origin); drawing is plain in the stand-in. */
    public <E extends BlockEntity> boolean renderItem(E blockEntity, com.mojang.blaze3d.vertex.PoseStack poseStack,
            net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight, int packedOverlay) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer == null) return false;
        renderer.render(blockEntity, 0.0F, poseStack, buffers, packedLight, packedOverlay);
        return true;
    }

    /** The renderer of the block entity's type, or null when it has none. */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }
}
