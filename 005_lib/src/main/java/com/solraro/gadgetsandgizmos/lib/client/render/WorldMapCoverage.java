/*
 * Caches map colors at every power-of-two scale. retain takes one 32×32 color patch and writes it
 * into the tile containing it at its own step and into every coarser tile up to step 2^20,
 * averaging 2×2 blocks each time the step doubles. Each scale keeps at most 96 tiles in access
 * order, so get and retain both keep a tile alive and the least recently used is evicted. Finer
 * data is never overwritten by coarser data.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.solraro.gadgetsandgizmos.lib.navigation.WorldMapTile;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class WorldMapCoverage {
    private static final int SIZE = 32;
    /**
     * Tiles kept per scale before the least recently used is evicted.
     */
    private static final int TILES_PER_SCALE = 96;

    /**
     * Keyed by step; each value is an access-ordered map used as an LRU.
     */
    private final Map<Integer, Map<WorldMapTile, Tile>> scales = new HashMap<>();

    /**
     * Returns null when nothing was retained there; a hit counts as use for eviction.
     */
    Tile get(WorldMapTile tile) {
        var scale = scales.get(tile.step());
        return scale == null ? null : scale.get(tile);
    }

    void clear() {
        scales.clear();
    }

    void retain(WorldMapTile source, int[] colors) {
        // Patches of the wrong size or entirely zero are ignored.
        if (colors.length != SIZE * SIZE) {
            return;
        }
        boolean occupied = false;
        for (int color : colors) {
            if (color != 0) {
                occupied = true;
                break;
            }
        }
        if (!occupied) {
            return;
        }

        int minX = source.minX();
        int minZ = source.minZ();
        // Quality rank: step 1 gives 1, step 2 gives 2, step 8 gives 4; lower means finer.
        int quality = Integer.numberOfTrailingZeros(source.step()) + 1;
        int[] patch = colors;
        int side = SIZE;
        // The patch halves per doubling until one pixel remains, then that pixel serves every
        // coarser step: from step 1 the sides run 32, 16, 8, 4, 2, 1, 1 and so on.
        for (int step = source.step(); step <= 1 << 20; step <<= 1) {
            int span = step * SIZE;
            var address = new WorldMapTile(
                    source.dimension(),
                    step,
                    Math.floorDiv(minX, span),
                    Math.floorDiv(minZ, span));
            var scale = scales.computeIfAbsent(step, ignored -> new LinkedHashMap<>(16, 0.75f, true));
            var tile = scale.computeIfAbsent(address, ignored -> new Tile());
            // Offset of the patch inside the coarser tile, counted in that tile's pixels.
            int x = Math.floorDiv(minX - address.minX(), step);
            int z = Math.floorDiv(minZ - address.minZ(), step);
            tile.merge(patch, side, x, z, quality);
            // In access order the first key is the least recently used; the tile just merged was
            // touched, so it stays.
            if (scale.size() > TILES_PER_SCALE) {
                scale.remove(scale.keySet().iterator().next());
            }
            if (side > 1) {
                patch = reduce(patch, side);
                side /= 2;
            }
        }
    }

    private static int[] reduce(int[] pixels, int side) {
        // Averages each 2×2 block while skipping zero pixels, so an all-zero block stays 0; red
        // sits in the low byte and alpha is forced opaque. Reds 200 and 100 beside two zeros give
        // 150.
        int half = side / 2;
        int[] reduced = new int[half * half];
        for (int z = 0; z < half; z++) {
            for (int x = 0; x < half; x++) {
                int start = (z * side + x) * 2;
                int count = 0;
                int red = 0;
                int green = 0;
                int blue = 0;
                for (int dz = 0; dz < 2; dz++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int color = pixels[start + dz * side + dx];
                        if (color == 0) {
                            continue;
                        }
                        count++;
                        red += color & 0xff;
                        green += color >>> 8 & 0xff;
                        blue += color >>> 16 & 0xff;
                    }
                }
                if (count != 0) {
                    reduced[z * half + x] = 0xff000000 | (blue / count) << 16
                            | (green / count) << 8
                            | red / count;
                }
            }
        }
        return reduced;
    }

    static final class Tile {
        final int[] pixels = new int[SIZE * SIZE];
        private final byte[] quality = new byte[SIZE * SIZE];
        /**
         * Increments only when a pixel value actually changes.
         */
        int revision;

        private void merge(int[] patch, int side, int x, int z, int sourceQuality) {
            boolean changed = false;
            for (int dz = 0; dz < side; dz++) {
                for (int dx = 0; dx < side; dx++) {
                    int color = patch[dz * side + dx];
                    int index = (z + dz) * SIZE + x + dx;
                    // Zero pixels never erase; a pixel written by finer data (smaller quality)
                    // keeps it, while equal or coarser quality is replaced.
                    if (color == 0 || quality[index] != 0 && quality[index] < sourceQuality) {
                        continue;
                    }
                    quality[index] = (byte) sourceQuality;
                    if (pixels[index] != color) {
                        pixels[index] = color;
                        changed = true;
                    }
                }
            }
            if (changed) {
                revision++;
            }
        }
    }
}
