/*
 * Culls block entities on sub-levels before they render. Each one whose renderer does not ask to
 * render off-screen gets a clip matrix built from the projection, model-view and current pose
 * matrices. Its camera-relative render box is tested against that matrix, and the render is
 * cancelled when they do not intersect.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.geometry.ClipBounds;

import dev.ryanhcode.sable.mixinhelpers.sublevel_render.vanilla.VanillaSubLevelBlockEntityRenderer;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VanillaSubLevelBlockEntityRenderer.class)
public abstract class SubLevelBlockEntityFrustumMixin {
    @Shadow
    @Final
    private BlockEntityRenderDispatcher blockEntityRenderDispatcher;

    @Unique
    private final Matrix4f gadgetsngizmos$clip = new Matrix4f();

    @Inject(method = "renderSingleBE", at = @At("HEAD"), cancellable = true, remap = false)
    private void clipBlockEntity(BlockEntity be, PoseStack poses, float partialTick, double cameraX, double cameraY, double cameraZ, CallbackInfo ci) {
        BlockEntityRenderer<BlockEntity> renderer = blockEntityRenderDispatcher.getRenderer(be);
        // With no renderer, or one that opts out of culling, the original render runs unchanged.
        if (renderer == null || renderer.shouldRenderOffScreen(be)) return;
        AABB bounds = renderer.getRenderBoundingBox(be);
        // Projection times model-view times pose maps the pose's local coordinates to clip space;
        // another order gives a wrong matrix.
        gadgetsngizmos$clip.set(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix()).mul(poses.last().pose());
        // Bounds are shifted by the camera position, e.g. minX 10 with cameraX 8 becomes 2,
        // matching the camera-relative coordinates the pose uses.
        if (!ClipBounds.intersects(gadgetsngizmos$clip, bounds.minX - cameraX, bounds.minY - cameraY, bounds.minZ - cameraZ, bounds.maxX - cameraX, bounds.maxY - cameraY, bounds.maxZ - cameraZ)) ci.cancel();
    }
}
