/*
 * Draws a block state carried by another block entity, together with that entity's preview block
 * entity, inside the owner's pose. render accepts only owners that are
 * EmbeddedBlockEntityProvider. It shifts the pose by the provider's offset, draws the baked model
 * when the state renders as a model, and then passes the preview entity to its own block entity
 * renderer. The model overloads resolve model data, optionally through a RenderView that
 * substitutes the embedded state and entity, and emit the quads of every layer with tint colours
 * applied. Random sources are reused from a small pool kept per thread.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solraro.gadgetsandgizmos.lib.blockentity.EmbeddedBlockEntityProvider;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Renders a block embedded inside another block entity, together with the
 * embedded block entity preview.
 */
public final class EmbeddedBlockRenderer {
  private static final Direction[] FACES = Direction.values();
  /**
   * Spare random sources for each thread. model takes one, falls back to creating one, and returns
   * it afterwards, keeping at most four.
   */
  private static final ThreadLocal<ArrayDeque<RandomSource>> RANDOM = ThreadLocal
          .withInitial(ArrayDeque::new);

  private EmbeddedBlockRenderer() {
  }

  public static void render(
          final BlockEntity owner,
          final float partialTick,
          final PoseStack pose,
          final MultiBufferSource buffers,
          final int light,
          final int overlay) {
    if (!(owner instanceof EmbeddedBlockEntityProvider provider)) {
      return;
    }
    final BlockState state = provider.getEmbeddedBlockState();
    if (state == null) {
      return;
    }
    final BlockEntity child = provider.getEmbeddedBlockEntityPreview();
    // The offset is pushed and popped around both the model and the preview entity, so it does not
    // carry over into the caller's pose.
    pose.pushPose();
    final Vec3 offset = provider.embeddedBlockOffset();
    pose.translate(offset.x, offset.y, offset.z);
    // States with any other render shape skip the baked model, but their preview entity is still
    // rendered.
    if (state.getRenderShape() == RenderShape.MODEL) {
      model(state, child, pose, buffers, light, overlay);
    }
    if (child != null) {
      renderEntity(child, partialTick, pose, buffers, light, overlay);
    }
    pose.popPose();
  }

  public static void model(
          final BlockState state,
          final BlockEntity entity,
          final PoseStack pose,
          final MultiBufferSource buffers,
          final int light,
          final int overlay) {
    // Without an entity there is no model data and no world view, so tint lookups receive a null
    // view and a null position.
    final var data = entity == null
            ? ModelData.EMPTY
            : entity.getModelData();
    // An entity that has no level also gets no view, but its position is still passed on.
    final BlockAndTintGetter view = entity == null || entity.getLevel() == null
            ? null
            : new RenderView(entity.getLevel(), entity.getBlockPos(), state, entity);
    model(
            state,
            view,
            entity == null ? null : entity.getBlockPos(),
            data,
            pose,
            buffers,
            light,
            overlay);
  }

  public static void model(
          final BlockState state,
          final BlockAndTintGetter view,
          final BlockPos pos,
          final ModelData data,
          final PoseStack pose,
          final MultiBufferSource buffers,
          final int light,
          final int overlay) {
    final Minecraft minecraft = Minecraft.getInstance();
    final BakedModel model = minecraft.getBlockRenderer().getBlockModel(state);
    // The model's own getModelData is consulted only when both a view and a position exist;
    // otherwise the given data is used unchanged.
    final ModelData resolvedData = view == null || pos == null
            ? data
            : model.getModelData(view, pos, state, data);
    final ArrayDeque<RandomSource> pool = RANDOM.get();
    RandomSource random = pool.pollFirst();
    if (random == null) {
      random = RandomSource.create(42L);
    }
    // The fixed seed 42 makes the same random model variant come out every frame. The seed is
    // reset again before each side so that every pass sees an identical sequence.
    random.setSeed(42L);
    try {
      // The embedded model may contribute quads to several chunk layers; each one is drawn into
      // the matching entity render type.
      for (final RenderType layer : model.getRenderTypes(state, random, resolvedData)) {
        final VertexConsumer vertices = buffers.getBuffer(
                RenderTypeHelper.getEntityRenderType(layer, false));
        // The extra pass after the six faces collects the unculled quads.
        for (int idx = 0; idx <= FACES.length; idx++) {
          random.setSeed(42L);
          final Direction side = idx == FACES.length ? null : FACES[idx];
          for (final BakedQuad quad : model.getQuads(
                  state, side, random, resolvedData, layer)) {
            // Tint colours are 0xRRGGBB. For example, 0x91BD59 becomes red 145/255 ≈ 0.57, green
            // 189/255 ≈ 0.74 and blue 89/255 ≈ 0.35. Untinted quads use white (1, 1, 1), and alpha
            // is always 1.
            final int color = quad.isTinted()
                    ? minecraft.getBlockColors().getColor(state, view, pos, quad.getTintIndex())
                    : 0xFFFFFF;
            vertices.putBulkData(
                    pose.last(), quad,
                    ((color >> 16) & 0xFF) / 255f,
                    ((color >> 8) & 0xFF) / 255f,
                    (color & 0xFF) / 255f,
                    1f,
                    light,
                    overlay);
          }
        }
      }
    } finally {
      // Once four sources are pooled, any further source is not kept.
      if (pool.size() < 4) {
        pool.addFirst(random);
      }
    }
  }

  /**
   * A world view that answers for the entity's own position with the embedded state, its fluid
   * state and the entity, and passes every other position and all light, shade, tint and height
   * queries to the real level. This lets models and colour handlers that query their own position
   * see the embedded block rather than the owner.
   */
  private record RenderView(
          Level delegate,
          BlockPos position,
          BlockState state,
          BlockEntity entity) implements BlockAndTintGetter {
    @Override
    public BlockEntity getBlockEntity(final BlockPos pos) {
      return position.equals(pos) ? entity : delegate.getBlockEntity(pos);
    }

    @Override
    public BlockState getBlockState(final BlockPos pos) {
      return position.equals(pos) ? state : delegate.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(final BlockPos pos) {
      return position.equals(pos) ? state.getFluidState() : delegate.getFluidState(pos);
    }

    @Override
    public float getShade(final Direction direction, final boolean smooth) {
      return delegate.getShade(direction, smooth);
    }

    @Override
    public LevelLightEngine getLightEngine() {
      return delegate.getLightEngine();
    }

    @Override
    public int getBlockTint(final BlockPos pos, final ColorResolver resolver) {
      return delegate.getBlockTint(pos, resolver);
    }

    @Override
    public int getHeight() {
      return delegate.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
      return delegate.getMinBuildHeight();
    }
  }

  private static <T extends BlockEntity> void renderEntity(
          final T entity,
          final float partialTick,
          final PoseStack pose,
          final MultiBufferSource buffers,
          final int light,
          final int overlay) {
    // Entities with no registered renderer are silently skipped.
    final BlockEntityRenderer<T> renderer = Minecraft.getInstance()
            .getBlockEntityRenderDispatcher()
            .getRenderer(entity);
    if (renderer != null) {
      renderer.render(entity, partialTick, pose, buffers, light, overlay);
    }
  }
}
