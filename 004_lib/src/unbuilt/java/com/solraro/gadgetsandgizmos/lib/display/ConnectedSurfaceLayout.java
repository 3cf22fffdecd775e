/*
 * Divides a rectangle into a columns×rows grid of integer cells. Each cell gets a bitmask of the
 * sides that border another cell of the same surface.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import java.util.ArrayList;
import java.util.List;

/// Splits one logical surface into cells with flags for their shared edges.
public record ConnectedSurfaceLayout(int columns, int rows) {
  /// Identifies sides whose neighbouring cell belongs to the same logical surface.
  public static final int LEFT = 1;
  public static final int RIGHT = 2;
  public static final int UP = 4;
  public static final int DOWN = 8;

  public ConnectedSurfaceLayout {
    if (columns <= 0 || rows <= 0) {
      throw new IllegalArgumentException("Surface dimensions must be positive");
    }
  }

  /// Returns contiguous non-empty cells in row-major order.
  public List<Cell> cells(int x, int y, int width, int height) {
    if (width <= 0 || height <= 0) return List.of();
    var res = new ArrayList<Cell>();
    for (int row = 0; row < rows; row++) {
      // Boundaries are rounded from proportional positions, so neighbouring cells share edges with
      // no gaps. For width 10 and 3 columns the boundaries are 0, 3, 7 and 10, giving widths 3, 4
      // and 3.
      int top = y + (int) Math.round((double) (row * height) / rows);
      int bottom = y + (int) Math.round((double) ((row + 1) * height) / rows);
      for (int column = 0; column < columns; column++) {
        int left = x + (int) Math.round((double) (column * width) / columns);
        int right = x + (int) Math.round((double) ((column + 1) * width) / columns);
        // Cells that round to zero size are dropped. For width 2 and 3 columns the boundaries are
        // 0, 1, 1 and 2, so the middle cell disappears while its neighbours keep their flags for
        // it.
        if (right <= left || bottom <= top) continue;
        // Flags come from the grid index alone; an interior cell gets LEFT|RIGHT|UP|DOWN = 15.
        int connections = (column > 0 ? LEFT : 0) | (column + 1 < columns ? RIGHT : 0) |
                          (row > 0 ? UP : 0) | (row + 1 < rows ? DOWN : 0);
        res.add(new Cell(left, top, right - left, bottom - top, connections));
      }
    }
    return List.copyOf(res);
  }

  public record Cell(int x, int y, int width, int height, int connections) {
  }
}
