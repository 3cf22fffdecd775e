/*
 * Draws profile head items by replacing the stack with the head stack the item provides and
 * passing it to the game's shared item block entity renderer with the same context, pose and
 * lighting. Stacks of any other item draw nothing.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.item.ProfileHeadItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/** Renders profile head items as the head stack they provide, through Minecraft's item block entity renderer. */
public final class ProfileHeadItemRenderer extends BlockEntityWithoutLevelRenderer {
    public ProfileHeadItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    public static IClientItemExtensions extensions() {
        return new IClientItemExtensions() {
            // Created on the first getCustomRenderer call and reused afterwards by this extensions
            // instance.
            private ProfileHeadItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new ProfileHeadItemRenderer();
                }
                return renderer;
            }
        };
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
            MultiBufferSource buffer, int packedLight, int packedOverlay) {
        if (!(stack.getItem() instanceof ProfileHeadItem item)) {
            return;
        }
        Minecraft.getInstance().getItemRenderer().getBlockEntityRenderer()
                .renderByItem(item.headStack(stack), context, pose, buffer, packedLight, packedOverlay);
    }
}
