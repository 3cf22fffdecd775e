/*
 * Draws a camera feed either as a flat GUI widget or onto a world-space surface. ViewSceneRenderer
 * draws the fitted scene, and HudWidgetRenderer canvases draw the backdrop and a centred status
 * label. Neither path draws anything while HologramRenderScope is active or when the area is
 * empty. When the scene cannot be drawn, the background and placeholder helpers fill the area;
 * when the scene is drawn on a surface, the margins around its fitted viewport are painted in the
 * background colour.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.client.render.HologramRenderScope;
import com.solraro.gadgetsandgizmos.lib.client.render.StyledText;
import com.solraro.gadgetsandgizmos.lib.client.ui.HudWidgetRenderer;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;

import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public final class ViewFeedRenderer {
    private ViewFeedRenderer() {}

    // Draws the feed as a 2D GUI widget: background, fitted scene, and a placeholder if the scene is not ready.
    public static void draw(GuiGraphics graphics, Font font, @Nullable ViewReference ref, int x, int y, int width, int height) {
        // Nothing at all is drawn inside a hologram render scope.
        if (HologramRenderScope.isActive()) {
            return;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        background(HudWidgetRenderer.gui(graphics, font), width, height);
        graphics.pose().popPose();
        // Flush so the background is drawn before the scene renders over it.
        graphics.flush();

        graphics.pose().pushPose();
        boolean rendered;
        try {
            graphics.pose().translate(x, y, 0);
            // A null reference skips the scene and falls through to the placeholder.
            rendered = ref != null && ViewSceneRenderer.drawFitted(ref, width, height, 0, graphics.pose(), graphics.bufferSource());
            graphics.flush();
        } finally {
            // Popped in finally so an exception from drawFitted still leaves the pose stack
            // balanced.
            graphics.pose().popPose();
        }
        if (rendered) {
            return;
        }

        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        placeholder(HudWidgetRenderer.gui(graphics, font), font, ref, width, height);
        graphics.pose().popPose();
    }

    public static void background(HudWidgetRenderer.Canvas canvas, int width, int height) {
        canvas.quad(0, 0, 0, height, width, height, width, 0, 0xFF101A20, 0);
    }

    public static void placeholder(HudWidgetRenderer.Canvas canvas, Font font, @Nullable ViewReference ref, int width, int height) {
        // The label is skipped when the area is shorter than one line of text.
        if (height < font.lineHeight) {
            return;
        }
        // A null reference reads as unavailable, and a non-null one whose scene did not draw reads
        // as waiting; StyledText.fit receives the width as its limit.
        Component label = StyledText.fit(font, ref == null ? "Camera unavailable" : "Waiting for camera", "regular", width);
        // Centred on both axes: width 100 with a 40-wide label gives x 30.
        canvas.text(label, (width - font.width(label)) / 2.0, (height - font.lineHeight) / 2.0, 1.0F, 0xFFB2C7D0);
    }

    // Draws the fitted scene onto a surface in world space; returns whether the scene was drawn.
    public static boolean drawSurface(@Nullable ViewReference ref, int width, int height, float z,
            PoseStack stack, MultiBufferSource buffers) {
        // Short-circuits, so drawVisibleFitted runs only for a non-null reference and a positive
        // area outside hologram scope.
        return !HologramRenderScope.isActive()
                && ref != null && width > 0 && height > 0
                && ViewSceneRenderer.drawVisibleFitted(ref, width, height, z, stack, buffers);
    }

    public static boolean drawSurface(HudWidgetRenderer.Canvas canvas, Font font, @Nullable ViewReference ref,
            int width, int height, float z, PoseStack stack,
            MultiBufferSource buffers) {
        // In these cases it returns false without drawing even the placeholder, unlike when the
        // scene itself fails.
        if (HologramRenderScope.isActive() || width <= 0 || height <= 0) {
            return false;
        }
        // When the scene did not draw, the whole area becomes background plus status label.
        if (!drawSurface(ref, width, height, z, stack, buffers)) {
            background(canvas, width, height);
            placeholder(canvas, font, ref, width, height);
            return false;
        }
        // Fill the edges outside the fitted viewport with the background colour.
        ViewSceneRenderer.Viewport viewport = ViewSceneRenderer.fittedViewport(ref, width, height);
        double right = viewport.x() + viewport.width();
        double bottom = viewport.y() + viewport.height();
        // Top and bottom bands span the full width, while the side bands run only from the
        // viewport's top to its bottom, so no corner is drawn twice. For a 200 by 100 area with a
        // viewport at x 25, width 150, y 0 and height 100, only the two 25-wide side bands are
        // drawn.
        if (viewport.y() > 0) canvas.quad(0, 0, 0, viewport.y(), width, viewport.y(), width, 0, 0xFF101A20, 0);
        if (bottom < height) canvas.quad(0, bottom, 0, height, width, height, width, bottom, 0xFF101A20, 0);
        if (viewport.x() > 0) canvas.quad(0, viewport.y(), 0, bottom, viewport.x(), bottom, viewport.x(), viewport.y(), 0xFF101A20, 0);
        if (right < width) canvas.quad(right, viewport.y(), right, bottom, width, bottom, width, viewport.y(), 0xFF101A20, 0);
        return true;
    }
}
