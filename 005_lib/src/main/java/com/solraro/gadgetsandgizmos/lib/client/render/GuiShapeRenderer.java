/*
 * Draws rectangles, top-rounded rectangles, circles, diamonds and blurred shadows, each as a
 * single feathered quad whose coverage is left to the gui_shape shader. Every public method
 * funnels into shape, which packs size, radius and mode into vertex attributes in eighths of a
 * unit. It also enlarges the quad by a feather margin. registerShader must run before drawing,
 * because the render type reads the shader field lazily. withRasterScale lets a caller override,
 * on the current thread, the GUI scale used to size that margin.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;

/**
 * Draws anti-aliased GUI shapes with the gadgetsngizmos:gui_shape shader.
 */
public final class GuiShapeRenderer extends RenderStateShard {
    private static final ResourceLocation SHADER_ID = ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "gui_shape");
    private static ShaderInstance shader;
    /**
     * Quads in the NEW_ENTITY format, blended translucently, depth-tested with LEQUAL and drawn
     * with culling off so either winding shows.
     */
    private static final RenderType TYPE = RenderType.create("gadgetsngizmos_gui_shape", DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS, 1536, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(new ShaderStateShard(() -> shader))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));
    /**
     * Per-thread horizontal and vertical pixels-per-unit override; when unset, the window's GUI
     * scale is used for both axes.
     */
    private static final ThreadLocal<double[]> RASTER = new ThreadLocal<>();

    /**
     * Extends RenderStateShard to reach its protected shard constants; this constructor is never
     * called here.
     */
    private GuiShapeRenderer() {
        super("gadgetsngizmos_gui_shape", () -> {}, () -> {});
    }

    public static void registerShader(RegisterShadersEvent evt) throws IOException {
        evt.registerShader(new ShaderInstance(evt.getResourceProvider(), SHADER_ID, DefaultVertexFormat.NEW_ENTITY),
                val -> shader = val);
    }

    public static void withRasterScale(double x, double y, Runnable draw) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || x <= 0 || y <= 0)
            throw new IllegalArgumentException("Invalid GUI raster scale");
        // The previous scale is restored afterwards so nested calls unwind correctly. The
        // thread-local is removed when there was none.
        double[] prev = RASTER.get();
        RASTER.set(new double[]{ x, y });
        try { draw.run(); } finally {
            if (prev == null) RASTER.remove();
            else RASTER.set(prev);
        }
    }

    public static void roundedRect(GuiGraphics g, double x, double y, double w, double h, double r, int color) {
        shape(g, x, y, w, h, r, 0, color);
    }

    /** Rounds only the top pair of corners. */
    public static void topRoundedRect(GuiGraphics g, double x, double y, double w, double h, double r, int color) {
        shape(g, x, y, w, h, r, 1, color);
    }

    public static void circle(GuiGraphics g, double cx, double cy, double radius, int color) {
        shape(g, cx - radius, cy - radius, radius * 2.0, radius * 2.0, radius, 0, color);
    }

    public static void diamond(GuiGraphics g, double cx, double cy, double radius, int color) {
        shape(g, cx - radius, cy - radius, radius * 2.0, radius * 2.0, 0.0, 2, color);
    }

    public static void roundedShadow(GuiGraphics g, double x, double y, double w, double h, double r, double blur, int color) {
        // Blur is clamped to 0..511, stored in eighths and shifted above the two shape bits. For
        // example, blur 2.5 becomes 20 << 2 = 80, which shape decodes back to 2.5.
        shape(g, x, y, w, h, r, (int) Math.round(Math.clamp(blur, 0.0, 511.0) * 8.0) << 2, color);
    }

    private static void shape(GuiGraphics g, double x, double y, double w, double h, double r, int mode, int color) {
        // Zero alpha or a non-positive size draws nothing. Summing the coordinates makes any NaN
        // or infinite input fail one check.
        if (w <= 0.0 || h <= 0.0 || color >>> 24 == 0) return;
        if (!Double.isFinite(x + y + w + h + r)) return;
        double hw = w / 2.0, hh = h / 2.0;
        // Half extents in eighths must fit in a signed 16-bit value, which gives the 8191-unit
        // limit on full width or height.
        int fw = (int) Math.round(hw * 8.0), fh = (int) Math.round(hh * 8.0);
        if (fw > 32767 || fh > 32767) throw new IllegalArgumentException("GUI shape exceeds 8191 units");
        // The radius is clamped to the smaller half extent, so a circle's radius equals both half
        // extents.
        int fr = (int) Math.round(Math.clamp(r, 0.0, Math.min(hw, hh)) * 8.0);
        Matrix4f pose = g.pose().last().pose();
        double[] raster = RASTER.get();
        double scaleX = raster == null ? Minecraft.getInstance().getWindow().getGuiScale() : raster[0];
        double scaleY = raster == null ? scaleX : raster[1];
        // Length of each transformed axis in pixels per unit; the smaller one governs.
        double screenScale = Math.min(
                Math.hypot(pose.m00() * scaleX, pose.m01() * scaleY),
                Math.hypot(pose.m10() * scaleX, pose.m11() * scaleY));
        // The feather is the decoded blur plus at least one unit, or one pixel when a pixel is
        // larger than a unit: at scale 0.5 that adds 2 units.
        double feather = (mode >> 2) / 8.0 + Math.max(1.0, 1.0 / Math.max(0.001, screenScale));
        double ex = hw + feather, ey = hh + feather;
        VertexConsumer vc = g.bufferSource().getBuffer(TYPE);
        // UV carries each corner's offset from the centre; UV1 and UV2 carry the fixed-point half
        // extents, the radius and the mode.
        vertex(vc, pose, x + hw, y + hh, -ex, -ey, fw, fh, fr, mode, color);
        vertex(vc, pose, x + hw, y + hh, -ex, ey, fw, fh, fr, mode, color);
        vertex(vc, pose, x + hw, y + hh, ex, ey, fw, fh, fr, mode, color);
        vertex(vc, pose, x + hw, y + hh, ex, -ey, fw, fh, fr, mode, color);
    }

    private static void vertex(
            VertexConsumer vc, Matrix4f pose, double cx, double cy, double dx, double dy,
            int fw, int fh, int fr, int mode, int color
    ) {
        vc.addVertex(pose, (float) (cx + dx), (float) (cy + dy), 0f)
                .setColor(color).setUv((float) dx, (float) dy).setUv1(fw, fh)
                .setUv2(fr, mode).setNormal(0f, 0f, 1f);
    }
}
