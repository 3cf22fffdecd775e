/*
 * Draws a single item stack so that its model's bounding box sits on a planar surface of a parent
 * model, pushed in by a given fraction. It first looks up the shared geometry for the item model.
 * It then builds a fitting transform from the surface, that box, the fraction and the face.
 * Finally it draws the item's baked model with that transform applied, inside a balanced pose push
 * and pop.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.client.model.ModelGeometry;
import com.solraro.gadgetsandgizmos.lib.geometry.ModelInsertionPose;
import com.solraro.gadgetsandgizmos.lib.geometry.PlanarSurface;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Renders one item with its model boundary fitted to a parent model surface.
 */
public final class InsertedItemRenderer {
    /**
     * Static helper only, so it cannot be instantiated.
     */
    private InsertedItemRenderer() {}

    /**
     * Renders {@code stack} over {@code slot}.
     */
    public static void render(ItemStack stack, ResourceLocation itemModel, PlanarSurface slot,
            Direction slotFace, double insertedFraction, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // An empty stack or a missing surface draws nothing and leaves the pose stack untouched.
        if (stack.isEmpty() || slot == null) {
            return;
        }

        // Resolve the shared model boundary first; items without published geometry are not rendered.
        VoxelShape itemBounds = ModelGeometry.shape(itemModel);
        if (itemBounds == null || itemBounds.isEmpty()) {
            return;
        }

        // The push and pop sit in try/finally, so the caller's pose stack is restored even if
        // fitting or drawing throws. Without that, every later draw would inherit the fitted
        // transform.
        poseStack.pushPose();
        try {
            // Match the item's local model boundary to the:
            //   - target model surface,
            //   - requested insertion depth.
            poseStack.mulPose(ModelInsertionPose.fit(slot, itemBounds.bounds(), insertedFraction, slotFace));

            // Render without any item display transform.
            BakedModel item = Minecraft.getInstance().getItemRenderer().getModel(stack, null, null, 0);
            ModelParts.renderInventoryFoil(item, stack, ItemDisplayContext.NONE, poseStack,
                    buffer, packedLight, packedOverlay);
        } finally {
            poseStack.popPose();
        }
    }
}
