// Stand-in for Minecraft client: the block renderers, written from this project's calls; not the real API.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    /** The baked model of a block state; the stand-in bakes none and answers the missing model. */
    public net.minecraft.client.resources.model.BakedModel getBlockModel(net.minecraft.world.level.block.state.BlockState state) {
        return net.minecraft.client.Minecraft.getInstance().getModelManager().getMissingModel();
    }
    /** Draws one block state's model at the pose (plain: nothing is drawn). */
    public void renderSingleBlock(net.minecraft.world.level.block.state.BlockState state, com.mojang.blaze3d.vertex.PoseStack pose,
            net.minecraft.client.renderer.MultiBufferSource buffers, int light, int overlay) {
    }
}
