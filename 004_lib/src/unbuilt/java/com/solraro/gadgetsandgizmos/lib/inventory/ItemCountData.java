/*
 * Packs one non-negative long count per slot into four 16-bit words, lowest word first, so the
 * full count can travel through a container data channel that carries small ints.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import net.minecraft.world.inventory.ContainerData;

/** Synchronizes 64-bit item counts through a fixed-length integer array. */
public final class ItemCountData implements ContainerData {
    private final long[] counts;

    /** @param slots number of encoded item slots */
    public ItemCountData(int slots) {
        this.counts = new long[slots];
    }

    /** @param slot zero-based slot index @return logical item count */
    public long count(int slot) {
        return counts[slot];
    }

    /** @param slot zero-based slot index @param count logical item count, clamped below at zero */
    public void count(int slot, long count) {
        counts[slot] = Math.max(0L, count);
    }

    /** @return fixed number of 16-bit wire words, independent of item count */
    @Override
    public int getCount() {
        return counts.length * 4;
    }

    /** @param index wire-word index @return unsigned 16-bit component */
    @Override
    public int get(int index) {
        // Word index / 4 picks the slot and index % 4 picks the 16-bit field, so a count of 70000
        // reads as the words 4464, 1, 0, 0.
        return (int) (counts[index / 4] >>> (index % 4 * 16)) & 0xffff;
    }

    /** @param index wire-word index @param value unsigned 16-bit component */
    @Override
    public void set(int index, int value) {
        int shift = index % 4 * 16;
        // Clears only the addressed 16-bit field before OR-ing in the masked value, so a slot's
        // four words can arrive in any order.
        counts[index / 4] = counts[index / 4] & ~(0xffffL << shift) | ((long) value & 0xffffL) << shift;
    }
}
