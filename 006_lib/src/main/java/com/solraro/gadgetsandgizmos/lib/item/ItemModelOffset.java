/*
 * Reads, writes and adjusts a clamped integer step count stored under one key in an item stack's
 * custom data, and converts it to a pixel offset. Zero is never stored: writing zero removes the
 * key, and custom data left empty is removed from the stack. Each write reports whether the stack
 * actually changed, and adjustSteps builds on readSteps and writeSteps.
 */
package com.solraro.gadgetsandgizmos.lib.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * A held-item model offset stored in an item's {@link DataComponents#CUSTOM_DATA}.
 * The stored integer is a clamped step count, not pixels: {@code pixelsPerStep} converts it
 * into a pixel offset.
 */
public final class ItemModelOffset {
    private final String key;
    private final int minSteps;
    private final int maxSteps;
    private final float pixelsPerStep;

    public ItemModelOffset(String key, int minSteps, int maxSteps, float pixelsPerStep) {
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException("Model offset key is required");
        }
        // Zero must lie in the range because an absent key stands for zero; for example (-4, 8)
        // passes while (1, 8) throws.
        if (minSteps > 0 || maxSteps < 0) {
            throw new IllegalArgumentException("Model offset range must include zero");
        }
        if (!Float.isFinite(pixelsPerStep) || pixelsPerStep <= 0.0F) {
            throw new IllegalArgumentException("Model offset step must be positive and finite");
        }
        this.key = key;
        this.minSteps = minSteps;
        this.maxSteps = maxSteps;
        this.pixelsPerStep = pixelsPerStep;
    }

    public int readSteps(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }
        // copyTag works on a copy, so nothing reaches the stack without set or remove; a missing
        // key reads as 0 and then clamps.
        var data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return clampSteps(data.getInt(key));
    }

    public boolean writeSteps(ItemStack stack, int requestedSteps) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        int steps = clampSteps(requestedSteps);
        var data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Zero is stored by removing the key, so a stack with no key already holds zero and
        // reports no change.
        if (steps == 0) {
            if (!data.contains(key)) {
                return false;
            }
            data.remove(key);
        } else {
            // Skips the write when an int with the same value is already stored, so an unchanged
            // stack returns false.
            if (data.contains(key, Tag.TAG_INT) && data.getInt(key) == steps) {
                return false;
            }
            data.putInt(key, steps);
        }
        // Removes the component rather than storing an empty tag, leaving the stack as if no
        // offset had ever been written.
        if (data.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        }
        return true;
    }

    public boolean adjustSteps(ItemStack stack, int delta) {
        // Widening to long keeps a large delta from overflowing before the clamp; for example 8
        // plus Integer.MAX_VALUE clamps to maxSteps instead of wrapping negative.
        long requested = (long) readSteps(stack) + delta;
        int clamped = (int) Math.max(minSteps, Math.min(maxSteps, requested));
        return writeSteps(stack, clamped);
    }

    /**
     * For example, 3 steps at 0.5 pixels per step gives 1.5 pixels.
     */
    public float offsetPixels(ItemStack stack) {
        return readSteps(stack) * pixelsPerStep;
    }

    private int clampSteps(int requestedSteps) {
        return Math.max(minSteps, Math.min(maxSteps, requestedSteps));
    }
}
