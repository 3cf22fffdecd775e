/*
 * Turns colored cells into as few rectangles as it can. Cells are grouped by face and plane offset
 * in sorted order, duplicate positions keeping the last color. When tile is above 1, each cell's
 * color is first replaced by the average of its tile. Each plane is then scanned row by row from
 * the top-left: a rectangle grows right, then down, over cells of the same color, and the cells it
 * covers are removed from the scan. The result is immutable, ordered by plane and then by scan
 * position.
 */
package com.solraro.gadgetsandgizmos.lib.geometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Greedily merges surface color cells into uniform rectangles per plane. */
public final class SurfaceColorMesh {
    private SurfaceColorMesh() {}

    /** One colored cell on a face plane. */
    public record Cell(int face, int plane, int u, int v, int color) {}

    /** One emitted rectangle in the containing face's local coordinates. */
    public record Quad(int face, int plane, int u, int v, int width, int height, int color) {}

    private record Plane(int face, int offset) {}

    private record Point(int u, int v) {}

    public static List<Quad> build(List<Cell> cells, int tile) {
        // tile is the edge length, in cells, of the averaging square; 1 turns averaging off.
        if (tile < 1 || tile > 16) throw new IllegalArgumentException("Color tile must be between 1 and 16");
        var planes = new TreeMap<Plane, Map<Point, Integer>>(
                Comparator.comparingInt(Plane::face).thenComparingInt(Plane::offset));
        for (var cell : cells) {
            // Faces must be 0 to 5. A later cell at the same face, plane, u and v overwrites an
            // earlier one.
            if (cell.face < 0 || cell.face > 5) throw new IllegalArgumentException("Invalid face direction");
            planes.computeIfAbsent(new Plane(cell.face, cell.plane), ignored -> new HashMap<>())
                    .put(new Point(cell.u, cell.v), cell.color);
        }
        var result = new ArrayList<Quad>();
        planes.forEach((plane, points) -> {
            if (tile > 1) {
                // Replace each cell's color with the average RGB of its tile.
                var sums = new HashMap<Point, long[]>();
                points.forEach((point, color) -> {
                    var sum = sums.computeIfAbsent(
                            new Point(Math.floorDiv(point.u, tile), Math.floorDiv(point.v, tile)),
                            ignored -> new long[4]);
                    // The red, green and blue channels are summed on their own and the top byte is
                    // dropped, so averaged colors come out with 0 in the alpha bits. For example,
                    // 0xFF0000 and 0x0000FF average to 0x7F007F, because integer division takes
                    // 255 / 2 to 127.
                    sum[0] += color >> 16 & 255;
                    sum[1] += color >> 8 & 255;
                    sum[2] += color & 255;
                    sum[3]++;
                });
                points.replaceAll((point, color) -> {
                    var sum = sums.get(
                            new Point(Math.floorDiv(point.u, tile), Math.floorDiv(point.v, tile)));
                    return (int) (sum[0] / sum[3]) << 16 | (int) (sum[1] / sum[3]) << 8 | (int) (sum[2] / sum[3]);
                });
            }
            var remaining = new ArrayList<>(points.keySet());
            // Sorting by v and then u makes each start the top-left-most cell still left in its
            // rectangle.
            remaining.sort(Comparator.comparingInt(Point::v).thenComparingInt(Point::u));
            for (var start : remaining) {
                var color = points.get(start);
                // A null here means the cell was already covered by an earlier rectangle.
                if (color == null) continue;
                var width = 1;
                while (color.equals(points.get(new Point(start.u + width, start.v)))) width++;
                var height = 1;
                var grows = true;
                // The rectangle grows down only while the whole row below, across the full width,
                // matches the color.
                while (grows) {
                    for (var x = 0; x < width; x++) {
                        if (!color.equals(points.get(new Point(start.u + x, start.v + height)))) {
                            grows = false;
                            break;
                        }
                    }
                    if (grows) height++;
                }
                // Covered cells are removed so later starts neither reuse them nor emit
                // overlapping quads.
                for (var x = 0; x < width; x++) {
                    for (var y = 0; y < height; y++) points.remove(new Point(start.u + x, start.v + y));
                }
                result.add(new Quad(plane.face, plane.offset, start.u, start.v, width, height, color));
            }
        });
        return List.copyOf(result);
    }
}
