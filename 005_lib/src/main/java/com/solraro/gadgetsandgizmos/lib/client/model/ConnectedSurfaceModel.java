/*
 * Decorates a baked block model so that quads accepted by a ConnectedSurfaceAtlas are replaced
 * using neighbour information. getModelData runs for each block position and stores two 27-bit
 * neighbour masks in the model data. getQuads later reads them back and hands each quad to the
 * first layer that accepts it, passing other quads through unchanged. The masks only reach
 * getQuads when the model data built here is passed back in; without it, every quad comes out as
 * the wrapped model gives it.
 */
package com.solraro.gadgetsandgizmos.lib.client.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Wraps a baked model and remaps matching quads to connected textures based on neighbouring blocks.
 * */
public final class ConnectedSurfaceModel extends BakedModelWrapper<BakedModel> {
	/// Neighbour bit masks: all matching neighbours, and those whose faces touch.
	private final ModelProperty<int[]> textureData = new ModelProperty<>();
	
	/// Connected texture layers, tried in order.
	private final List<ConnectedSurfaceAtlas> behaviours;
	
	/**
	 * Creates a connected surface wrapper.
	 *
	 * @param model original baked model
	 * @param behaviours face texture maps
	 */
	public ConnectedSurfaceModel(BakedModel model, ConnectedSurfaceAtlas... behaviours) {
		// List.of copies the varargs array and rejects null entries, so a null layer fails here
		// and later changes to the caller's array do not affect the layers.
		super(Objects.requireNonNull(model, "model"));
		this.behaviours = List.of(behaviours);
	}
	
	@Override
	public ModelData getModelData(BlockAndTintGetter reader, BlockPos pos, BlockState state,
	                              ModelData data) {
		ModelData base = originalModel.getModelData(reader, pos, state, data);
		int raw = 0, touching = 0;
		// The centre block's shape stands in for every neighbour, since only neighbours with the
		// identical state are counted.
		VoxelShape shape = state.getShape(reader, pos);
		// 3x3x3 scan for the same block state.
		for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
			// Reference comparison works because block states are shared instances, so a neighbour
			// that differs in any property value is skipped.
			if (x == 0 && y == 0 && z == 0 || reader.getBlockState(pos.offset(x, y, z)) != state) {continue;}
			// Maps the offset to a bit from 0 to 26 with x varying fastest; for example (1, 0, -1)
			// gives 2 + 3 + 0 = bit 5, and the centre bit 13 is never set.
			int bit = 1 << x + 1 + 3 * (y + 1) + 9 * (z + 1);
			raw |= bit;
			// Whole-cell faces are directly attached.
			if (shape.isEmpty() || x != 0 && (shape.min(Direction.Axis.X) != 0 || shape.max(Direction.Axis.X) != 1) ||
				y != 0 && (shape.min(Direction.Axis.Y) != 0 || shape.max(Direction.Axis.Y) != 1) ||
				z != 0 && (shape.min(Direction.Axis.Z) != 0 || shape.max(Direction.Axis.Z) != 1)) {continue;}
			// Reached only when the shape spans the whole cell on every axis the offset moves
			// along, and an empty shape never gets here; for a shape covering Y from 0 to 0.5, the
			// neighbour at (1, 0, 0) counts as touching but the one at (0, 1, 0) does not.
			touching |= bit;
		}
		// Index 0 holds all matching neighbours and index 1 the touching subset, which is the
		// order getQuads passes them to the layers.
		int[] indices = {raw, touching};
		return base.derive().with(textureData, indices).build();
	}
	
	@Override
	public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
	                                RandomSource rand, ModelData data,
	                                @Nullable RenderType renderType) {
		List<BakedQuad> quads = originalModel.getQuads(state, side, rand, data, renderType);
		int[] indices = data.get(textureData);
		// With no state, no stored masks or no quads, the wrapped model's list is returned as is.
		if (state == null || indices == null || quads.isEmpty()) {return quads;}
		List<BakedQuad> res = new ArrayList<>(quads.size());
		for (BakedQuad quad : quads) {
			boolean mapped = false;
			// Only the first layer that matches a quad maps it, so the order of the layers decides
			// any overlap.
			for (ConnectedSurfaceAtlas layer : behaviours) {
				if (!layer.matches(quad)) continue;
				// A layer may return any number of quads in place of the one it matched.
				res.addAll(layer.map(state, quad, indices[0], indices[1]));
				mapped = true;
				break;
			}
			if (!mapped) res.add(quad);
		}
		return res;
	}
}
