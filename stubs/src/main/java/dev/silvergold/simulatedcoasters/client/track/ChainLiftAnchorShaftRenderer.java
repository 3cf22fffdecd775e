// Stand-in for Simulated Coasters: draws the chain-lift shaft of an anchor (the stand-in draws nothing), written from this project's calls; not the real API.
package dev.silvergold.simulatedcoasters.client.track;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.silvergold.simulatedcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public class ChainLiftAnchorShaftRenderer implements BlockEntityRenderer<CoasterAnchorpointBlockEntity> {
    public ChainLiftAnchorShaftRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(CoasterAnchorpointBlockEntity anchor, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
    }
}
