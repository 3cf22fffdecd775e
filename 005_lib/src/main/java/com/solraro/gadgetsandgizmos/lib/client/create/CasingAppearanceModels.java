/*
 * Retextures baked models by a casing appearance stored in their model data. The wrapper looks up
 * the casing block for the id and takes that block's particle sprite. It swaps this sprite in for
 * quads that use a chosen casing texture, and a derived side sprite for quads that use a chosen
 * side texture. When no casing resolves, the original quads and particle icon are returned
 * unchanged.
 */
package com.solraro.gadgetsandgizmos.lib.client.create;

import com.solraro.gadgetsandgizmos.lib.create.encasing.CasingAppearance;
import com.solraro.gadgetsandgizmos.lib.create.encasing.CreateCasingApi;
import com.simibubi.create.foundation.model.BakedModelHelper;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side baked-model helpers for casing appearance properties.
 */
public final class CasingAppearanceModels {

    private static final String CASING_SUFFIX = "_casing";

    private CasingAppearanceModels() {
    }

    public static BakedModel wrap(
            final BakedModel model,
            final ResourceLocation casingTexture,
            final ResourceLocation sideTexture,
            @Nullable final String sideSuffix
    ) {
        Objects.requireNonNull(model, "model");
        Objects.requireNonNull(casingTexture, "casingTexture");
        Objects.requireNonNull(sideTexture, "sideTexture");
        // A model that is already wrapped is returned as it is, so wrapping twice never nests a
        // second sprite swap.
        return model instanceof Model ? model : new Model(model, casingTexture, sideTexture, sideSuffix);
    }

    @Nullable
    public static TextureAtlasSprite getCasingSprite(@Nullable final ResourceLocation id) {
        final Block casing = CreateCasingApi.resolveCasingAppearance(id);
        if (casing == null) {
            return null;
        }
        return Minecraft.getInstance().getBlockRenderer()
                .getBlockModel(casing.defaultBlockState())
                .getParticleIcon(ModelData.EMPTY);
    }

    private static TextureAtlasSprite getSideSprite(
            final ResourceLocation id,
            final TextureAtlasSprite casing,
            @Nullable final String sideSuffix
    ) {
        // Without a suffix, or for ids whose path does not end in _casing, the side uses the
        // casing sprite itself.
        if (sideSuffix == null || !id.getPath().endsWith(CASING_SUFFIX)) {
            return casing;
        }

        // Example: id ns:foo_casing with suffix _side strips the path to foo and looks up
        // ns:block/foo_side in the block atlas.
        final var sourceName = id.getPath().substring(0, id.getPath().length() - CASING_SUFFIX.length());
        final TextureAtlasSprite side = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + sourceName + sideSuffix));
        // Fall back to the casing sprite when no matching side texture exists
        return MissingTextureAtlasSprite.getLocation().equals(side.contents().name()) ? casing : side;
    }

    /**
     * A wrapper whose quads and particle icon follow the casing id of each block. casingTexture
     * and sideTexture name the sprites of the wrapped model that get replaced, and sideSuffix
     * picks the side variant.
     */
    private static final class Model extends BakedModelWrapper<BakedModel> {

        private final ResourceLocation casingTexture;
        private final ResourceLocation sideTexture;
        @Nullable
        private final String sideSuffix;

        private Model(
                final BakedModel model,
                final ResourceLocation casingTexture,
                final ResourceLocation sideTexture,
                @Nullable final String sideSuffix
        ) {
            super(model);
            this.casingTexture = casingTexture;
            this.sideTexture = sideTexture;
            this.sideSuffix = sideSuffix;
        }

        @Override
        public List<BakedQuad> getQuads(
                @Nullable final BlockState state,
                @Nullable final Direction side,
                final RandomSource rand,
                final ModelData data,
                @Nullable final RenderType renderType
        ) {
            final var quads = this.originalModel.getQuads(state, side, rand, data, renderType);
            // The casing id is read from the model data on every call, so one baked model serves
            // every casing appearance.
            final var id = data.get(CasingAppearance.MODEL_PROPERTY);
            final var casing = getCasingSprite(id);
            if (casing == null) {
                return quads;
            }

            // The side sprite is resolved once per call rather than inside the mapping function.
            final var sides = getSideSprite(id, casing, this.sideSuffix);
            // Sprites are matched by name: the casing texture maps to the casing sprite, the side
            // texture maps to the side sprite, and all other sprites are kept. If both names are
            // equal, the casing sprite wins.
            return BakedModelHelper.swapSprites(quads, sprite -> {
                final var name = sprite.contents().name();
                if (name.equals(this.casingTexture)) {
                    return casing;
                }
                if (name.equals(this.sideTexture)) {
                    return sides;
                }
                return sprite;
            });
        }

        @Override
        public TextureAtlasSprite getParticleIcon(final ModelData data) {
            final var casing = getCasingSprite(data.get(CasingAppearance.MODEL_PROPERTY));
            return casing == null ? super.getParticleIcon(data) : casing;
        }
    }
}
