/*
 * Draws widget-canvas elements onto a hologram plane in world space and opens the surfaces those
 * widgets draw on. render moves the pose to the plane center, rotates it to the plane orientation
 * and scales it to canvas pixels, then hands off to WidgetCanvasRenderer. surface chooses an
 * emissive or a lit HudWidgetRenderer surface, both using the same fixed content, layer-step and
 * text depths. The text depth is more negative than the content depth, which keeps text in front.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.display.HologramPlane;

import java.util.function.UnaryOperator;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.joml.Quaternionf;

/**
 * Plane-owned hologram canvas placement and drawing.
 *
 * <p>Content and text use fixed Z layers, with text placed in front of the
 * content.</p>
 */
public final class HologramPlaneCanvasRenderer {
    /** Shared content offset from the plane midpoint. */
    public static final float CONTENT_DEPTH = -0.010F;
    /** Additional separation between stacked canvas primitive layers. */
    public static final float LAYER_STEP = -0.0002F;
    /** Text layer, in front of the content. */
    public static final float TEXT_DEPTH = -0.030F;

    private HologramPlaneCanvasRenderer() {}

    /** Begins an emissive widget surface at the stacked Z layers. */
    public static HudWidgetRenderer.Canvas surface(
            PoseStack poses,
            MultiBufferSource buffers,
            Font font) {
        // The default surface is emissive and uses the same light value that light returns for
        // emissive surfaces.
        return surface(poses, buffers, font, true, 15_728_880);
    }

    /** Returns full-bright light when emissive, otherwise the ambient light. */
    public static int light(boolean emissive, int ambientLight) {
        return emissive ? 15_728_880 : ambientLight;
    }

    /** Begins a widget surface whose lighting matches its model. */
    public static HudWidgetRenderer.Canvas surface(
            PoseStack poses,
            MultiBufferSource buffers,
            Font font,
            boolean emissive,
            int ambientLight) {
        int light = light(emissive, ambientLight);
        // Both branches get the same depth constants, so only the lighting path differs between
        // emissive and lit surfaces.
        return emissive
                ? HudWidgetRenderer.surface(poses, buffers, font,
                        CONTENT_DEPTH, LAYER_STEP, TEXT_DEPTH, light)
                : HudWidgetRenderer.litSurface(poses, buffers, font,
                        CONTENT_DEPTH, LAYER_STEP, TEXT_DEPTH, light);
    }

    /**
     * Draws resolved elements on the placed plane, at 96 canvas pixels per
     * block unit.
     */
    public static void render(
            PoseStack poses,
            HologramPlane plane,
            ListTag elements,
            UnaryOperator<CompoundTag> resolver,
            WidgetCanvasRenderer.ElementPainter painter) {
        poses.pushPose();
        try {
            // Translate, then rotate, then scale: this order makes the scale apply along the
            // plane's own axes at its center.
            poses.translate(plane.center().x, plane.center().y, plane.center().z);
            poses.mulPose(new Quaternionf(plane.orientation()));
            // A scale of 1/96 block per canvas pixel.
            float scale = 0.010416667F;
            // Negating Y makes canvas y grow downward as on screen, and negating Z as well keeps
            // two sign flips, so the transform stays orientation-preserving.
            poses.scale(scale, -scale, -scale);
            WidgetCanvasRenderer.render(poses, plane.canvasLayout(), elements,
                    false, resolver, painter);
        } finally {
            poses.popPose();
        }
    }
}
