/*
 * Wraps a baked model and splits its quads by tint index. Tinted quads whose index passes the
 * groups predicate are removed from both getQuads overloads, so normal rendering of the wrapper
 * draws only the remaining quads. render then draws just the removed quads from the wrapped model,
 * with each quad's colour chosen per tint index by the given operator. They go into a translucent
 * emissive block-atlas buffer at full brightness. Untinted quads are never selected, so they
 * always stay in the normal pass.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

/** A baked-model view whose selected tint groups are rendered by an emissive pass. */
public final class EmissiveModelParts extends BakedModelWrapper<BakedModel> {
  private static final Direction[] DIRECTIONS = Direction.values();
  /**
   * Tested against a quad's tint index, and only for quads that are tinted.
   */
  private final IntPredicate groups;

  public EmissiveModelParts(final BakedModel original, final IntPredicate groups) {
    super(original);
    this.groups = groups;
  }

  @Override
  public List<BakedQuad> getQuads(
          final BlockState state, final Direction side, final RandomSource random) {
    return withoutParts(originalModel.getQuads(state, side, random));
  }

  @Override
  public List<BakedQuad> getQuads(
          final BlockState state, final Direction side, final RandomSource random,
          final ModelData data, final RenderType layer) {
    return withoutParts(originalModel.getQuads(state, side, random, data, layer));
  }

  private List<BakedQuad> withoutParts(final List<BakedQuad> quads) {
    // Builds a new unmodifiable filtered list on every call.
    return quads.stream().filter(quad -> !selected(quad)).toList();
  }

  private boolean selected(final BakedQuad quad) {
    return quad.isTinted() && groups.test(quad.getTintIndex());
  }

  public void render(
          final PoseStack pose,
          final MultiBufferSource buffers,
          final BlockState state,
          final IntUnaryOperator colors) {
    final VertexConsumer vertices = buffers.getBuffer(
            RenderType.entityTranslucentEmissive(TextureAtlas.LOCATION_BLOCKS, true));
    // A new source is created on each call. It is reseeded to 42 before each side so that every
    // pass sees the same sequence.
    final RandomSource random = RandomSource.create(42L);
    // The extra pass after the six directions collects the quads that are not culled by any face.
    for (int idx = 0; idx <= DIRECTIONS.length; idx++) {
      final Direction side = idx == DIRECTIONS.length ? null : DIRECTIONS[idx];
      random.setSeed(42L);
      for (final BakedQuad quad : originalModel.getQuads(
              state, side, random, ModelData.EMPTY, null)) {
        if (!selected(quad)) {
          continue;
        }
        // For example, an operator result of 0xFF8000 gives red 1.0, green ≈ 0.50 and blue 0. Bits
        // above the low 24 are ignored, and alpha is fixed at 1.
        final int color = colors.applyAsInt(quad.getTintIndex());
        vertices.putBulkData(
                pose.last(), quad,
                ((color >> 16) & 0xFF) / 255f,
                ((color >> 8) & 0xFF) / 255f,
                (color & 0xFF) / 255f,
                1f,
                LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY);
      }
    }
  }
}
