/*
 * Treats imageWidth by canvasHeight() as a fixed logical canvas whose vanilla origin is pinned at
 * 0,0, and maps it into an on-screen viewport that viewport() recomputes on every call.
 * Background, slot and highlight drawing are wrapped in a translate-and-scale pose, while mouse
 * events are converted to canvas coordinates before subclasses see them through the canvas* hooks.
 * The canvasInput flag tells isHovering whether the coordinates it gets are already local (inside
 * forwarded mouse events) or still screen coordinates (during rendering), so a point is never
 * converted twice. The gui position and size getters report the viewport on screen, not the
 * canvas.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.tablet.TabletLayout;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/**
 * A vanilla container screen drawn in its own fixed canvas, which is scaled to fit the window.
 */
public abstract class ScaledMenuScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {
    /**
     * True only while one of the final mouse handlers is forwarding already-converted coordinates.
     */
    private boolean canvasInput;

    protected ScaledMenuScreen(M menu, Inventory inv, Component title,
                               int logicalWidth, int logicalHeight) {
        super(menu, inv, title); imageWidth = logicalWidth; imageHeight = logicalHeight;
    }

    /**
     * Zero offsets keep vanilla slot positions canvas-relative; the pose in canvasPose supplies
     * the on-screen offset.
     */
    @Override protected void init() { super.init(); leftPos = 0; topPos = 0; }
    /** Override when the canvas height differs from the initial image height. */
    protected int canvasHeight() { return imageHeight; }

    /** Preferred on-screen size of the canvas, shrunk uniformly to fit the window; null fits the canvas itself. */
    protected TabletLayout preferredCanvasSize() { return null; }

    public final TabletLayout.Bounds viewport() {
        TabletLayout authored = preferredCanvasSize();
        if (authored != null) {
            // Fits the preferred size into the window minus an 8-pixel margin per side, never
            // enlarging past 1; e.g. 400x300 in a 300x400 window gives min(284/400, 384/300) =
            // 0.71, a 284x213 view centred at (8, 93).
            double scale = Math.min(1, Math.min(Math.max(1, width - 16) / (double) authored.logicalWidth(),
                Math.max(1, height - 16) / (double) authored.logicalHeight()));
            int viewWidth = Math.max(1, (int) Math.round(authored.logicalWidth() * scale));
            int viewHeight = Math.max(1, (int) Math.round(authored.logicalHeight() * scale));
            // The scale factors are taken against imageWidth and canvasHeight(), not the preferred
            // size, so the canvas is stretched to fill the viewport even if the two aspect ratios
            // differ.
            return new TabletLayout.Bounds((width - viewWidth) / 2, (height - viewHeight) / 2,
                viewWidth, viewHeight, viewWidth / (double) imageWidth, viewHeight / (double) canvasHeight());
        }
        return new TabletLayout(imageWidth, canvasHeight()).fit(8, 8, Math.max(1, width - 16), Math.max(1, height - 16));
    }

    @Override public int getGuiLeft() { return viewport().left(); }
    @Override public int getGuiTop() { return viewport().top(); }
    @Override public int getXSize() { return viewport().width(); }
    @Override public int getYSize() { return viewport().height(); }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Refreshed every frame so vanilla rendering sees the current canvas height.
        imageHeight = canvasHeight();
        // A full-window gradient is drawn behind everything before vanilla rendering.
        graphics.fillGradient(0, 0, width, height, -536540912, -536013792);
        super.render(graphics, mouseX, mouseY, delta);
        renderTooltip(graphics, mouseX, mouseY);
    }

    private void canvasPose(GuiGraphics graphics, Runnable draw) {
        var view = viewport();
        graphics.pose().pushPose();
        // The finally keeps the pose stack balanced even if drawing throws.
        try {
            graphics.pose().translate(view.left(), view.top(), 0);
            graphics.pose().scale((float) view.scaleX(), (float) view.scaleY(), 1);
            draw.run();
        } finally {
            graphics.pose().popPose();
        }
    }

    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // renderBg gets mouse coordinates already in canvas space, matching the pose it is drawn
        // under.
        canvasPose(graphics, () -> renderBg(graphics, delta, (int) localX(mouseX), (int) localY(mouseY)));
    }

    @Override protected void renderSlot(GuiGraphics graphics, Slot slot) {
        canvasPose(graphics, () -> super.renderSlot(graphics, slot));
    }

    @Override protected void renderSlotHighlight(GuiGraphics graphics, Slot slot, int mouseX, int mouseY,
                                                 float delta) {
        canvasPose(graphics, () -> super.renderSlotHighlight(graphics, slot, (int) localX(mouseX),
            (int) localY(mouseY), delta));
    }

    @Override protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        // During rendering the mouse is still in screen space and is converted here; inside
        // forwarded events it is already local.
        return super.isHovering(x, y, width, height, canvasInput ? mouseX : localX(mouseX), canvasInput ? mouseY : localY(mouseY));
    }

    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The vanilla title and inventory labels are not drawn.
    }

    @Override public final boolean mouseClicked(double mouseX, double mouseY, int button) {
        canvasInput = true;
        // The flag is cleared in finally so an exception in a subclass cannot leave later
        // rendering treating screen coordinates as local.
        try { return canvasClicked(localX(mouseX), localY(mouseY), button); }
        finally { canvasInput = false; }
    }

    /**
     * The default passes the canvas coordinates to vanilla handling; subclasses override this
     * instead of the final mouseClicked.
     */
    protected boolean canvasClicked(double x, double y, int button) { return super.mouseClicked(x, y, button); }

    @Override public final boolean mouseReleased(double mouseX, double mouseY, int button) {
        canvasInput = true;
        try { return canvasReleased(localX(mouseX), localY(mouseY), button); }
        finally { canvasInput = false; }
    }

    protected boolean canvasReleased(double x, double y, int button) {
        return super.mouseReleased(x, y, button);
    }

    @Override public final boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        canvasInput = true;
        // Deltas are scaled too, e.g. a 10-pixel drag at scale 0.5 becomes 20 canvas units.
        try { return canvasDragged(localX(mouseX), localY(mouseY), button, dx / viewport().scaleX(),
            dy / viewport().scaleY()); }
        finally { canvasInput = false; }
    }

    protected boolean canvasDragged(double x, double y, int button, double dx, double dy) {
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override public final boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        canvasInput = true;
        try { return canvasScrolled(localX(mouseX), localY(mouseY), dx, dy); }
        finally { canvasInput = false; }
    }

    protected boolean canvasScrolled(double x, double y, double dx, double dy) {
        return super.mouseScrolled(x, y, dx, dy);
    }

    private double localX(double mouseX) {
        var view = viewport();
        // Inverse of the pose in canvasPose, where screen x = left + local x * scaleX.
        return (mouseX - view.left()) / view.scaleX();
    }

    private double localY(double mouseY) {
        var view = viewport();
        return (mouseY - view.top()) / view.scaleY();
    }
}
