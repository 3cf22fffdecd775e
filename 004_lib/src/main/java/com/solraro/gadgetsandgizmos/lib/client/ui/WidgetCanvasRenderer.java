/*
 * Draws the elements of a widget graph value by setting up a pose transform and calling a
 * caller-supplied painter once per element. preview fits the canvas and an optional frame into a
 * screen rectangle under nested scissors. It then calls render, which applies the projection's
 * rotation and scale, resolves each element's layout, and hands the painter a pose already moved
 * to that element. Every pose push is paired with a pop in a finally block, so an exception leaves
 * the stack balanced.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.display.WidgetCanvasProjection;
import com.solraro.gadgetsandgizmos.lib.display.WidgetElementLayout;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.graph.GraphWidgetValue;

import java.util.function.UnaryOperator;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Draws the elements of a widget canvas through the GUI pose stack. */
public final class WidgetCanvasRenderer {
    private WidgetCanvasRenderer() {}

    @FunctionalInterface
    public interface ElementPainter {
        /**
         * render passes the element's resolved bounds width and height here, not the canvas size.
         */
        void draw(CompoundTag element, int canvasWidth, int canvasHeight);
    }

    public record Frame(int left, int top, int right, int bottom) {
        public static final Frame NONE = new Frame(0, 0, 0, 0);
        /**
         * Negative insets are rejected at construction.
         */
        public Frame { if (left < 0 || top < 0 || right < 0 || bottom < 0) throw new IllegalArgumentException("Frame insets must be nonnegative"); }
    }
    /**
     * Draws in the fitted and scaled space, whose origin is the outer top-left of the frame; it
     * receives the canvas size.
     */
    @FunctionalInterface public interface FramePainter { void draw(GuiGraphics graphics, int canvasWidth, int canvasHeight); }

    public static boolean preview(GuiGraphics graphics, GraphValue value, int x, int y, int width, int height,
                                  ElementPainter painter) {
        // No frame and a no-op frame painter.
        return preview(graphics, value, x, y, width, height, Frame.NONE, (ctx, w, h) -> {}, painter);
    }

    /**
     * Fits the widget canvas plus its frame into the given area and draws it.
     * @return false when {@code value} is not a widget or the area is empty
     */
    public static boolean preview(GuiGraphics graphics, GraphValue value, int x, int y, int width, int height,
                                  Frame frame, FramePainter framePainter, ElementPainter painter) {
        // Returns false without drawing anything.
        if (value == null || !"widget".equals(value.type()) || width <= 0 || height <= 0) return false;
        CompoundTag payload = GraphWidgetValue.payload(value);
        int canvasWidth = WidgetCanvasProjection.canvasWidth(payload);
        int canvasHeight = WidgetCanvasProjection.canvasHeight(payload);
        // Insets are added before fitting; a 100x50 canvas with a 4 px frame on every side is
        // fitted as 108x58.
        int totalWidth = canvasWidth + frame.left() + frame.right();
        int totalHeight = canvasHeight + frame.top() + frame.bottom();
        GuiCanvasTransform fit = GuiCanvasTransform.fit(
                totalWidth, totalHeight, width, height, 0, Float.MAX_VALUE);
        // The outer scissor limits everything to the target rectangle and is closed automatically
        // by try-with-resources.
        try (GuiPoseScissor clip = GuiPoseScissor.push(graphics, x, y, x + width, y + height)) {
            graphics.pose().pushPose();
            try {
                graphics.pose().translate(x + fit.x(), y + fit.y(), 0);
                graphics.pose().scale(fit.scale(), fit.scale(), 1);
                // The frame is drawn before the canvas clip so it may cover the insets around the canvas.
                framePainter.draw(graphics, canvasWidth, canvasHeight);
                // Inner clip keeps elements inside the canvas area.
                try (GuiPoseScissor contentClip = GuiPoseScissor.push(
                        graphics, frame.left(), frame.top(), frame.left() + canvasWidth, frame.top() + canvasHeight)) {
                        // Places the canvas at the frame inset inside the space that is already
                        // scaled.
                        WidgetCanvasProjection.Layout projection = new WidgetCanvasProjection.Layout(
                                frame.left(), frame.top(), 0, canvasWidth, canvasHeight, canvasWidth, canvasHeight, 0);
                        // The payload's Constrain flag is passed on to each element's layout;
                        // preview does not remap elements.
                        render(graphics.pose(), projection, payload.getList("WidgetElements", Tag.TAG_COMPOUND),
                                payload.getBoolean("Constrain"), UnaryOperator.identity(), painter);
                }
            } finally { graphics.pose().popPose(); }
        }
        return true;
    }

    /**
     * Renders elements in list order within the canvas pose state; hidden elements are skipped.
     *
     * @param resolver maps each element copy before drawing; a null result skips the element
     */
    public static void render(PoseStack poses, WidgetCanvasProjection.Layout projection,
                              ListTag elements, boolean constrain, UnaryOperator<CompoundTag> resolver,
                              ElementPainter painter) {
        poses.pushPose();
        try {
            // Rotate around the canvas center, then scale from its top-left corner.
            poses.translate(projection.x() + projection.width() / 2.0,
                    projection.y() + projection.height() / 2.0, projection.z());
            // The pose first moves to the canvas centre, rotates, then moves back, so rotation
            // pivots on the centre. The scale is applied last, so element coordinates are scaled
            // from the canvas top-left. With rotation 0, this reduces to a plain translation to x,
            // y.
            poses.mulPose(Axis.ZP.rotationDegrees((float) projection.rotation()));
            poses.translate(-projection.width() / 2.0, -projection.height() / 2.0, 0);
            poses.scale((float) projection.scaleX(), (float) projection.scaleY(), 1);
            for (int index = 0; index < elements.size(); index++) {
                // The copy lets the resolver change the element without altering the list's tags.
                CompoundTag element = resolver.apply(elements.getCompound(index).copy());
                // An element without a Visible key is drawn; only an explicit false hides it.
                if (element == null || (element.contains("Visible") && !element.getBoolean("Visible"))) continue;
                // Layout is resolved against the canvas size, not the projected size.
                WidgetElementLayout.Element layout = WidgetElementLayout.resolve(element,
                        projection.canvasWidth(), projection.canvasHeight(), constrain);
                poses.pushPose();
                try {
                    // The per-element transform has its own push, so it never carries over to the
                    // next element.
                    HudWidgetRenderer.transform(poses, layout);
                    painter.draw(element, layout.bounds().width(), layout.bounds().height());
                } finally { poses.popPose(); }
            }
        } finally { poses.popPose(); }
    }
}
