/*
 * Memoizes VoxelShape unions in a size-bounded concurrent map, for pairs of shapes and for a base
 * shape extended by a list of boxes. Both paths check the map first and, on a miss, compute with
 * Shapes.or and store through retain, which takes a lock on the map. A static helper instead
 * precomputes every subset combination of up to 12 parts into an array indexed by bit mask.
 */
package com.solraro.gadgetsandgizmos.lib.geometry;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Bounded cache for shape unions and derived combinations. */
public final class VoxelShapeCache {
    /**
     * Entry limit; once reached, the whole map is cleared rather than evicting single entries.
     */
    private final int capacity;
    /**
     * Values keyed by UnionKey or BoxesKey, which compare shapes by reference.
     */
    private final Map<Object, VoxelShape> shapes = new ConcurrentHashMap<>();

    public VoxelShapeCache(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("Shape capacity must be positive");
        this.capacity = capacity;
    }

    public VoxelShape union(VoxelShape first, VoxelShape second) {
        // The key is ordered, so union(a, b) and union(b, a) are cached as separate entries.
        UnionKey key = new UnionKey(Objects.requireNonNull(first), Objects.requireNonNull(second));
        VoxelShape cached = shapes.get(key);
        return cached != null
                ? cached
                : retain(key, Shapes.or(first, second));
    }

    public VoxelShape append(VoxelShape base, List<AABB> boxes) {
        // An empty box list returns the base unchanged and adds nothing to the cache.
        if (boxes.isEmpty()) return base;
        // The list is copied so that later changes by the caller cannot alter a key already stored
        // in the map.
        BoxesKey key = new BoxesKey(Objects.requireNonNull(base), List.copyOf(boxes));
        VoxelShape cached = shapes.get(key);
        if (cached != null) return cached;
        VoxelShape combined = base;
        // Boxes are folded into the base one at a time, in list order.
        for (AABB box : key.boxes()) combined = Shapes.or(combined, Shapes.create(box));
        return retain(key, combined);
    }

    /** Precombines every subset of the component shapes, indexed by a bit mask of the parts. */
    public static IntFunction<VoxelShape> combinations(
            VoxelShape base, VoxelShape... parts) {
        Objects.requireNonNull(base);
        // The limit keeps the table at no more than 1 << 12 = 4096 precomputed shapes.
        if (parts.length > 12) throw new IllegalArgumentException("Too many shape components");
        VoxelShape[] shapes = new VoxelShape[1 << parts.length];
        for (int mask = 0; mask < shapes.length; mask++) {
            VoxelShape combined = base;
            for (int index = 0; index < parts.length; index++) {
                // Bit i of the mask selects parts[i]. For example, mask 5 (binary 101) is base ∪
                // parts[0] ∪ parts[2], and mask 0 is the base alone.
                if ((mask & (1 << index)) != 0) {
                    combined = Shapes.or(combined, Objects.requireNonNull(parts[index]));
                }
            }
            shapes[mask] = combined;
        }
        // A mask outside 0 to 2^n − 1 makes the returned function throw
        // ArrayIndexOutOfBoundsException.
        return mask -> shapes[mask];
    }

    private VoxelShape retain(Object key, VoxelShape shape) {
        synchronized (shapes) {
            // Clearing happens before insertion, so after a clear the map holds exactly the new
            // entry.
            if (shapes.size() >= capacity) shapes.clear();
            // If another thread stored the same key first, its shape is returned, so callers share
            // one instance.
            VoxelShape cached = shapes.putIfAbsent(key, shape);
            return cached != null ? cached : shape;
        }
    }

    /**
     * Equality uses reference identity, so equal but distinct shape objects do not hit the cache.
     */
    private record UnionKey(VoxelShape first, VoxelShape second) {
        @Override
        public boolean equals(Object object) {
            return object instanceof UnionKey other
                    && first == other.first
                    && second == other.second;
        }

        @Override
        public int hashCode() {
            return 31 * System.identityHashCode(first) + System.identityHashCode(second);
        }
    }

    /**
     * The base is matched by reference and the boxes by list equality, and hashCode follows the
     * same split.
     */
    private record BoxesKey(VoxelShape base, List<AABB> boxes) {
        @Override
        public boolean equals(Object object) {
            return object instanceof BoxesKey other
                    && base == other.base
                    && boxes.equals(other.boxes);
        }

        @Override
        public int hashCode() {
            return 31 * System.identityHashCode(base) + boxes.hashCode();
        }
    }
}
