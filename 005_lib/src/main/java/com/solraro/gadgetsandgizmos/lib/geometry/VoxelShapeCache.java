/*
 * Memoizes shape results for union, translation and appending boxes, so that repeated requests
 * with the same inputs return one stored VoxelShape instance. It also builds a fixed table of
 * every subset union of a base shape with its parts. Each cached method builds a key record, tries
 * a lock-free lookup in the shared concurrent map, and on a miss computes the shape and hands it
 * to retain. Keys compare shapes by reference identity, so only the very same shape objects hit.
 * Offsets and box lists compare by value. When the map reaches capacity it is emptied all at once
 * rather than evicting single entries.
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

public final class VoxelShapeCache {
    /**
     * Number of entries at which retain clears the whole map; the constructor rejects anything
     * below 1.
     */
    private final int capacity;
    private final Map<Object, VoxelShape> shapes = new ConcurrentHashMap<>();

    public VoxelShapeCache(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("Shape capacity must be positive");
        this.capacity = capacity;
    }

    public VoxelShape union(VoxelShape first, VoxelShape second) {
        // Both shapes must be non-null, and argument order matters: union(a, b) and union(b, a)
        // are different keys.
        var key = new UnionKey(Objects.requireNonNull(first), Objects.requireNonNull(second));
        var cached = shapes.get(key);
        // The union is computed outside the lock, so two threads can both compute it; retain makes
        // them return whichever result was stored first.
        return cached != null ? cached : retain(key, Shapes.or(first, second));
    }

    public VoxelShape move(VoxelShape shape, double x, double y, double z) {
        Objects.requireNonNull(shape);
        // A zero offset returns the input without caching; -0.0 == 0D is true, so negative zeros
        // also take this path.
        if (x == 0D && y == 0D && z == 0D) return shape;
        // MoveKey compares offsets with Double.compare, so 0.0 and -0.0 are different keys and NaN
        // matches NaN.
        var key = new MoveKey(shape, x, y, z);
        var cached = shapes.get(key);
        return cached != null ? cached : retain(key, shape.move(x, y, z));
    }

    public VoxelShape append(VoxelShape base, List<AABB> boxes) {
        if (boxes.isEmpty()) return base;
        // List.copyOf snapshots the boxes, so later edits to the caller's list cannot change a
        // stored key; it also throws on null elements.
        var key = new BoxesKey(Objects.requireNonNull(base), List.copyOf(boxes));
        var cached = shapes.get(key);
        if (cached != null) return cached;
        var shapeResult = base;
        // Boxes are OR-ed onto the base one at a time, in list order.
        for (var box : key.boxes()) shapeResult = Shapes.or(shapeResult, Shapes.create(box));
        return retain(key, shapeResult);
    }

    /**
     * Precomputes 2^n unions indexed by bit mask, where bit i set means parts[i] is included. With
     * parts a and b, mask 0 is base, 1 is base|a, 2 is base|b and 3 is base|a|b. The limit of 12
     * caps the table at 4096 shapes. It does not use any cache instance.
     */
    public static IntFunction<VoxelShape> combinations(VoxelShape base, VoxelShape... parts) {
        Objects.requireNonNull(base);
        if (parts.length > 12) throw new IllegalArgumentException("Too many shape components");
        var shapes = new VoxelShape[1 << parts.length];
        for (var mask = 0; mask < shapes.length; mask++) {
            var shape = base;
            for (var index = 0; index < parts.length; index++) {
                // A null part throws while the table is being built, on the first mask that
                // includes it.
                if ((mask & (1 << index)) != 0) shape = Shapes.or(shape, Objects.requireNonNull(parts[index]));
            }
            shapes[mask] = shape;
        }
        // The lambda indexes the array directly, so masks outside 0..2^n-1 throw
        // ArrayIndexOutOfBoundsException.
        return index -> shapes[index];
    }

    private VoxelShape retain(Object key, VoxelShape result) {
        // Clearing the whole cache once it reaches capacity keeps its size bounded.
        synchronized (shapes) {
            if (shapes.size() >= capacity) shapes.clear();
            // If another thread stored this key first, its shape is returned, so callers share one
            // instance.
            var cached = shapes.putIfAbsent(key, result);
            return cached == null ? result : cached;
        }
    }

    /**
     * equals and hashCode are overridden to use reference identity and identityHashCode instead of
     * the shapes' own equality.
     */
    private record UnionKey(VoxelShape first, VoxelShape second) {
        @Override
        public boolean equals(Object other) {
            return other instanceof UnionKey key && first == key.first && second == key.second;
        }
        @Override
        public int hashCode() {
            return 31 * System.identityHashCode(first) + System.identityHashCode(second);
        }
    }

    private record MoveKey(VoxelShape shape, double x, double y, double z) {
        @Override
        public boolean equals(Object other) {
            return other instanceof MoveKey key && shape == key.shape
                    && Double.compare(x, key.x) == 0 && Double.compare(y, key.y) == 0
                    && Double.compare(z, key.z) == 0;
        }
        @Override
        public int hashCode() {
            return 31 * (31 * (31 * System.identityHashCode(shape) + Double.hashCode(x)) + Double.hashCode(y)) + Double.hashCode(z);
        }
    }

    private record BoxesKey(VoxelShape base, List<AABB> boxes) {
        @Override
        public boolean equals(Object other) {
            // The base is compared by identity, and boxes by List.equals, which compares AABBs
            // element by element in order.
            return other instanceof BoxesKey key && base == key.base && boxes.equals(key.boxes);
        }
        @Override
        public int hashCode() {
            return 31 * System.identityHashCode(base) + boxes.hashCode();
        }
    }
}
