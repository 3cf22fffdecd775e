// Stand-in for Minecraft client: the item renderer, written from this project's calls; not the real API.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/** Plain: nothing is drawn. */
public class ItemRenderer {
    private net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer blockEntityRenderer;

    /** The shared renderer for items drawn as block entities. */
    public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getBlockEntityRenderer() {
        if (blockEntityRenderer == null) {
            blockEntityRenderer = new net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer(null, null);
        }
        return blockEntityRenderer;
    }

    /** The buffer for the render type, with the enchantment glint over it when foil is set. */
    public static VertexConsumer getFoilBufferDirect(MultiBufferSource buffers, RenderType type, boolean noEntity, boolean foil) {
        return buffers.getBuffer(type);
    }
    /** The buffer for armor of the render type, with the enchantment glint over it when foil is set. */
    public static VertexConsumer getArmorFoilBuffer(MultiBufferSource buffers, RenderType type, boolean foil) {
        return buffers.getBuffer(type);
    }
    /** The model the stack is drawn with (the stand-in has no item models, so the missing model). */
    public net.minecraft.client.resources.model.BakedModel getModel(net.minecraft.world.item.ItemStack stack,
            net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity, int seed) {
        return net.minecraft.client.Minecraft.getInstance().getModelManager().getMissingModel();
    }
    /** Draws the stack in a display context (plain: nothing is drawn). */
    public void renderStatic(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.ItemDisplayContext context, int light, int overlay,
            com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers,
            net.minecraft.world.level.Level level, int seed) {
    }
}
