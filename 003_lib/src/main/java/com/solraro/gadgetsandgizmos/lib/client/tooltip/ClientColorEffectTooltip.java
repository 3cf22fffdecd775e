/*
 * Renders the client-side body of a color-effect tooltip: a mode line, a sampled color bar (or a
 * placeholder when the preset is inactive), two on/off status lines and, when there are
 * ingredients, either a Shift hint or a grid of ingredient slots with counts. getHeight, getWidth
 * and renderImage share the same fixed offsets and the same Shift-key check, so the reserved size
 * matches what is drawn. Moving any y offset in renderImage means updating the matching height in
 * getHeight. The width is the largest of a 160-pixel minimum, the slot grid and each text line.
 */
package com.solraro.gadgetsandgizmos.lib.client.tooltip;

import com.solraro.gadgetsandgizmos.lib.color.ColorEffectPreset;
import com.solraro.gadgetsandgizmos.lib.tooltip.ColorEffectTooltip;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

public final class ClientColorEffectTooltip implements ClientTooltipComponent {

    /**
     * The ingredient grid wraps after nine slots per row, and each slot is 22 pixels square
     * including a one-pixel gap.
     */
    private static final int COLUMNS = 9;
    private static final int SLOT_SIZE = 22;
    /**
     * The ingredient grid starts here, below the header line drawn at y+56.
     */
    private static final int INGREDIENT_Y = 70;

    private final ColorEffectTooltip data;

    public ClientColorEffectTooltip(ColorEffectTooltip data) {
        this.data = data;
    }

    /**
     * Every key shares the color_effect prefix, and args fill the translated string's
     * placeholders.
     */
    private static Component text(String key, Object... args) {
        return Component.translatable("gadgetsngizmos.tooltip.color_effect." + key, args);
    }

    private Component mode() {
        ColorEffectPreset preset = data.preset();
        // Locale.ROOT keeps the key stable whatever the system locale's casing rules are.
        Component mode = text("mode." + preset.mode().name().toLowerCase(Locale.ROOT));
        MutableComponent result = text("mode", mode).copy().withStyle(ChatFormatting.GOLD);
        if (preset.mode() == ColorEffectPreset.Mode.SOLID) {
            // %06X pads to six hex digits, so 0xFF00 prints as " #00FF00".
            result.append(Component.literal(String.format(Locale.ROOT, " #%06X", preset.color()))
                    .withStyle(ChatFormatting.GRAY));
        }
        return result;
    }

