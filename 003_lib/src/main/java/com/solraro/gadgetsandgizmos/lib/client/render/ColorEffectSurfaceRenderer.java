/*
 * Fills a width-by-height rectangle, in the current pose, with colors sampled from a color effect
 * preset. It uses an opaque, depth-tested, culled position-color quad render type. render checks
 * visibility and fetches the buffer, and draw emits either one quad or, for a gradient preset, 64
 * side-by-side strips whose edge colors come from sampling the preset at each edge's horizontal
 * fraction.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.solraro.gadgetsandgizmos.lib.color.ColorEffectPreset;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * Extends RenderStateShard only to reach its protected shard constants, and the private
 * constructor is there just to satisfy the superclass.
 */
public final class ColorEffectSurfaceRenderer extends RenderStateShard {

    /**
     * Number of strips in gradient mode, each costing four vertices, and fewer strips give coarser
     * color steps.
     */
    private static final int GRADIENT_SEGMENTS = 64;

    private static final RenderType SURFACE = RenderType.create(
        "gadgetsngizmos_color_effect_surface",
        DefaultVertexFormat.POSITION_COLOR,
        VertexFormat.Mode.QUADS,
        4096,
        false,
        false,
        RenderType.CompositeState.builder()
            .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
            .setTransparencyState(NO_TRANSPARENCY)
            .setDepthTestState(LEQUAL_DEPTH_TEST)
            .setWriteMaskState(COLOR_DEPTH_WRITE)
            .setCullState(CULL)
            .createCompositeState(false));

    private ColorEffectSurfaceRenderer() {
        super("gadgetsngizmos_color_effect_surface", () -> {}, () -> {});
    }

    public static void render(PoseStack pose, MultiBufferSource buffers,
                              ColorEffectPreset preset, double time,
                              float width, float height) {
        if (!visible(preset, width, height)) return;
        draw(pose.last().pose(), buffers.getBuffer(SURFACE), preset, time,
            width, height);
    }

    private static boolean visible(ColorEffectPreset preset, float width,
                                   float height) {
        // Rejects a null or inactive preset and NaN, infinite, zero or negative sizes, so nothing
        // is drawn over an empty area.
        return preset != null && preset.active()
            && Float.isFinite(width) && Float.isFinite(height)
            && width > 0.0F && height > 0.0F;
    }

    /**
     * Repeats the visibility check because callers can reach this method without going through
     * render.
     */
    static void draw(Matrix4f pose, VertexConsumer vertices,
                     ColorEffectPreset preset, double time,
                     float width, float height) {
        if (!visible(preset, width, height)) return;
        // A non-finite time is replaced by 0 so the preset is always sampled at a finite time.
        if (!Double.isFinite(time)) time = 0.0D;
        int segments = preset.mode() == ColorEffectPreset.Mode.GRADIENT
            ? GRADIENT_SEGMENTS : 1;
        for (int index = 0; index < segments; index++) {
            // With 64 segments, index 3 spans 3/64 = 0.046875 to 4/64 = 0.0625 of the width, and
            // with one segment a single quad spans 0 to 1.
            float start = index / (float) segments;
            float end = (index + 1) / (float) segments;
            // Forcing the top byte to 0xFF makes every vertex fully opaque, whatever alpha the
            // sample returns.
            int left = 0xFF000000
                | preset.sample(time, start, 0);
            int right = 0xFF000000
                | preset.sample(time, end, 0);
            // The vertex order sets the winding that back-face culling keeps, so reordering these
            // four calls can hide the quad from the same viewpoint.
            vertices.addVertex(pose, start * width, 0.0F, 0.0F)
                .setColor(left);
            vertices.addVertex(pose, start * width, height, 0.0F)
                .setColor(left);
            vertices.addVertex(pose, end * width, height, 0.0F)
                .setColor(right);
            vertices.addVertex(pose, end * width, 0.0F, 0.0F)
                .setColor(right);
        }
    }
}
