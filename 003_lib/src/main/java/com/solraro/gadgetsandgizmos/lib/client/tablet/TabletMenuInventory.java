package com.solraro.gadgetsandgizmos.lib.client.tablet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/** Slot backgrounds of a menu drawn at its slots' coordinates, offset by left and top. */
public record TabletMenuInventory(AbstractContainerMenu menu, int left, int top) {
    public void renderBackgrounds(GuiGraphics graphics) {
        for (Slot slot : menu.slots) {
            // Inactive slots get no background.
            if (!slot.isActive()) continue;
            background(graphics, left + slot.x, top + slot.y);
        }
    }

    public static void background(GuiGraphics graphics, int x, int y) {
        // A dark 18x18 border one pixel outside the slot, then the 16x16 inner fill.
        graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF0C1520);
        graphics.fill(x, y, x + 16, y + 16, 0xFF607185);
    }
}
