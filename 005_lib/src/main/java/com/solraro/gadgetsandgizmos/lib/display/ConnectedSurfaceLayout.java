/*
 * Splits a rectangle into a columns-by-rows grid of cells that touch without gaps, and tags each
 * cell with flags for which neighbours it joins. The flags then choose an atlas index for a
 * rectangular or horizontal-only tile set.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import java.util.ArrayList;
import java.util.List;

/** Shared seamless layout model for physical and authored contiguous graphic surfaces. */
public record ConnectedSurfaceLayout(int columns, int rows) {

	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int UP = 4;
	public static final int DOWN = 8;

	/** Atlas index for each of the 16 combinations of connection flags. */
	private static final int[] RECTANGULAR_ATLAS = {
		0, 8, 16, 24,
		1, 12, 20, 50,
		2, 13, 21, 58,
		3, 34, 42, 54
	};

	public ConnectedSurfaceLayout {
		if (columns <= 0 || rows <= 0)
			throw new IllegalArgumentException("Surface dimensions must be positive");
	}

	/**
	 * Masking to the low four bits means any int maps to one of the 16 entries.
	 */
	public static int rectangularAtlasIndex(int connections) {
		return RECTANGULAR_ATLAS[connections & 0xF];
	}

	/**
	 * Only the left and right flags matter here. Both set gives 1, only LEFT gives 3, only RIGHT
	 * gives 2, and neither gives 0.
	 */
	public static int horizontalAtlasIndex(int connections) {
		return switch (connections & (LEFT | RIGHT)) {
			case LEFT -> 3;
			case RIGHT -> 2;
			case LEFT | RIGHT -> 1;
			default -> 0;
		};
	}

	public List<Cell> cells(int x, int y, int width, int height) {
		if (width <= 0 || height <= 0)
			return List.of();
		List<Cell> result = new ArrayList<>();
		for (int row = 0; row < rows; row++) {
			// Edges are rounded from exact fractions so the cells tile the area. Example: width 10
			// over 3 columns gives edges 0, 3, 7, 10 and widths 3, 4, 3.
			int top = y + (int) Math.round(row * height / (double) rows);
			int bottom = y + (int) Math.round((row + 1) * height / (double) rows);
			for (int column = 0; column < columns; column++) {
				int left = x + (int) Math.round(column * width / (double) columns);
				int right = x + (int) Math.round((column + 1) * width / (double) columns);
				// When the area is smaller than the grid, some cells round to zero size and are
				// left out.
				if (right <= left || bottom <= top)
					continue;
				// Flags mark only neighbours inside the grid, so edge cells lack the flag for
				// their outer side.
				int connections =
					(column > 0 ? LEFT : 0)
					| (column + 1 < columns ? RIGHT : 0)
					| (row > 0 ? UP : 0)
					| (row + 1 < rows ? DOWN : 0);
				result.add(new Cell(left, top, right - left, bottom - top, connections));
			}
		}
		return List.copyOf(result);
	}

	public record Cell(int x, int y, int width, int height, int connections) {}
}
