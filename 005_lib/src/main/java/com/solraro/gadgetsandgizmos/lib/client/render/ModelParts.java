/*
 * Keeps a set of model ids to load as standalone models and draws their baked quads straight into
 * a vertex consumer. Ids must reach request before the additional-model registration event runs,
 * because registerModels registers only what the set holds at that moment. render then fetches the
 * baked model under the same standalone variant.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

/** Registers and replays standalone baked model parts with their optional block state. */
public final class ModelParts {
    /**
     * Insertion-ordered; requesting the same id again adds nothing.
     */
    private static final Set<ResourceLocation> MODELS = new LinkedHashSet<>();

    private ModelParts() {
    }

    public static synchronized ResourceLocation request(ResourceLocation id) {
        MODELS.add(id);
        return id;
    }

    public static synchronized void registerModels(ModelEvent.RegisterAdditional evt) {
        MODELS.forEach(id -> evt.register(new ModelResourceLocation(id, "standalone")));
    }

    public static void render(ResourceLocation id, @Nullable BlockState state,
                              PoseStack poses, VertexConsumer out, int light, int overlay) {
        render(Minecraft.getInstance().getModelManager()
                .getModel(new ModelResourceLocation(id, "standalone")),
            state, poses, out, light, overlay);
    }

    public static void renderInventoryFoil(BakedModel model, ItemStack stack, ItemDisplayContext ctx,
                                           PoseStack poses, MultiBufferSource buffers,
                                           int light, int overlay) {
        // Cutout render type. The glint is applied only in GUI context, and only for stacks that
        // have foil.
        VertexConsumer out = ItemRenderer.getFoilBufferDirect(
            buffers, RenderType.cutout(), true, ctx == ItemDisplayContext.GUI && stack.hasFoil());
        render(model, null, poses, out, light, overlay);
    }

    public static void render(BakedModel model, @Nullable BlockState state,
                              PoseStack poses, VertexConsumer out, int light, int overlay) {
        RandomSource random = RandomSource.create();
        // The loop runs one pass past the last direction, where face is null, to collect the quads
        // not tied to any side: six sided passes plus one general pass.
        for (int i = 0; i <= Direction.values().length; i++) {
            // Reseeding before each getQuads keeps any randomly picked model part the same on
            // every face and every frame.
            random.setSeed(42L);
            Direction face = i == Direction.values().length ? null : Direction.values()[i];
            for (BakedQuad quad
                : model.getQuads(state, face, random, ModelData.EMPTY, null)) {
                // White with full alpha, so quad colours are passed through untinted.
                out.putBulkData(poses.last(), quad, 1, 1, 1, 1, light, overlay);
            }
        }
    }
}
