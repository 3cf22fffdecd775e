/*
 * Multiplies a per-member amount by a member count, saturating at the type's largest value instead
 * of overflowing, and gives the cube root of the count.
 */
package com.solraro.gadgetsandgizmos.lib.multiblock;

/**
 * Scales a per-member budget to the size of a multiblock.
 *
 * <p>Totals are clamped to the largest representable value instead of overflowing,
 * and {@link #linearSize(int)} gives the edge length of a cube holding the members.
 */
public final class MultiblockScale {
    private MultiblockScale() {}

    public static double total(final double perGizmo, final int gizmos) {
        if (gizmos < 1 || !Double.isFinite(perGizmo) || perGizmo < 0) {
            throw new IllegalArgumentException("A finite budget and positive member count are required");
        }
        // A product that overflows to infinity, such as 1e308 times 10, is clamped to
        // Double.MAX_VALUE.
        return Math.min(Double.MAX_VALUE, perGizmo * gizmos);
    }

    public static int boundedTotal(final int perGizmo, final int gizmos) {
        if (perGizmo < 0 || gizmos < 1) {
            throw new IllegalArgumentException("A nonnegative budget and positive member count are required");
        }
        // The product is computed in long, so 100000 times 100000 gives 10000000000 and is clamped
        // to 2147483647 instead of wrapping.
        return (int) Math.min(Integer.MAX_VALUE, (long) perGizmo * gizmos);
    }

    public static double linearSize(final int gizmos) {
        if (gizmos < 1) throw new IllegalArgumentException("A positive member count is required");
        // The result is the edge length of a cube holding the members, for example 27 gives 3.0
        // and 10 gives about 2.154.
        return Math.cbrt(gizmos);
    }
}
