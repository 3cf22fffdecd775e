/*
 * Computes pixel positions for five slot grids on the tablet screen; only the player inventory and
 * hotbar move with the content width.
 */
package com.solraro.gadgetsandgizmos.lib.tablet;

/** Slot grid arrangement for the tablet inventory screen. */
public record TabletInventoryLayout(TabletInventoryLayout.Grid storage, TabletInventoryLayout.Grid inputs,
        TabletInventoryLayout.Grid outputs, TabletInventoryLayout.Grid inventory, TabletInventoryLayout.Grid hotbar) {
    public static TabletInventoryLayout split(int contentWidth) {
        // Player grids sit 170 pixels from the right edge but never left of x=187: width 400 gives
        // 230, width 300 gives 187.
        int playerLeft = Math.max(187, contentWidth - 170);
        return new TabletInventoryLayout(
            new Grid(7, 29, 9, 4),
            new Grid(7, 53, 9, 1),
            new Grid(7, 93, 9, 1),
            new Grid(playerLeft, 34, 9, 3),
            new Grid(playerLeft, 92, 9, 1)
        );
    }

    public record Grid(int left, int top, int columns, int rows) {
        public int x(int slot) {
            // Slots fill row by row at 18-pixel spacing; slot 10 in a 9-column grid lands in
            // column 1, row 1.
            return left + slot % columns * 18;
        }

        public int y(int slot) {
            return top + slot / columns * 18;
        }

        public int size() {
            return columns * rows;
        }
    }
}
