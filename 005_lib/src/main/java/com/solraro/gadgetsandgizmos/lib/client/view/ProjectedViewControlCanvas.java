/*
 * Paints view controls onto an in-world surface: fills become lit quads of one texture tinted by
 * their colour and text is drawn in batch, both through the pose current at each call, at depth z
 * and with the given light. Each layer sits a little nearer the viewer (more negative z) than the
 * one below, so knobs and glyphs stay above the panel they lie on.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solraro.gadgetsandgizmos.lib.client.render.LitSurfaceRenderTypes;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** A view-control canvas projected onto a surface in the world. */
public final class ProjectedViewControlCanvas implements ViewControlPanel.Canvas {
    /** Depth between layers, toward the viewer. */
    static final float LAYER_STEP = 0.01F;

    private final PoseStack stack;
    private final MultiBufferSource buffers;
    private final ResourceLocation texture;
    private final float z;
    private final int light;

    public ProjectedViewControlCanvas(PoseStack stack, MultiBufferSource buffers, ResourceLocation texture, float z, int light) {
        this.stack = stack;
        this.buffers = buffers;
        this.texture = texture;
        this.z = z;
        this.light = light;
    }

    @Override
    public ViewControlPanel.Canvas layer(int index) {
        return index == 0 ? this : new ProjectedViewControlCanvas(stack, buffers, texture, z - index * LAYER_STEP, light);
    }

    @Override
    public void fill(int left, int top, int right, int bottom, int color) {
        if (left == right || top == bottom) {
            return;
        }
        VertexConsumer vertices = buffers.getBuffer(LitSurfaceRenderTypes.texture(texture));
        Matrix4f matrix = stack.last().pose();
        vertices.addVertex(matrix, left, top, z).setColor(color).setUv(0, 0).setLight(light);
        vertices.addVertex(matrix, left, bottom, z).setColor(color).setUv(0, 1).setLight(light);
        vertices.addVertex(matrix, right, bottom, z).setColor(color).setUv(1, 1).setLight(light);
        vertices.addVertex(matrix, right, top, z).setColor(color).setUv(1, 0).setLight(light);
    }

    @Override
    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        // Text goes half a layer nearer than the fills at this depth, so it is never hidden by them.
        Matrix4f matrix = new Matrix4f(stack.last().pose()).translate(0, 0, z - LAYER_STEP / 2);
        font.drawInBatch(text, x, y, color, shadow, matrix, buffers, Font.DisplayMode.NORMAL, 0, light);
    }
}
