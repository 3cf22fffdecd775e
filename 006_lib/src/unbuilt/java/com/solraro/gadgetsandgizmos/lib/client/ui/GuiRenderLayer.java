/*
 * Scopes one pose push with a z offset for use in try-with-resources. Batched draws are flushed on
 * entry and on close, so content drawn before or after is not rendered under this layer's
 * transform. Each layer pops one pose entry, so layers must close in the reverse order of
 * creation.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix3f;

public final class GuiRenderLayer implements AutoCloseable {

    private static final float ITEM_DEPTH_SCALE = 0.001F;

    private final GuiGraphics graphics;

    private GuiRenderLayer(GuiGraphics graphics, float depth) {
        this.graphics = graphics;
        graphics.flush();
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, depth);
    }

    public static GuiRenderLayer push(GuiGraphics graphics, float depth) {
        return new GuiRenderLayer(graphics, depth);
    }

    public static GuiRenderLayer pushFlattened(GuiGraphics graphics, float depth) {
        GuiRenderLayer layer = new GuiRenderLayer(graphics, depth);
        // Compresses later z values by 0.001. restoreBackground scales by 1000 and then translates
        // back by the depth.
        scaleDepth(graphics, ITEM_DEPTH_SCALE);
        return layer;
    }

    public static GuiRenderLayer restoreBackground(GuiGraphics graphics, float depth) {
        GuiRenderLayer layer = new GuiRenderLayer(graphics, 0);
        scaleDepth(graphics, 1F / ITEM_DEPTH_SCALE);
        graphics.pose().translate(0, 0, -depth);
        return layer;
    }

    private static void scaleDepth(GuiGraphics graphics, float scale) {
        // Saves the normal matrix and writes it back after the scale, so the depth scale changes
        // only positions.
        Matrix3f normal = new Matrix3f(graphics.pose().last().normal());
        graphics.pose().scale(1, 1, scale);
        graphics.pose().last().normal().set(normal);
    }

    @Override
    public void close() {
        try {
            graphics.flush();
        } finally {
            graphics.pose().popPose();
        }
    }

}
