// Stand-in for Minecraft client: draws a block model into a vertex sink (the stand-in draws nothing), written from this project's calls; not the real API.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class ModelBlockRenderer {
    public void tesselateWithoutAO(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack,
            VertexConsumer consumer, boolean checkSides, RandomSource random, long seed, int packedOverlay,
            ModelData modelData, RenderType renderType) {
    }
    /** Writes the model's quads, tinted, into the consumer (plain: nothing is written). */
    public void renderModel(com.mojang.blaze3d.vertex.PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer consumer,
            net.minecraft.world.level.block.state.BlockState state, net.minecraft.client.resources.model.BakedModel model,
            float red, float green, float blue, int light, int overlay) {
    }
}
