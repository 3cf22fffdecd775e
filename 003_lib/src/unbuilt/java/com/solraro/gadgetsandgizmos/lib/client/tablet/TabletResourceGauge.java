/*
 * Draws framed horizontal resource gauges: a one-pixel light border around a dark interior, with
 * every fill measured in interior pixels, that is width minus 2. Single-fluid and energy gauges
 * size their fill with fillWidth. The multi-fluid gauge takes its segment layout from
 * FluidGaugeLayout.segments and, like the single gauge, tiles each fluid's tinted still texture
 * across its span.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Reusable graphics-only tablet resource gauges.
 *
 * <p>All coordinates and sizes are app-drawing units. Fills are capped at the gauge width, and
 * nonpositive amounts or maxima leave the frame empty.
 */
public final class TabletResourceGauge {
    private TabletResourceGauge() {}

    /** Draw a single fluid's fill. */
    public static void fluid(GuiGraphics graphics, FluidStack stack, long amount, long capacity,
            int x, int y, int width, int height) {
        frame(graphics, x, y, width, height);
        // The frame is drawn first, so an empty or invalid stack still shows an empty gauge.
        if (stack == null || stack.isEmpty() || amount <= 0L || capacity <= 0L) return;
        int fill = fillWidth(amount, capacity, width - 2);
        if (fill <= 0) return;
        fluidTexture(graphics, stack, x + 1, y + 1, fill, height - 2);
    }

    /** Draw several fluids side by side in one gauge. */
    public static void fluids(GuiGraphics graphics, List<FluidGaugeLayout.FluidAmount> fluids,
            long capacity, int x, int y, int width, int height) {
        // Below 3 pixels there is no interior, and frame would draw nothing either.
        if (width < 3 || height < 3) return;
        frame(graphics, x, y, width, height);
        for (FluidGaugeLayout.Segment segment
                : FluidGaugeLayout.segments(fluids, capacity, width - 2)) {
            // Rounding can collapse a small share to zero pixels, so such segments are skipped.
            if (segment.width() <= 0) continue;
            fluidTexture(graphics,
                    segment.contents().fluid(), x + 1 + segment.offset(), y + 1,
                    segment.width(), height - 2);
        }
    }

    private static void fluidTexture(GuiGraphics graphics, FluidStack stack, int x, int y,
            int width, int height) {
        if (width <= 0 || height <= 0) return;
        IClientFluidTypeExtensions extension = IClientFluidTypeExtensions.of(stack.getFluid());
        TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(
                InventoryMenu.BLOCK_ATLAS).apply(extension.getStillTexture(stack));
        int tint = extension.getTintColor(stack);
        float red = ((tint >> 16) & 0xFF) / 255f;
        float green = ((tint >> 8) & 0xFF) / 255f;
        float blue = (tint & 0xFF) / 255f;
        // A tint with a zero alpha byte is drawn opaque, so colors given as plain RGB still show.
        float alpha = ((tint >>> 24) & 0xFF) == 0 ? 1f : ((tint >>> 24) & 0xFF) / 255f;
        // Tile the sprite in columns of at most 16 pixels.
        for (int offset = 0; offset < width; offset += 16) {
            int tile = Math.min(16, width - offset);
            // Each blit covers one column block of at most 16 pixels at the full interior height;
            // a width of 40 gives blocks of 16, 16 and 8.
            graphics.blit(x + offset, y, 0, tile, height, sprite, red, green, blue, alpha);
        }
    }

    public static void energy(GuiGraphics graphics, long amount, long capacity, int x, int y,
            int width, int height) {
        frame(graphics, x, y, width, height);
        int fill = fillWidth(amount, capacity, width - 2);
        if (fill <= 0) return;
        graphics.fill(x + 1, y + 1, x + 1 + fill, y + height - 1, 0xFFB82D3F);
        // A lighter two-pixel band over the top of the red fill.
        graphics.fill(x + 1, y + 1, x + 1 + fill, y + 3, 0xFFFF6771);
    }

    private static void frame(GuiGraphics graphics, int x, int y, int width, int height) {
        // Gauges smaller than 3 by 3 get no frame at all.
        if (width < 3 || height < 3) return;
        graphics.fill(x, y, x + width, y + height, 0xFF62748A);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF182530);
    }

    private static int fillWidth(long amount, long capacity, int width) {
        if (width <= 0 || amount <= 0L || capacity <= 0L) return 0;
        // Any positive amount shows at least one pixel, and overfill is capped. With width 48 and
        // capacity 1000, an amount of 1 rounds to 0 and is raised to 1, while an amount of 2000
        // gives 96, which is capped at 48.
        return (int) Math.min(width, Math.max(1L, Math.round((double) amount / capacity * width)));
    }
}
