/*
 * Exposes an array of non-negative long counts as container data, splitting each count into four
 * 16-bit properties, lowest bits first.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import net.minecraft.world.inventory.ContainerData;

/// Each count is synchronized as four unsigned 16-bit container properties.
public final class ItemCountData implements ContainerData {
	private final long[] counts;

	public ItemCountData(int slots) {
		this.counts = new long[slots];
	}

	public long count(int slot) {
		return counts[slot];
	}

	public void count(int slot, long value) {
		// Negative values are stored as zero.
		counts[slot] = Math.max(0, value);
	}

	@Override
	public int getCount() {
		return counts.length * 4;
	}

	@Override
	public int get(int index) {
		// Index 5 reads counts[1] shifted right by 16, giving bits 16 to 31 as a value from 0 to
		// 65535.
		return (int) (counts[index / 4] >>> (index % 4 * 16)) & 0xFFFF;
	}

	@Override
	public void set(int index, int value) {
		int shift = index % 4 * 16;
		// Replaces only the addressed 16-bit lane and keeps the other three; bits of value above
		// the low 16 are dropped.
		counts[index / 4] = counts[index / 4] & ~(0xFFFFL << shift) | ((long) value & 0xFFFFL) << shift;
	}
}
