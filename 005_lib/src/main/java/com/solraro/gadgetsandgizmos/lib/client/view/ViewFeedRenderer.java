/*
 * Draws a live camera view either into a 2D GUI box or onto an in-world surface. When the scene
 * renderer reports that nothing was drawn, it falls back to an opaque dark backing with a centered
 * status message. The GUI path and the surface paths share background and placeholder, which paint
 * through a HudWidgetRenderer.Canvas in box-local coordinates starting at 0,0, so callers
 * translate the pose to the box corner first. Every entry point returns without drawing while
 * HologramRenderScope reports active or when the box has no area.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.client.render.HologramRenderScope;
import com.solraro.gadgetsandgizmos.lib.client.render.StyledText;
import com.solraro.gadgetsandgizmos.lib.client.ui.HudWidgetRenderer;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/// Shared live-view presentation for GUI boxes and in-world surfaces.
public final class ViewFeedRenderer {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ViewFeedRenderer() {
    }

    /// Draws the fitted view into a 2D GUI box over an opaque backing, or a
    /// placeholder message when the view did not render.
    public static void draw(
            GuiGraphics graphics,
            Font font,
            @Nullable ViewReference reference,
            int x,
            int y,
            int width,
            int height
    ) {
        // Nothing at all is drawn here, not even the backing, when the scope is active or either
        // size is zero or negative.
        if (HologramRenderScope.isActive() || width <= 0 || height <= 0) return;
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        background(HudWidgetRenderer.gui(graphics, font), width, height);
        graphics.pose().popPose();
        // Flushing here submits the backing's buffered geometry before the scene starts drawing,
        // so the scene is drawn after the backing.
        graphics.flush();
        graphics.pose().pushPose();
        boolean rendered;
        // The try/finally keeps the pose stack balanced even if the scene renderer throws;
        // rendered is false for a null reference without calling the scene renderer at all.
        try {
            graphics.pose().translate(x, y, 0);
            rendered = reference != null
                    && ViewSceneRenderer.drawFitted(reference, width, height, 0.0F, graphics.pose(), graphics.bufferSource());
            graphics.flush();
        } finally {
            graphics.pose().popPose();
        }
        // On success the placeholder is skipped; otherwise the status text is drawn over the
        // backing already in place.
        if (rendered) return;
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        placeholder(HudWidgetRenderer.gui(graphics, font), font, reference, width, height);
        graphics.pose().popPose();
    }

    /// Fills the whole box with the opaque backing color.
    public static void background(HudWidgetRenderer.Canvas canvas, int width, int height) {
        canvas.quad(0, 0, 0, height, width, height, width, 0, 0xFF101A20, 0);
    }

    /**
     * A null reference gives "Camera unavailable" and any non-null reference gives "Waiting for
     * camera", so callers can tell a missing camera from one that did not render.
     */
    public static Component unavailableMessage(@Nullable ViewReference reference) {
        return Component.literal(reference == null ? "Camera unavailable" : "Waiting for camera");
    }

    /// Centers the wrapped unavailable message, scaled down to fit the height.
    public static void placeholder(
            HudWidgetRenderer.Canvas canvas,
            Font font,
            @Nullable ViewReference reference,
            int width,
            int height
    ) {
        // A box shorter than one font line gets no text; for example, with a line height of 9 a
        // 6-pixel box stays blank.
        if (height < font.lineHeight) return;
        // The wrap width leaves 4 pixels on each side, and it is never less than 1 so very narrow
        // boxes still wrap.
        var lines = StyledText.wrap(font, unavailableMessage(reference).getString(), "regular", Math.max(1, width - 8));
        // Text is only ever shrunk, never enlarged. With 2 wrapped lines of height 9 in a 12-pixel
        // box, the scale is 12/18 ≈ 0.67, each line becomes 6 high and the block starts at y 0. In
        // a 40-pixel box the scale stays 1 and the block starts at (40 - 18) / 2 = 11.
        float scale = Math.min(1, height / (float) Math.max(1, lines.size() * font.lineHeight));
        double lineHeight = font.lineHeight * scale;
        double y = (height - lines.size() * lineHeight) / 2;
        for (int i = 0; i < lines.size(); i++) {
            var line = lines.get(i);
            // Each line is centered horizontally by its scaled width.
            canvas.text(line, (width - font.width(line) * scale) / 2, y + i * lineHeight, scale, 0xFFB2C7D0);
        }
    }

    /// Draws the visible part of the fitted scene; returns false when nothing
    /// was drawn.
    public static boolean drawSurface(
            @Nullable ViewReference reference,
            int width,
            int height,
            float z,
            PoseStack pose,
            MultiBufferSource bufferSource
    ) {
        // The checks short-circuit, so drawVisibleFitted is only reached with a non-null reference
        // and a positive size. This overload never paints a backing or placeholder.
        return !HologramRenderScope.isActive()
                && reference != null
                && width > 0
                && height > 0
                && ViewSceneRenderer.drawVisibleFitted(reference, width, height, z, pose, bufferSource);
    }

    /// Emissive overload at full brightness.
    public static boolean drawSurface(
            HudWidgetRenderer.Canvas canvas,
            Font font,
            @Nullable ViewReference reference,
            int width,
            int height,
            float z,
            PoseStack pose,
            MultiBufferSource bufferSource
    ) {
        return drawSurface(canvas, font, reference, width, height, z, pose, bufferSource, true, 0xF000F0);
    }

    /// Draws the view on a surface, or the backing and placeholder when it did
    /// not render. After a successful render the margins around the fitted
    /// viewport are filled with the backing color.
    public static boolean drawSurface(
            HudWidgetRenderer.Canvas canvas,
            Font font,
            @Nullable ViewReference reference,
            int width,
            int height,
            float z,
            PoseStack pose,
            MultiBufferSource buffers,
            boolean emissive,
            int packedVisibleLight
    ) {
        if (HologramRenderScope.isActive() || width <= 0 || height <= 0) return false;
        // The emissive path delegates to the lighting-free overload. The other path passes
        // packedVisibleLight through and also yields false for a null reference.
        boolean rendered = emissive
                ? drawSurface(reference, width, height, z, pose, buffers)
                : reference != null && ViewSceneRenderer.drawVisibleFitted(reference, width, height, z, pose, buffers, packedVisibleLight);
        if (!rendered) {
            background(canvas, width, height);
            placeholder(canvas, font, reference, width, height);
            return false;
        }
        // reference is non-null here because both branches yield false for null. The margins are
        // four bars: top and bottom span the full width, while left and right span only the
        // viewport's height, so no corner is painted twice. For example, a 100×60 surface with
        // viewport x 10, y 0, width 80, height 60 gets only a left bar from 0 to 10 and a right
        // bar from 90 to 100.
        var viewport = ViewSceneRenderer.fittedViewport(reference, width, height);
        double viewX2 = viewport.x() + viewport.width();
        double viewY2 = viewport.y() + viewport.height();
        if (viewport.y() > 0) canvas.quad(0, 0, 0, viewport.y(), width, viewport.y(), width, 0, 0xFF101A20, 0);
        if (viewY2 < height) canvas.quad(0, viewY2, 0, height, width, height, width, viewY2, 0xFF101A20, 0);
        if (viewport.x() > 0) canvas.quad(0, viewport.y(), 0, viewY2, viewport.x(), viewY2, viewport.x(), viewport.y(), 0xFF101A20, 0);
        if (viewX2 < width) canvas.quad(viewX2, viewport.y(), viewX2, viewY2, width, viewY2, width, viewport.y(), 0xFF101A20, 0);
        return true;
    }
}
