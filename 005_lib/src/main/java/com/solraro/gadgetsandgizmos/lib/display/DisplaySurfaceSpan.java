/*
 * Finds and lists a horizontal row of matching blocks, splitting long runs into fixed-width spans
 * counted from the start of the run.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** One connected horizontal run belonging to a physical display surface. */
public record DisplaySurfaceSpan(BlockPos origin, Direction right, int width) {

	public DisplaySurfaceSpan {
		// Stored as immutable so a mutable position passed in cannot change the record later.
		origin = origin.immutable();
		if (right.getAxis().isVertical() || width < 1)
			throw new IllegalArgumentException("A horizontal display span needs a positive width");
	}

	/** Finds the span of at most {@code limit} blocks containing {@code seed} within its connected run. */
	public static DisplaySurfaceSpan discover(BlockPos seed, Direction right, Predicate<BlockPos> matches, int limit) {
		if (limit < 1)
			throw new IllegalArgumentException("A positive width limit is required");
		BlockPos origin = seed.immutable();
		int distance = 0;
		// Walks back to the start of the run, but no more than 4095 steps.
		while (distance < 4095 && matches.test(origin.relative(right.getOpposite()))) {
			origin = origin.relative(right.getOpposite());
			distance++;
		}
		// Split long runs into spans of at most limit blocks, counted from the run's start.
		origin = origin.relative(right, distance / limit * limit);
		int width = 1;
		while (width < limit && matches.test(origin.relative(right, width)))
			width++;
		return new DisplaySurfaceSpan(origin, right, width);
	}

	/**
	 * Positions run from the origin toward right, one per unit of width.
	 */
	public List<BlockPos> members() {
		return IntStream.range(0, width)
			.mapToObj(index -> origin.relative(right, index))
			.toList();
	}
}
