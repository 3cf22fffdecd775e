/*
 * Acts as a generic block entity renderer. The block entity supplies lists of full block states,
 * standalone partial models, indicator lights and items, and this code only positions and draws
 * them. render draws state layers at plain offsets, then partial layers rotated to their facing,
 * then delegates to renderItems. Any block entity renderer can call renderItems by itself, because
 * it checks each optional interface at run time. Each layer pushes and pops the pose, so
 * transforms never carry over between layers.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.solraro.gadgetsandgizmos.lib.blockentity.BlockEntityItemLayers;
import com.solraro.gadgetsandgizmos.lib.blockentity.BlockEntityLightLayers;
import com.solraro.gadgetsandgizmos.lib.blockentity.BlockEntityModelLayers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Matrix4f;

/** Renders a block entity's block-state, partial-model, light and item layers without a dedicated renderer class. */
public final class BlockEntityModelLayerRenderer<T extends BlockEntity & BlockEntityModelLayers>
    implements BlockEntityRenderer<T> {
    @Override
    public void render(
        final T blockEntity,
        final float partialTick,
        final PoseStack pose,
        final MultiBufferSource buffers,
        final int light,
        final int overlay
    ) {
        // Block-state layers are only translated, never rotated; the offset is in block units from
        // the block entity's origin.
        for (final BlockEntityModelLayers.Layer layer : blockEntity.modelLayers()) {
            pose.pushPose();
            pose.translate(layer.offset().x, layer.offset().y, layer.offset().z);
            Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                layer.state(),
                pose,
                buffers,
                light,
                overlay
            );
            pose.popPose();
        }
        for (final BlockEntityModelLayers.PartialLayer layer : blockEntity.partialModelLayers()) {
            pose.pushPose();
            // Partial layers turn about the block's vertical centre line: move to the centre,
            // rotate, then move back.
            pose.translate(layer.offset().x + 0.5, layer.offset().y, layer.offset().z + 0.5);
            // 180 - toYRot draws a NORTH layer (180) unrotated, turns SOUTH (0) by 180 degrees and
            // turns EAST (270) by -90 degrees.
            pose.mulPose(Axis.YP.rotationDegrees(180.0F - layer.facing().toYRot()));
            pose.translate(-0.5, 0.0, -0.5);
            // Looked up through the model manager by its standalone resource location on every
            // frame.
            final BakedModel model = Minecraft.getInstance().getModelManager().getModel(
                ModelResourceLocation.standalone(layer.model())
            );
            // Drawn with the block entity's current state, untinted 1.0 colour factors and the
            // cutout-mipped buffer.
            Minecraft.getInstance().getBlockRenderer().getModelRenderer().renderModel(
                pose.last(),
                buffers.getBuffer(RenderType.cutoutMipped()),
                blockEntity.getBlockState(),
                model,
                1.0F,
                1.0F,
                1.0F,
                light,
                overlay
            );
            pose.popPose();
        }
        renderItems(blockEntity, pose, buffers, light, overlay);
    }

    /** Draws indicator lights, inserted items and static item layers on any block entity providing them. */
    public static void renderItems(
        final BlockEntity blockEntity,
        final PoseStack pose,
        final MultiBufferSource buffers,
        final int light,
        final int overlay
    ) {
        // Indicator lights are flat coloured quads in the rotated face frame, spanning (x, y) to
        // (x + width, y + height).
        if (blockEntity instanceof BlockEntityLightLayers lights) {
            for (final BlockEntityLightLayers.Light indicator : lights.lightLayers()) {
                pose.pushPose();
                pose.translate(0.5, indicator.offsetY(), 0.5);
                pose.mulPose(Axis.YP.rotationDegrees(180.0F - indicator.facing().toYRot()));
                pose.translate(-0.5, 0.0, -0.5);
                final Matrix4f matrix = pose.last().pose();
                final VertexConsumer vertices =
                    buffers.getBuffer(RenderType.debugQuads());
                final float x = (float) indicator.x();
                final float y = (float) indicator.y();
                final float right = (float) (indicator.x() + indicator.width());
                final float top = (float) (indicator.y() + indicator.height());
                // Placing the quad at z = -0.0005 lifts it just off the z = 0 plane so it does not
                // fight the face beneath it. The four vertices run bottom-left, top-left,
                // top-right, bottom-right.
                vertices.addVertex(matrix, x, y, -0.0005F).setColor(indicator.color());
                vertices.addVertex(matrix, x, top, -0.0005F).setColor(indicator.color());
                vertices.addVertex(matrix, right, top, -0.0005F).setColor(indicator.color());
                vertices.addVertex(matrix, right, y, -0.0005F).setColor(indicator.color());
                pose.popPose();
            }
        }
        // Without item layers nothing more is drawn, but any lights above have already been
        // emitted.
        if (!(blockEntity instanceof BlockEntityItemLayers source)) {
            return;
        }
        // Inserted items use the same centre rotation as lights; InsertedItemRenderer then
        // receives the stack's geometry, slot, leading edge and fraction.
        for (final BlockEntityItemLayers.InsertedItemLayer item : source.insertedItemLayers()) {
            pose.pushPose();
            // The finally block keeps the pose stack balanced if the inserted-item render throws.
            try {
                pose.translate(0.5, item.offsetY(), 0.5);
                pose.mulPose(Axis.YP.rotationDegrees(180.0F - item.facing().toYRot()));
                pose.translate(-0.5, 0.0, -0.5);
                InsertedItemRenderer.render(
                    item.stack(),
                    item.geometry(),
                    item.slot(),
                    item.leadingEdge(),
                    item.fraction(),
                    pose,
                    buffers,
                    light,
                    overlay
                );
            } finally {
                pose.popPose();
            }
        }
        for (final BlockEntityItemLayers.ItemLayer layer : source.itemLayers()) {
            pose.pushPose();
            // The rotation comes first, so the layer's centre, pitch and scale are all in the
            // facing-rotated frame, relative to the block's horizontal centre.
            pose.translate(0.5, 0.0, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(180.0F - layer.facing().toYRot()));
            pose.translate(layer.center().x - 0.5, layer.center().y, layer.center().z - 0.5);
            pose.mulPose(Axis.XP.rotationDegrees(layer.pitch()));
            pose.scale((float) layer.scale().x, (float) layer.scale().y, (float) layer.scale().z);
            // The FIXED display context with seed 0 gives the same item transform and random model
            // choice every frame.
            Minecraft.getInstance().getItemRenderer().renderStatic(
                layer.stack(),
                ItemDisplayContext.FIXED,
                light,
                overlay,
                pose,
                buffers,
                blockEntity.getLevel(),
                0
            );
            pose.popPose();
        }
    }
}
