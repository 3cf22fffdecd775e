/*
 * For one block column of a chunk section, finds the lowest non-air y at or above a given level,
 * or returns 16 if there is none. Each thread keeps a weak map of sections to per-column 16-bit
 * occupancy masks. A mask is built the first time its column is queried. All of a section's masks
 * are dropped when its revision changes. Sections that do not implement Revision are rebuilt on
 * every call.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.chunk.LevelChunkSection;

public final class CollisionBlockIndex {
    private static final ThreadLocal<Map<LevelChunkSection, Columns>> SECTIONS =
            ThreadLocal.withInitial(WeakHashMap::new);

    private CollisionBlockIndex() {}

    public static int nextOccupiedY(LevelChunkSection section, int x, int y, int z) {
        if (section.hasOnlyAir()) return 16;
        // Local x goes in the low four bits and local z in the next four; e.g. x=3, z=2 gives 35.
        int column = (x & 15) | ((z & 15) << 4);
        // Sections without a revision counter are never served from the cache.
        long revision = section instanceof Revision tracked ? tracked.collisionBlockRevision() : Long.MIN_VALUE;
        var sections = SECTIONS.get();
        Columns columns = sections.get(section);
        if (columns == null || columns.revision != revision || revision == Long.MIN_VALUE) {
            // Clearing the whole map once it reaches 4096 sections keeps the memory used by each
            // thread bounded.
            if (sections.size() >= 4096) sections.clear();
            columns = new Columns(revision);
            sections.put(section, columns);
        }
        if (!columns.known[column]) {
            // One bit per y level set where the block is not air.
            int mask = 0;
            for (int idx = 0; idx < 16; idx++) {
                if (!section.getBlockState(x & 15, idx, z & 15).isAir()) mask |= 1 << idx;
            }
            columns.masks[column] = mask;
            columns.known[column] = true;
        }
        // Masks off the bits below y; e.g. mask 0b10010 with y=2 leaves 0b10000, which returns 4.
        int mask = columns.masks[column] & (0xFFFF << (y & 15));
        return mask == 0 ? 16 : Integer.numberOfTrailingZeros(mask);
    }

    public interface Revision {
        long collisionBlockRevision();
    }

    private static final class Columns {
        private final long revision;
        private final int[] masks = new int[256];
        private final boolean[] known = new boolean[256];

        private Columns(long revision) {
            this.revision = revision;
        }
    }
}
