/*
 * Draws bar gauges for fluids and energy in tablet screens, filling from the left in proportion to
 * amount over capacity. The framed variants draw a border and fill the inner area one pixel in;
 * the Fill variants cover the whole given area without a frame. Fluids are drawn by tiling the
 * fluid's still texture with its tint, clipped to the fill area, and several fluids are laid side
 * by side using the segments that FluidGaugeLayout computes.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

public final class TabletResourceGauge {
    private TabletResourceGauge() {}

    public static void fluid(GuiGraphics graphics, FluidStack stack, long amount, long capacity, int x, int y, int width, int height) {
        frame(graphics, x, y, width, height);
        // The frame is drawn even for an empty or invalid gauge, so the empty bar stays visible.
        if (stack == null || stack.isEmpty() || amount <= 0 || capacity <= 0) return;
        // Width minus 2 leaves one pixel of frame on each side.
        int fill = fillWidth(amount, capacity, width - 2);
        if (fill <= 0) return;
        fluidTexture(graphics, stack, x + 1, y + 1, fill, height - 2);
    }

    /**
     * Nothing is drawn at all below 3px, because the frame would have no inside.
     */
    public static void fluids(GuiGraphics graphics, List<FluidGaugeLayout.FluidAmount> fluids, long capacity, int x, int y, int width, int height) {
        if (width < 3 || height < 3) return;
        frame(graphics, x, y, width, height);
        for (var segment : FluidGaugeLayout.segments(fluids, capacity, width - 2)) {
            if (segment.width() <= 0) continue;
            // Segment offsets are relative to the inner area, hence the extra one pixel inward.
            fluidTexture(graphics, segment.contents().fluid(), x + 1 + segment.offset(), y + 1, segment.width(), height - 2);
        }
    }

    private static void fluidTexture(GuiGraphics graphics, FluidStack stack, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) return;
        var extensions = IClientFluidTypeExtensions.of(stack.getFluid());
        var sprite = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(extensions.getStillTexture(stack));
        int tint = extensions.getTintColor(stack);
        float red = ((tint >> 16) & 0xFF) / 255f;
        float green = ((tint >> 8) & 0xFF) / 255f;
        float blue = (tint & 0xFF) / 255f;
        // A tint whose alpha byte is zero is treated as fully opaque rather than invisible.
        float alpha = ((tint >>> 24) & 0xFF) == 0 ? 1f : ((tint >>> 24) & 0xFF) / 255f;
        // The sprite is tiled in whole 16x16 blits and the scissor cuts off the overshoot: for
        // width 40, tiles start at 0, 16 and 32, and the last one is clipped to 8px. The
        // try-with-resources releases the scissor even if a blit throws.
        try (var ignored = GuiPoseScissor.push(graphics, x, y, x + width, y + height)) {
            for (int offsetY = 0; offsetY < height; offsetY += 16) {
                for (int offsetX = 0; offsetX < width; offsetX += 16) {
                    graphics.blit(x + offsetX, y + offsetY, 0, 16, 16, sprite, red, green, blue, alpha);
                }
            }
        }
    }

    public static void fluidFill(GuiGraphics graphics, FluidStack stack, long amount, long capacity, int x, int y, int width, int height) {
        if (stack == null || stack.isEmpty() || width <= 0 || height <= 0) return;
        int fill = fillWidth(amount, capacity, width);
        if (fill > 0) {
            fluidTexture(graphics, stack, x, y, fill, height);
        }
    }

    public static void fluidsFill(GuiGraphics graphics, List<FluidGaugeLayout.FluidAmount> fluids, long capacity, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) return;
        for (var segment : FluidGaugeLayout.segments(fluids, capacity, width)) {
            if (segment.width() > 0) {
                fluidTexture(graphics, segment.contents().fluid(), x + segment.offset(), y, segment.width(), height);
            }
        }
    }

    public static void energy(GuiGraphics graphics, long amount, long capacity, int x, int y, int width, int height) {
        frame(graphics, x, y, width, height);
        // Energy has no item to check for emptiness; an amount or capacity of zero or less simply
        // gives no fill.
        int fill = fillWidth(amount, capacity, width - 2);
        if (fill <= 0) return;
        graphics.fill(x + 1, y + 1, x + 1 + fill, y + height - 1, 0xFFB82D3F);
        // A second fill covers only the top two inner rows of the bar.
        graphics.fill(x + 1, y + 1, x + 1 + fill, y + 3, 0xFFFF6771);
    }

    private static void frame(GuiGraphics graphics, int x, int y, int width, int height) {
        // Below 3px there is no inner area, so no frame is drawn; the callers' width minus 2 is
        // then zero or less, and fillWidth gives no fill.
        if (width < 3 || height < 3) return;
        graphics.fill(x, y, x + width, y + height, 0xFF62748A);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF182530);
    }

    private static int fillWidth(long amount, long capacity, int width) {
        if (width <= 0 || amount <= 0 || capacity <= 0) return 0;
        // Any positive amount shows at least one pixel, and an amount above capacity is capped at
        // full: amount 1 of 1000 over 50px rounds to 0 and is raised to 1, while 3000 of 1000
        // gives 150 and is capped at 50.
        return (int) Math.min(width, Math.max(1, Math.round((double) amount / capacity * width)));
    }
}