    private static Component status(String key, boolean enabled) {
        MutableComponent value = Component.translatable(enabled ? "options.on" : "options.off")
                .withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.GRAY);
        return text(key, value);
    }

    @Override
    public int getHeight() {
        // 56 covers the mode line, the bar with its stop markers and the two status lines, the
        // last of which is at y+43; 69 adds the hold-shift line at y+56.
        if (this.data.ingredients().isEmpty()) {
            return 56;
        }
        if (!Screen.hasShiftDown()) {
            return 69;
        }
        // Ceiling division: 10 ingredients give (10+8)/9 = 2 rows, so the height is 70+44+4 = 118.
        int rows = (this.data.ingredients().size() + COLUMNS - 1) / COLUMNS;
        return INGREDIENT_Y + rows * SLOT_SIZE + 4;
    }

    @Override
    public int getWidth(Font font) {
        // The grid is at most nine slots (198 pixels) wide; 3 ingredients give 66, so the 160
        // minimum wins.
        int width = Math.max(160, Math.min(COLUMNS, this.data.ingredients().size()) * SLOT_SIZE);
        width = Math.max(width, font.width(mode()));
        width = Math.max(width, font.width(status("animated", this.data.animationActive())));
        width = Math.max(width, font.width(status("additive", this.data.preset().additive())));
        // The padding lets the centered placeholder fit inside the bar, whose inner area is 2
        // pixels narrower than the width.
        width = Math.max(width, font.width(text("default_colors")) + 4);
        if (!this.data.ingredients().isEmpty()) {
            width = Math.max(width, font.width(text(Screen.hasShiftDown() ? "ingredients" : "hold_shift")));
        }
        return width;
    }

    @Override
    public void renderImage(Font font, int x, int y, GuiGraphics graphics) {
        // Recomputed so that the bar spans exactly the width the tooltip reserved.
        int width = getWidth(font);
        graphics.drawString(font, mode(), x, y, 0xDDDDDD, false);

        // A gray 13-pixel frame; the colored strip fills rows y+14 to y+25, leaving a one-pixel
        // border.
        graphics.fill(x, y + 13, x + width, y + 26, 0xFF666666);
        if (this.data.preset().active()) {
            for (int column = 1; column < width - 1; column++) {
                // Columns 1 to width-2 map onto 0 to 1: column 1 gives 0 and column width-2 gives
                // 1. ORing 0xFF000000 makes the sampled color fully opaque.
                int color = this.data.preset().samplePosition((float) (column - 1) / (width - 3));
                graphics.fill(x + column, y + 14, x + column + 1, y + 25, 0xFF000000 | color);
            }
            if (this.data.preset().usesStops()) {
                for (ColorEffectPreset.Stop stop : this.data.preset().stops()) {
                    // Stops use the same mapping as the bar columns, so a stop at 0.5 with width
                    // 160 lands at x+1+round(78.5) = x+80, drawn as a 3-pixel tick below the bar.
                    int marker = x + 1 + Math.round(stop.position() * (width - 3));
                    graphics.fill(marker, y + 26, marker + 1, y + 29, 0xFF000000 | stop.color());
                }
            }
        } else {
            graphics.fill(x + 1, y + 14, x + width - 1, y + 25, 0xFF242424);
            graphics.drawCenteredString(font, text("default_colors"), x + width / 2, y + 15, 0xAAAAAA);
        }

        graphics.drawString(font, status("animated", this.data.animationActive()), x, y + 32, 0xCCCCCC, false);
        graphics.drawString(font, status("additive", this.data.preset().additive()), x, y + 43, 0xCCCCCC, false);
        // Without ingredients, getHeight reserved only 56 pixels, so nothing more is drawn.
        if (this.data.ingredients().isEmpty()) {
            return;
        }
        // Matches getHeight's 69-pixel branch.
        if (!Screen.hasShiftDown()) {
            graphics.drawString(font, text("hold_shift").copy().withStyle(ChatFormatting.DARK_GRAY), x, y + 56, 0x888888, false);
            return;
        }

        graphics.drawString(font, text("ingredients"), x, y + 56, 0xEACB76, false);
        for (int index = 0; index < this.data.ingredients().size(); index++) {
            ColorEffectTooltip.StoredItem stored = this.data.ingredients().get(index);
            // Slots fill left to right, so index 10 lands at column 1 of row 1.
            int slotX = x + (index % COLUMNS) * SLOT_SIZE;
            int slotY = y + INGREDIENT_Y + (index / COLUMNS) * SLOT_SIZE;
            // The 21-pixel fill leaves a one-pixel gap between slots, and alpha 0x55 keeps the
            // background translucent.
            graphics.fill(slotX, slotY, slotX + SLOT_SIZE - 1, slotY + SLOT_SIZE - 1, 0x55333333);
            graphics.renderItem(new ItemStack(stored.item()), slotX + 2, slotY + 1);
            // Raising z by 200 draws the count above the item, and the push/pop in try/finally
            // restores the pose even if drawing throws.
            graphics.pose().pushPose();
            try {
                graphics.pose().translate(0.0f, 0.0f, 200.0f);
                String count = Integer.toString(stored.count());
                // The count is right-aligned 2 pixels from the slot's right edge, and zero counts
                // are dimmed.
                graphics.drawString(
                        font,
                        count,
                        slotX + SLOT_SIZE - 2 - font.width(count),
                        slotY + 11,
                        stored.count() == 0 ? 0x999999 : 0xFFFFFF,
                        true
                );
            } finally {
                graphics.pose().popPose();
            }
        }
    }
}
