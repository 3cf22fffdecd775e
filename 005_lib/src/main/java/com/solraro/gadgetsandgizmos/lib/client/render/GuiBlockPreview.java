/*
 * Draws a block state as a small 3D preview in a GUI: the block model, seen from the usual
 * inventory angle (30 degrees down, 225 degrees around), fitted into a size x size square whose
 * top-left corner is at (x, y), fully lit. Air and null draw nothing.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;

public final class GuiBlockPreview {
    private GuiBlockPreview() {
    }

    public static void render(GuiGraphics graphics, BlockState state, int x, int y, int size) {
        if (graphics == null || state == null || state.isAir() || size <= 0) {
            return;
        }
        PoseStack pose = graphics.pose();
        pose.pushPose();
        try {
            // The centre of the square, pushed forward so the model is drawn over the GUI behind.
            pose.translate(x + size / 2.0F, y + size / 2.0F, 150.0F);
            // A unit cube seen at this angle spans about 1.6 units, so this fills the square; Y is
            // flipped because GUI coordinates grow downward.
            float scale = size / 1.6F;
            pose.scale(scale, -scale, scale);
            pose.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(30.0), (float) Math.toRadians(225.0), 0.0F));
            pose.translate(-0.5F, -0.5F, -0.5F);
            Minecraft.getInstance().getBlockRenderer().renderSingleBlock(state, pose, graphics.bufferSource(),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            graphics.flush();
        } finally {
            pose.popPose();
        }
    }
}
