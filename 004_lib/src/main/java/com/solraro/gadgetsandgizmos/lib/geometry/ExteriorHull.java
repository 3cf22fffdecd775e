/*
 * Flood-fills the non-opaque space of a bounded grid from outside and reports which faces of a
 * cell border that space. The constructor pads the bounds by one cell so the outside shell is
 * connected, and it marks opaque inner cells. It then runs a breadth-first search from the padded
 * corner, and visibleFaces only reads the result.
 */
package com.solraro.gadgetsandgizmos.lib.geometry;

import java.util.BitSet;

/** Finds the faces of a cell that can be reached from outside the bounds through non-opaque cells. */
public final class ExteriorHull {
    @FunctionalInterface
    public interface Occlusion {
        boolean opaque(int x, int y, int z);
    }

    private static final int MAX_CELLS = 1_048_576;
    /**
     * Offsets come in the order down, up, -z, +z, -x, +x, which is Direction's order and the bit
     * order of visibleFaces.
     */
    private static final int[] DX = {0, 0, 0, 0, -1, 1};
    private static final int[] DY = {-1, 1, 0, 0, 0, 0};
    private static final int[] DZ = {0, 0, -1, 1, 0, 0};

    private final int x;
    private final int y;
    private final int z;
    private final int width;
    private final int height;
    private final int depth;
    private final BitSet exterior;

    /** Creates a flood fill over `min`...`max` padded by one empty cell on every side. */
    public ExteriorHull(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Occlusion occlusion) {
        x = minX - 1;
        y = minY - 1;
        z = minZ - 1;
        // long keeps huge ranges from overflowing. Each axis holds max - min + 1 cells plus two of
        // padding, so a max below min gives fewer than three and an empty hull.
        var w = (long) maxX - minX + 3;
        var h = (long) maxY - minY + 3;
        var d = (long) maxZ - minZ + 3;
        if (w < 3 || h < 3 || d < 3) {
            width = height = depth = 0;
            exterior = null;
            return;
        }
        // Grids over 1,048,576 cells are not built either, and with exterior null, visibleFaces
        // reports all six faces (63).
        if (w > MAX_CELLS || h > MAX_CELLS || d > MAX_CELLS || w * h > MAX_CELLS || w * h * d > MAX_CELLS) {
            exterior = null;
            width = height = depth = 0;
            return;
        }
        width = (int) w;
        height = (int) h;
        depth = (int) d;
        var size = width * height * depth;
        var blocked = new BitSet(size);
        exterior = new BitSet(size);
        // Cells are indexed as lx + width * (ly + height * lz). Padding is never blocked, so the
        // search reaches all of it.
        for (var idx = 0; idx < size; idx++) {
            var lx = idx % width;
            var ly = idx / width % height;
            var lz = idx / (width * height);
            if (lx > 0 && ly > 0 && lz > 0 && lx < width - 1 && ly < height - 1 && lz < depth - 1
                    && occlusion.opaque(x + lx, y + ly, z + lz)) blocked.set(idx);
        }
        // Each cell is queued at most once, so size slots suffice, and slot 0 already holds index
        // 0.
        var queue = new int[size];
        var head = 0;
        var tail = 1;
        exterior.set(0);
        while (head < tail) {
            var idx = queue[head++];
            var lx = idx % width;
            var ly = idx / width % height;
            var lz = idx / (width * height);
            for (var face = 0; face < 6; face++) {
                var nx = lx + DX[face];
                var ny = ly + DY[face];
                var nz = lz + DZ[face];
                if (nx < 0 || ny < 0 || nz < 0 || nx >= width || ny >= height || nz >= depth) continue;
                var next = nx + width * (ny + height * nz);
                if (blocked.get(next) || exterior.get(next)) continue;
                exterior.set(next);
                queue[tail++] = next;
            }
        }
    }

    public int visibleFaces(int bx, int by, int bz) {
        if (exterior == null) return 63;
        var faces = 0;
        for (var face = 0; face < 6; face++) {
            if (reachable(bx + DX[face], by + DY[face], bz + DZ[face])) faces |= 1 << face;
        }
        return faces;
    }

    private boolean reachable(int bx, int by, int bz) {
        var lx = bx - x;
        var ly = by - y;
        var lz = bz - z;
        return lx < 0 || ly < 0 || lz < 0 || lx >= width || ly >= height || lz >= depth || exterior.get(lx + width * (ly + height * lz));
    }
}
