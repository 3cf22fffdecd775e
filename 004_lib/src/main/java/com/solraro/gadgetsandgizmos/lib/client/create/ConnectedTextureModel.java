/*
 * Wraps a baked model so its quads follow Create connected-texture behaviours. getModelData runs
 * each behaviour on all six faces and stores the resulting connection indices in the model data.
 * getQuads reads them back and, for each quad, applies the first behaviour that has an index for
 * the quad's face and whose shift's original sprite is the quad's sprite. Quads stay untouched
 * when that data is absent, so getQuads only changes anything for data that came through this
 * model's getModelData.
 */
package com.solraro.gadgetsandgizmos.lib.client.create;

import com.simibubi.create.foundation.block.connected.CTSpriteShiftEntry;
import com.simibubi.create.foundation.block.connected.CTType;
import com.simibubi.create.foundation.block.connected.ConnectedTextureBehaviour;
import com.simibubi.create.foundation.model.BakedQuadHelper;

import java.util.ArrayList;
import java.util.Arrays;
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
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Applies Create connected texture behaviours to a wrapped model.
 */
public final class ConnectedTextureModel extends BakedModelWrapper<BakedModel> {

    /**
     * Created per instance, so each wrapper stores and finds its own indices under its own key.
     */
    private final ModelProperty<int[][]> textureData = new ModelProperty<>();
    private final List<ConnectedTextureBehaviour> behaviours;

    public ConnectedTextureModel(BakedModel model, ConnectedTextureBehaviour... behaviours) {
        super(Objects.requireNonNull(model, "model"));
        // Behaviour order sets precedence in getQuads, because the first matching behaviour wins.
        this.behaviours = List.of(behaviours);
    }

    @Override
    public ModelData getModelData(
            BlockAndTintGetter reader, BlockPos pos, BlockState state, ModelData data) {
        // Starts from the wrapped model's own data, so anything it stores is kept alongside the
        // indices.
        var base = originalModel.getModelData(reader, pos, state, data);

        // Resolve Create's face connection mask once per behaviour.
        int[][] indices = new int[behaviours.size()][Direction.values().length];
        for (int i = 0; i < behaviours.size(); i++) {
            Arrays.fill(indices[i], -1);
            var behaviour = behaviours.get(i);

            for (var face : Direction.values()) {
            CTType type = behaviour.getDataType(reader, pos, state, face);
            if (type == null) {
                continue;
            }

            var context = behaviour.buildContext(reader, pos, state, face, type.getContextRequirement());
            // Stores the index Create's type picks from the neighbour context; this later selects
            // the target cell.
            indices[i][face.get3DDataValue()] = type.getTextureIndex(context);
            }
        }

        return base.derive().with(textureData, indices).build();
    }

    @Override
    public List<BakedQuad> getQuads(
            @Nullable BlockState state,
            @Nullable Direction side,
            RandomSource rand,
            ModelData data,
            @Nullable RenderType renderType) {
        var quads = originalModel.getQuads(state, side, rand, data, renderType);
        var indices = data.get(textureData);

        // Leave quads without connection data untouched.
        if (state == null || indices == null || quads.isEmpty()) {
            return quads;
        }

        var res = new ArrayList<BakedQuad>(quads.size());
        // The label lets a mapped quad skip the add at the end, because the mapper's output
        // replaces it.
        nextQuad:
        for (var quad : quads) {
            for (int i = 0; i < behaviours.size(); i++) {
                // Looks up the index by the quad's own direction, not the requested side, so
                // general quads also get their face's index.
                int connections = indices[i][quad.getDirection().get3DDataValue()];
                if (connections < 0) {
                    continue;
                }

                // Let behaviours with per-fragment UV layouts map the quad themselves.
                CTSpriteShiftEntry shift = behaviours.get(i).getShift(state, rand, quad.getDirection(), quad.getSprite());
                // Quads with any other sprite fall through to the next behaviour.
                if (shift != null && quad.getSprite() == shift.getOriginal()) {
                    if (behaviours.get(i) instanceof ConnectedTextureQuadMapper mapper) {
                        res.addAll(mapper.mapQuad(state, quad, shift, connections));
                        continue nextQuad;
                    }

                    // Otherwise, replicate the Create default behaviour.
                    var vertices = quad.getVertices().clone();
                    // Moves each corner's UV from the original sprite to the target cell chosen by
                    // the connection index, as Create does.
                    for (int vertex = 0; vertex < 4; vertex++) {
                        BakedQuadHelper.setU(
                                vertices,
                                vertex,
                                shift.getTargetU(BakedQuadHelper.getU(vertices, vertex), connections));
                        BakedQuadHelper.setV(
                                vertices,
                                vertex,
                                shift.getTargetV(BakedQuadHelper.getV(vertices, vertex), connections));
                    }
                    quad = new BakedQuad(
                            vertices,
                            quad.getTintIndex(),
                            quad.getDirection(),
                            shift.getTarget(),
                            quad.isShade(),
                            quad.hasAmbientOcclusion());
                    // Stops at the first behaviour that remapped the quad, so later behaviours
                    // never apply to it.
                    break;
                }
            }

            res.add(quad);
        }

        return res;
    }
}
