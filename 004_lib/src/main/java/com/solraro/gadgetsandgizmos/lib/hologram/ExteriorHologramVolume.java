/*
 * Copies the block states of one chunk and a one-block ring from its eight neighbours, from a
 * clamped bottom Y up to just above the highest column surface, then works out which cells connect
 * to the open sky or the sides. The constructor samples surface heights first, sizes the volume
 * from them, copies states and runs a breadth-first fill through open block faces. It implements
 * BlockGetter over the copy, so occlusion and shape queries made during the fill read only copied
 * states. Afterwards exterior, exposed and exposesFace answer per-block visibility questions from
 * arrays that never change.
 */
package com.solraro.gadgetsandgizmos.lib.hologram;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;

/** A bounded block source over a chunk and a one-block border that marks blocks reachable from the exterior. */
final class ExteriorHologramVolume implements BlockGetter {
	/**
	 * 16 chunk columns plus one border column on each side.
	 */
	private static final int WIDTH = 18;
	private static final int AREA = WIDTH * WIDTH;
	/**
	 * World coordinates of local cell 0, one block west and north of the chunk.
	 */
	private final int x;

	private final int z;
	private final int minY;
	private final int height;
	/**
	 * Surface height per column, indexed bz * WIDTH + bx.
	 */
	private final int[] tops = new int[AREA];
	private final BlockState[] states;
	private final boolean[] exterior;
	/**
	 * Per cell, bit Direction.ordinal() is set when that face is closed; 0 means every face is
	 * open.
	 */
	private final byte[] closedFaces;

	ExteriorHologramVolume(ServerLevel level, LevelChunk center, int bottom, int top) {
		x = center.getPos().getMinBlockX() - 1;
		z = center.getPos().getMinBlockZ() - 1;
		minY = Math.clamp(bottom, level.getMinBuildHeight(), level.getMaxBuildHeight() - 1);
		// Neighbours are taken only if already loaded; a missing one reads as air with surface
		// minY - 1, so that border is open.
		LevelChunk[] chunks = new LevelChunk[9];

		for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
			// Slot (dz + 1) * 3 + dx + 1, so the center chunk sits in slot 4.
			chunks[(dz + 1) * 3 + dx + 1] = dx == 0 && dz == 0 ? center : level.getChunkSource().getChunkNow(center.getPos().x + dx, center.getPos().z + dz);
		}

		int maxSurface = minY;

		for (int bz = 0; bz < WIDTH; bz++) for (int bx = 0; bx < WIDTH; bx++) {
			LevelChunk chunk = chunks[neighborIndex(bx, bz)];
			// Groups as (x + bx) & 15, the column's coordinate inside whichever chunk holds it.
			int surface = chunk == null ? minY - 1 : SurfaceHologramSampler.surfaceHeight(chunk, x + bx & 15, z + bz & 15, level.getMinBuildHeight());
			tops[bz * WIDTH + bx] = surface;
			maxSurface = Math.max(maxSurface, surface + 2);
		}

		// Height stops at the lowest of top, build limit and two blocks above the highest surface,
		// and is at least 1; with minY 60, highest surface 70 and top 100 it is 12, covering y 60
		// to 71.
		height = Math.max(1, Math.min(Math.min(top, level.getMaxBuildHeight()), maxSurface) - minY);
		states = new BlockState[AREA * height];
		exterior = new boolean[states.length];
		closedFaces = new byte[states.length];
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		for (int bz = 0; bz < WIDTH; bz++) for (int bx = 0; bx < WIDTH; bx++) {
			LevelChunk chunk = chunks[neighborIndex(bx, bz)];

			for (int by = 0; by < height; by++) {
				// One layer is AREA cells, so a cell's neighbours lie at ±1, ±WIDTH and ±AREA.
				states[by * AREA + bz * WIDTH + bx] = chunk == null ? Blocks.AIR.defaultBlockState()
						: chunk.getBlockState(pos.set(x + bx, minY + by, z + bz));
			}
		}

