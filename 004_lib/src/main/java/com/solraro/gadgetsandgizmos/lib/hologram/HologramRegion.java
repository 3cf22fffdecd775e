/*
 * Square of chunks, width chunks per side, around a centre chunk. It gives inclusive chunk bounds,
 * a membership test and a block-space box.
 */
package com.solraro.gadgetsandgizmos.lib.hologram;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

public record HologramRegion(ChunkPos center, int width) {

    public HologramRegion {
        if (width < 1 || width > 31) throw new IllegalArgumentException("Chunk width must be between 1 and 31");
    }

    public int minX() {
        // Integer halving centres odd widths exactly. Even widths reach one chunk further on the
        // negative side, e.g. centre 0 with width 4 covers -2..1.
        return center.x - width / 2;
    }

    public int minZ() {
        return center.z - width / 2;
    }

    public int maxX() {
        return minX() + width - 1;
    }

    public int maxZ() {
        return minZ() + width - 1;
    }

    public boolean contains(ChunkPos pos) {
        return pos.x >= minX() && pos.x <= maxX() && pos.z >= minZ() && pos.z <= maxZ();
    }

    public AABB bounds(int minY, int maxY) {
        // Chunk bounds become block coordinates with the max corner exclusive, e.g. centre 0 with
        // width 3 gives x from -16 to 32.
        return new AABB(minX() * 16, minY, minZ() * 16, (maxX() + 1) * 16, maxY, (maxZ() + 1) * 16);
    }
}
