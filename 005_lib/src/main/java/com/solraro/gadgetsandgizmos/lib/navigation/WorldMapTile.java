/*
 * Identifies one square tile of a dimension's map by its sampling step and tile indices, checks it
 * on construction, and saves it to and loads it from NBT.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * An axis-aligned XZ square of SIZE x SIZE samples spaced step blocks apart;
 * the step is a power of two.
 */
public record WorldMapTile(ResourceLocation dimension, int step, int x, int z) {
    public static final int SIZE = 32;
    public static final int MAX_STEP = 1 << 20;
    public static final int WORLD_LIMIT = 30_000_000;

    public WorldMapTile {
        if (dimension == null || step < 1 || step > MAX_STEP || Integer.bitCount(step) != 1
                || !validOrigin(x, step) || !validOrigin(z, step)) throw new IllegalArgumentException("Invalid map tile");
    }

    private static boolean validOrigin(int origin, int step) {
        long span = (long) SIZE * step;
        // The product is long, so it cannot overflow; tiles are allowed up to one span beyond the
        // world limit. With step 1 (span 32), x may reach 937,501.
        return Math.abs(origin * span) <= WORLD_LIMIT + span;
    }

    public int span() { return SIZE * step; }

    /**
     * x and z are tile indices, so the block origin is index times span.
     */
    public int minX() { return x * span(); }

    public int minZ() { return z * span(); }

    public boolean intersects(double anchorX, double anchorZ, int radius) {
        // Strict comparisons mean a tile that only touches the square around the anchor does not
        // count.
        return minX() + span() > anchorX - radius && minX() < anchorX + radius
                && minZ() + span() > anchorZ - radius && minZ() < anchorZ + radius;
    }

    public CompoundTag toTag() {
        var tag = new CompoundTag();
        tag.putString("Dimension", dimension.toString());
        tag.putInt("Step", step);
        tag.putInt("X", x);
        tag.putInt("Z", z);
        return tag;
    }

    /**
     * Missing keys read as 0 or an empty string, which fail validation, so bad or absent data
     * yields null rather than an exception.
     */
    public static @Nullable WorldMapTile fromTag(CompoundTag tag) {
        try {
            return new WorldMapTile(ResourceLocation.tryParse(tag.getString("Dimension")),
                    tag.getInt("Step"), tag.getInt("X"), tag.getInt("Z"));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