		flood();
	}

	/**
	 * Column 0 maps to the west or north neighbour, column 17 to the east or south one, all others
	 * to the center.
	 */
	private static int neighborIndex(int x, int z) {
		return (z == 0 ? 0 : z == WIDTH - 1 ? 2 : 1) * 3 + (x == 0 ? 0 : x == WIDTH - 1 ? 2 : 1);
	}

	/**
	 * Takes chunk-local coordinates; -1 and 16 reach the border columns.
	 */
	int surfaceHeight(int localX, int localZ) {
		return tops[(localZ + 1) * WIDTH + localX + 1];
	}

	int maxY() {
		return minY + height;
	}

	/**
	 * Each cell is flagged before it is queued, so it is queued at most once and a queue of
	 * states.length entries cannot overflow.
	 */
	private void flood() {
		int[] queue = new int[states.length];
		int ends = 0;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		for (int by = 0; by < height; by++) for (int bz = 0; bz < WIDTH; bz++) for (int bx = 0; bx < WIDTH; bx++) {
			int index = by * AREA + bz * WIDTH + bx;
			BlockState state = states[index];
			pos.set(x + bx, minY + by, z + bz);
			// Cells with invisible render shape holding a source fluid count as fully closed.
			boolean solid = state.getRenderShape() == RenderShape.INVISIBLE
					&& state.getFluidState().isSource();

			// Leaves are never closed, even when solid-render, so the fill passes through them.
			if (solid || !state.is(BlockTags.LEAVES) && state.isSolidRender(this, pos)) {
				closedFaces[index] = 0b0011_1111;
			} else if (state.canOcclude() && !state.is(BlockTags.LEAVES)) {
				int faces = 0;

				for (Direction direction : Direction.values()) {
					if (Block.isShapeFullBlock(state.getFaceOcclusionShape(this, pos, direction))) {
						faces |= 1 << direction.ordinal();
					}
				}

				closedFaces[index] = (byte) faces;
			}

			// Seeds are top-layer cells open upward and side-border cells open outward; the bottom
			// layer never seeds.
			boolean vent = by == height - 1 && open(closedFaces[index], Direction.UP)
					|| bx == 0 && open(closedFaces[index], Direction.WEST)
					|| bx == WIDTH - 1 && open(closedFaces[index], Direction.EAST)
					|| bz == 0 && open(closedFaces[index], Direction.NORTH)
					|| bz == WIDTH - 1 && open(closedFaces[index], Direction.SOUTH);
			if (vent) {
				exterior[index] = true;
				queue[ends++] = index;
			}
		}

		// cursor chases ends, so cells queued during the loop are handled in order.
		for (int cursor = 0; cursor < ends; cursor++) {
			int index = queue[cursor];
			int bx = index % WIDTH;
			int bz = index / WIDTH % WIDTH;
			// These bounds checks stop steps off the grid, which would otherwise land in the next
			// row or layer.
			if (bx > 0) ends = visit(index, index - 1, Direction.WEST, queue, ends);
			if (bx < WIDTH - 1) ends = visit(index, index + 1, Direction.EAST, queue, ends);
			if (bz > 0) ends = visit(index, index - WIDTH, Direction.NORTH, queue, ends);
			if (bz < WIDTH - 1) ends = visit(index, index + WIDTH, Direction.SOUTH, queue, ends);
			if (index >= AREA) ends = visit(index, index - AREA, Direction.DOWN, queue, ends);
			if (index + AREA < states.length) ends = visit(index, index + AREA, Direction.UP, queue, ends);
		}
	}

	private static boolean open(int faces, Direction direction) {
		return (faces & 1 << direction.ordinal()) == 0;
	}

	/**
	 * A step needs both facing sides open; returns the new queue end, which the caller must keep.
	 */
	private int visit(int from, int to, Direction direction, int[] queue, int ends) {
		if (!exterior[to] && open(closedFaces[from], direction)
				&& open(closedFaces[to], direction.getOpposite())) {
			exterior[to] = true;
			queue[ends++] = to;
		}

		return ends;
	}

	boolean exposed(BlockPos pos) {
		// Exposed when on the bottom or top layer, exterior itself, or next to an exterior block.
		int index = index(pos);
		// The bottom and top layer tests come first, so the reads after them stay inside the
		// array.
		return index >= 0 && (index < AREA || exterior[index]
				|| index + AREA >= states.length || exterior[index - 1] || exterior[index + 1]
				|| exterior[index - WIDTH] || exterior[index + WIDTH]
				|| index >= AREA && exterior[index - AREA]
				|| index + AREA < states.length && exterior[index + AREA]);
	}

	/**
	 * A face shows when the block across it is exterior, including anything above or below the
	 * volume, or when this block is exterior and that face is open.
	 */
	boolean exposesFace(BlockPos pos, Direction side) {
		if (exterior(pos.relative(side))) return true;

		int index = index(pos);
		return index >= 0 && exterior[index] && open(closedFaces[index], side);
	}

	boolean exterior(BlockPos pos) {
		// Outside the vertical range counts as exterior, while outside the 18 by 18 area does not.
		if (pos.getY() < minY || pos.getY() >= maxY()) return true;

		int index = index(pos);
		return index >= 0 && exterior[index];
	}

	private int index(BlockPos pos) {
		int localX = pos.getX() - x;
		int localZ = pos.getZ() - z;
		int localY = pos.getY() - minY;
		if (localX < 0 || localX >= WIDTH || localZ < 0 || localZ >= WIDTH
				|| localY < 0 || localY >= height) {
			return -1;
		}

		return localY * AREA + localZ * WIDTH + localX;
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		int index = index(pos);
		// Positions outside the copy read as air.
		return index < 0 ? Blocks.AIR.defaultBlockState() : states[index];
	}

	@SuppressWarnings("deprecation")
	public FluidState getFluidState(BlockPos pos) {
		return getBlockState(pos).getFluidState();
	}

	@Override
	public BlockEntity getBlockEntity(BlockPos pos) {
		// Block entities are not copied.
		return null;
	}

	/**
	 * Reports the copy's own vertical range rather than the level's.
	 */
	public int getMinBuildHeight() {
		return minY;
	}

	public int getHeight() {
		return height;
	}
}
