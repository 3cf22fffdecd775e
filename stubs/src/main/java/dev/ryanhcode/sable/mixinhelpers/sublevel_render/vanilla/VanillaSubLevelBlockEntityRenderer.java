// Stand-in for Sable: draws the block entities of sub-levels on the vanilla render path, written from this project's calls; not the real API.
package dev.ryanhcode.sable.mixinhelpers.sublevel_render.vanilla;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

public class VanillaSubLevelBlockEntityRenderer {
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;

    public VanillaSubLevelBlockEntityRenderer(BlockEntityRenderDispatcher dispatcher) {
        this.blockEntityRenderDispatcher = dispatcher;
    }

    /** Draws one block entity of a sub-level (drawing is a no-op here). */
    public void renderSingleBE(BlockEntity be, PoseStack poses, float partialTick, double cameraX, double cameraY, double cameraZ) {
        BlockEntityRenderer<BlockEntity> renderer = blockEntityRenderDispatcher.getRenderer(be);
        if (renderer == null) {
            return;
        }
    }
}
