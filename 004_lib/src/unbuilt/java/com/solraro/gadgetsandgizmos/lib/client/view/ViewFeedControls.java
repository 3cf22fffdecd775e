/*
 * Draws a control overlay over a camera feed and passes its clicks and drags to a
 * ViewControlPanel. Each render or renderSurface call first goes through prepare, which either
 * binds the panel to the resolved source and recomputes the layout, or clears both. The mouse
 * handlers act only while the last prepare succeeded. The overlay is laid out in virtual units
 * fitted to 640 by 360 and scaled to the real size, and every panel callback reaches the caller's
 * BiConsumer tagged with a ViewControlAction.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.view.ControlledViewSource;
import com.solraro.gadgetsandgizmos.lib.view.ViewControlAction;
import com.solraro.gadgetsandgizmos.lib.view.ViewControlInput;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;
import com.solraro.gadgetsandgizmos.lib.view.ViewSource;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public final class ViewFeedControls {
    /**
     * Scale from virtual to real units, plus the virtual width and height the overlay is laid out
     * in.
     */
    public record Layout(float scale, int width, int height) {}

    private final ViewControlPanel controls = new ViewControlPanel();
    /**
     * Default before any successful prepare; 640 by 360 gives scale 1.
     */
    private Layout layout = layout(640, 360);
    /**
     * Non-null only while the last prepare found a controllable source, and the press and drag
     * handlers are gated on it.
     */
    private ViewReference source;

    public static Layout layout(int width, int height) {
        // The axis that limits fitting 640 by 360 sets the scale: 1280 by 720 gives scale 2 and a
        // 640 by 360 layout, while 320 by 360 gives scale 0.5 and a 640 by 720 layout.
        float scale = Math.min(Math.max(1, width) / 640f, Math.max(1, height) / 360f);
        // Clamping to 1 keeps a zero or negative size from yielding an empty layout.
        return new Layout(scale, Math.max(1, Math.round(width / scale)), Math.max(1, Math.round(height / scale)));
    }

    public void render(GuiGraphics graphics, Font font, ViewReference ref, int x, int y, int width, int height,
            BiConsumer<ViewControlAction, ViewControlInput> actions) {
        ControlledViewSource camera = prepare(ref, width, height, actions);
        if (camera == null) {
            return;
        }
        // Flush what is already batched so it is drawn before the overlay, which sits at z 1 above
        // it.
        graphics.flush();
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(x, y, 1f);
            graphics.pose().scale(layout.scale(), layout.scale(), 1f);
            controls.renderOverlay(graphics, font, 0, 0, layout.width(), layout.height(), camera.viewControlState(),
                    input -> actions.accept(ViewControlAction.CONTROL, input));
            // Draws the overlay now instead of leaving it batched with later GUI content.
            graphics.flush();
        } finally {
            graphics.pose().popPose();
        }
    }

    public void renderSurface(Font font, ViewReference ref, int width, int height, float z, PoseStack stack,
            MultiBufferSource buffers, BiConsumer<ViewControlAction, ViewControlInput> actions) {
        ControlledViewSource camera = prepare(ref, width, height, actions);
        if (camera == null) {
            return;
        }
        stack.pushPose();
        try {
            stack.scale(layout.scale(), layout.scale(), 1f);
            // The projected canvas draws with a white texture at depth z − 0.2, offset from the
            // surface's own z.
            controls.renderOverlay(new ProjectedViewControlCanvas(stack, buffers, ResourceLocation.withDefaultNamespace("textures/misc/white.png"), z - 0.2f), font, 0, 0,
                    layout.width(), layout.height(), camera.viewControlState(),
                    input -> actions.accept(ViewControlAction.CONTROL, input));
        } finally {
            stack.popPose();
        }
    }

    public boolean mouseClicked(double x, double y, int button) {
        // x and y are fractions of the feed area and are turned into layout units here: 0.5, 0.5
        // on a 640 by 360 layout becomes 320, 180.
        return source != null && controls.mouseClicked(x * layout.width(), y * layout.height(), button);
    }

    public boolean mouseDragged(double x, double y) {
        return source != null && controls.mouseDragged(x * layout.width(), y * layout.height());
    }

    public boolean isDragging() {
        return controls.isDragging();
    }

    /**
     * Release is not gated on source, so the panel still receives it after the source was cleared.
     */
    public void mouseReleased() {
        controls.mouseReleased();
    }

    private ControlledViewSource prepare(ViewReference ref, int width, int height, BiConsumer<ViewControlAction, ViewControlInput> actions) {
        // Resolves against the client's current level; a null reference counts as no source.
        ViewSource resolved = ref == null ? null : ref.resolve(Minecraft.getInstance().level);
        // Only a ControlledViewSource gets controls, and a zero or negative area also clears the
        // panel.
        if (!(resolved instanceof ControlledViewSource camera) || width <= 0 || height <= 0) {
            controls.setSource(null);
            source = null;
            return null;
        }
        source = ref;
        controls.setSource(ref);
        layout = layout(width, height);
        // Actions are rebound on every prepare so they always call the BiConsumer from the latest
        // render call.
        controls.setTakeControlAction(() -> actions.accept(ViewControlAction.TAKE_CONTROL, null));
        controls.setInteractAction(() -> actions.accept(ViewControlAction.INTERACT, null));
        return camera;
    }
}
