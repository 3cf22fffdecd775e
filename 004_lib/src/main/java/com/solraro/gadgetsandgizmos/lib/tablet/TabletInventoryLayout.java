/*
 * Works out the pixel positions of the slot grids on a tablet inventory screen: storage, inputs,
 * outputs, player inventory and hotbar. split places the player inventory to the right of the
 * other grids, while stacked centers every grid within the width and stacks them from top to
 * bottom. Grid turns a slot index into x and y coordinates on an 18-pixel pitch.
 */
package com.solraro.gadgetsandgizmos.lib.tablet;

public record TabletInventoryLayout(TabletInventoryLayout.Grid storage, TabletInventoryLayout.Grid inputs,
        TabletInventoryLayout.Grid outputs, TabletInventoryLayout.Grid inventory, TabletInventoryLayout.Grid hotbar) {
    public static TabletInventoryLayout split(int width) {
        // The player grids sit 170 pixels from the right edge but never left of x = 187; width 300
        // gives 187 and width 400 gives 230.
        int contentLeft = Math.max(187, width - 170);
        return new TabletInventoryLayout(
                new Grid(7, 29, 9, 4),
                new Grid(7, 53, 9, 1),
                new Grid(7, 93, 9, 1),
                new Grid(contentLeft, 34, 9, 3),
                new Grid(contentLeft, 92, 9, 1)
        );
    }

    public static TabletInventoryLayout stacked(int width, int top, int bottom, int columns, int rows) {
        // A grid is columns * 18 - 2 pixels wide because the last slot needs no 2-pixel gap.
        if (width < columns * 18 - 2 || columns < 1 || rows < 1) throw new IllegalArgumentException("Invalid tablet inventory grid");
        // Centers the storage grid, so width 176 with 9 columns (160 pixels) gives a left edge of
        // 8.
        int gridLeft = (width - (columns * 18 - 2)) / 2;
        int contentLeft = (width - 160) / 2;
        return new TabletInventoryLayout(
                new Grid(gridLeft, top, columns, rows),
                new Grid((width - 160) / 2, top + 27, 9, 1),
                new Grid((width - 160) / 2, top + 67, 9, 1),
                new Grid(contentLeft, bottom + 8, 9, 3),
                new Grid(contentLeft, bottom + 66, 9, 1)
        );
    }

    public record Grid(int left, int top, int columns, int rows) {
        public int x(int slot) {
            // Slots fill row by row; slot 10 in a 9-column grid is at column 1, row 1, that is
            // (left + 18, top + 18).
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
