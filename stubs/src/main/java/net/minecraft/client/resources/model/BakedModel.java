// Stand-in for Minecraft client (with NeoForge's additions): a model baked into quads, written from this project's calls; not the real API.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import org.jetbrains.annotations.Nullable;

public interface BakedModel {
    List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand);

    boolean useAmbientOcclusion();

    boolean isGui3d();

    boolean usesBlockLight();

    boolean isCustomRenderer();

    /** NeoForge: the quads for a side, given the block's model data and the render type drawn. */
    default List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand, ModelData data, @Nullable RenderType renderType) {
        return getQuads(state, side, rand);
    }

    /** NeoForge: the model data the model wants for a block (the given data by default). */
    default ModelData getModelData(net.minecraft.world.level.BlockAndTintGetter level, net.minecraft.core.BlockPos pos, BlockState state, ModelData data) {
        return data;
    }

    /** NeoForge: the models an item stack is drawn with, in order (this one by default). */
    default List<BakedModel> getRenderPasses(net.minecraft.world.item.ItemStack stack, boolean fabulous) {
        return List.of(this);
    }

    /** NeoForge: applies the display transform of the context to the pose; the stand-in's models have none. */
    default BakedModel applyTransform(net.minecraft.world.item.ItemDisplayContext context, com.mojang.blaze3d.vertex.PoseStack poseStack, boolean leftHand) {
        return this;
    }

    /** NeoForge: the render types the model draws in; the stand-in says solid. */
    default net.neoforged.neoforge.client.ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
        return net.neoforged.neoforge.client.ChunkRenderTypeSet.of(RenderType.solid());
    }

    /** NeoForge: the render types an item stack is drawn in; the stand-in says the cutout block sheet. */
    default List<RenderType> getRenderTypes(net.minecraft.world.item.ItemStack stack, boolean fabulous) {
        return List.of(net.minecraft.client.renderer.Sheets.cutoutBlockSheet());
    }

    /** The sprite of the model's particles (the stand-in's models without one give a blank missing sprite). */
    default net.minecraft.client.renderer.texture.TextureAtlasSprite getParticleIcon() {
        return net.minecraft.client.renderer.texture.TextureAtlasSprite.blank(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS,
            net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.getLocation());
    }

    /** NeoForge: the particle sprite for the block's model data. */
    default net.minecraft.client.renderer.texture.TextureAtlasSprite getParticleIcon(ModelData data) {
        return getParticleIcon();
    }

    default net.minecraft.client.renderer.block.model.ItemTransforms getTransforms() {
        return net.minecraft.client.renderer.block.model.ItemTransforms.NO_TRANSFORMS;
    }

    default net.minecraft.client.renderer.block.model.ItemOverrides getOverrides() {
        return net.minecraft.client.renderer.block.model.ItemOverrides.EMPTY;
    }
}
