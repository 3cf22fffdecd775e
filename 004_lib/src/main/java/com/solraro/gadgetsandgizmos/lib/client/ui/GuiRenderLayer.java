/*
 * Scopes a GUI depth layer for try-with-resources: creating one flushes pending draws, pushes a
 * pose and moves it in depth, and close flushes again and pops. The flattened variants also
 * compress depth so deep geometry renders nearly flat, and restoreBackground applies the inverse
 * depth scale of the default flattening.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix3f;

public final class GuiRenderLayer implements AutoCloseable {
    private static final float ITEM_DEPTH_SCALE = 0.001F;

    private final GuiGraphics graphics;

    private GuiRenderLayer(GuiGraphics graphics, float depth) {
        this.graphics = graphics;
        // Flushing first draws everything queued so far with the old pose, before this layer
        // changes it.
        graphics.flush();
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, depth);
    }

    public static GuiRenderLayer push(GuiGraphics graphics, float depth) {
        return new GuiRenderLayer(graphics, depth);
    }

    public static GuiRenderLayer pushFlattened(GuiGraphics graphics, float depth) {
        return pushFlattened(graphics, depth, ITEM_DEPTH_SCALE);
    }

    public static GuiRenderLayer pushFlattened(
            GuiGraphics graphics,
            float depth,
            float depthScale
    ) {
        // A zero, negative or non-finite depth scale is rejected with an exception rather than
        // producing a degenerate pose.
        if (!Float.isFinite(depthScale) || depthScale <= 0.0F) {
            throw new IllegalArgumentException(
                    "GUI depth scale must be positive and finite"
            );
        }
        GuiRenderLayer layer = new GuiRenderLayer(graphics, depth);
        scaleDepth(graphics, depthScale);
        return layer;
    }

    public static GuiRenderLayer restoreBackground(GuiGraphics graphics, float depth) {
        GuiRenderLayer layer = new GuiRenderLayer(graphics, 0.0F);
        float backgroundScale = 1.0F;
        float flattenedScale = ITEM_DEPTH_SCALE;
        // 1 / 0.001 = 1000, the inverse of ITEM_DEPTH_SCALE; the -depth translation is then
        // applied in that stretched space.
        float depthScale = backgroundScale / flattenedScale;
        scaleDepth(graphics, depthScale);
        graphics.pose().translate(0.0F, 0.0F, -depth);
        return layer;
    }

    /**
     * Saving the normal matrix means the depth-only scale does not change the shading directions
     * used for lit geometry.
     */
    private static void scaleDepth(GuiGraphics graphics, float scale) {
        // Keep the normal matrix as it was before the depth-only scale.
        Matrix3f uncorrectedNormal = new Matrix3f(graphics.pose().last().normal());
        graphics.pose().scale(1.0F, 1.0F, scale);
        graphics.pose().last().normal().set(uncorrectedNormal);
    }

    @Override
    public void close() {
        try {
            // The second flush draws this layer's geometry while its pose is still current, and
            // the pop runs even if the flush throws.
            graphics.flush();
        } finally {
            graphics.pose().popPose();
        }
    }
}
