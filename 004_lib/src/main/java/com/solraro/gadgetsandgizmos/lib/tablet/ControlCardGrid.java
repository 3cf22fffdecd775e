/*
 * Packs control cards of mixed sizes into a grid with a fixed number of columns and returns one
 * cell per size, in input order. Each card is placed first-fit: cells are scanned left to right,
 * then top to bottom, and a BitSet of occupied grid slots is shared across all cards so later
 * cards fill the gaps left by earlier ones.
 */
package com.solraro.gadgetsandgizmos.lib.tablet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public final class ControlCardGrid {
    private ControlCardGrid() {}

    public record Cell(int column, int row, int columns, int rows) {}

    public static List<Cell> arrange(List<ControlCardStyle.Size> sizes, int columns) {
        // A grid with fewer than two columns is rejected.
        if (columns < 2) throw new IllegalArgumentException("Card grids require at least two columns");
        BitSet occupied = new BitSet();
        ArrayList<Cell> cells = new ArrayList<>();
        for (ControlCardStyle.Size size : sizes) {
            // Clamps the card width to the grid width so a card can never span more columns than
            // the grid has.
            int width = Math.min(columns, size.columns);
            // The loop has no bound, but it always stops because the occupied bits are finite and
            // there are always free rows further down.
            for (int index = 0; ; index++) {
                int column = index % columns;
                int row = index / columns;
                // Skips start positions where the card would overflow the right edge.
                if (column + width > columns) continue;

                boolean free = true;
                for (int y = 0; y < size.rows && free; y++) {
                    for (int x = 0; x < width; x++) {
                        if (!occupied.get((row + y) * columns + column + x)) continue;

                        free = false;
                        break;
                    }
                }
                if (!free) continue;

                for (int y = 0; y < size.rows; y++) {
                    // Marks each row of the card over the half-open range [column, column +
                    // width); for example, a TALL card at column 1, row 1 in a 2-column grid sets
                    // bits 3 and 5.
                    occupied.set((row + y) * columns + column, (row + y) * columns + column + width);
                }
                cells.add(new Cell(column, row, width, size.rows));
                break;
            }
        }
        return List.copyOf(cells);
    }
}
