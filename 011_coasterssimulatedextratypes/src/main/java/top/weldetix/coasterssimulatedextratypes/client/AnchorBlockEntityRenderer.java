/*
 * Renders coaster anchorpoint block entities on top of a wrapped ChainLiftAnchorShaftRenderer.
 * render skips anchors whose style flags mark them hidden, and calls the wrapped renderer only
 * when no usable custom anchor model exists; when a custom model does exist it draws nothing.
 * custom_render makes the same checks but then draws the custom model itself. It turns the pose to
 * the block's facing with the same rotation table as the baked model wrapper and tessellates each
 * render type of the model without ambient occlusion, inside one pushed pose entry.
 */
package top.weldetix.coasterssimulatedextratypes.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.silvergold.simulatedcoasters.client.track.ChainLiftAnchorShaftRenderer;
import dev.silvergold.simulatedcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import top.weldetix.coasterssimulatedextratypes.MyTrackModels;

public class AnchorBlockEntityRenderer implements BlockEntityRenderer<CoasterAnchorpointBlockEntity> {
    /**
     * Created once from the renderer context; the raw cast types it for
     * CoasterAnchorpointBlockEntity so calls can be forwarded directly.
     */
    private final BlockEntityRenderer<CoasterAnchorpointBlockEntity> originalRenderer;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public AnchorBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        this.originalRenderer = (BlockEntityRenderer) new ChainLiftAnchorShaftRenderer(context);
    }

    /**
     * Returning true keeps the anchor rendering even when its block lies outside the view frustum.
     */
    @Override
    public boolean shouldRenderOffScreen(CoasterAnchorpointBlockEntity blockEntity) {
        return true;
    }

    /**
     * Anchors further than 192 blocks from the camera are not rendered.
     */
    @Override
    public int getViewDistance() {
        return 192;
    }

    @Override
    public void render(CoasterAnchorpointBlockEntity anchor, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (anchor == null || anchor.getLevel() == null) {
            return;
        }

        CompoundTag tag = anchor.getPersistentData();
        // Same lookup as the baked model wrapper: the nested "AnchorStyleConfig" compound if
        // present, otherwise the root persistent data.
        tag = tag.contains("AnchorStyleConfig") ? tag.getCompound("AnchorStyleConfig") : tag;

        if (tag.getBoolean("Hidden") || tag.getBoolean("Invisible")) {
            return;
        }

        BakedModel customModel = MyTrackModels.getCustomAnchorModel(anchor);
        // The missing-model placeholder counts as having no custom model, so an anchor whose style
        // resolves to it still gets the original shaft rendering.
        boolean hasCustomModel = customModel != null && customModel != Minecraft.getInstance().getModelManager().getMissingModel();

        // When a custom model is present the method ends here without drawing anything.
        if (!hasCustomModel) {
            originalRenderer.render(anchor, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
            return;
        }
    }

    /**
     * Repeats render's hidden and custom-model checks, then draws the custom model through the
     * block model renderer instead of ending early.
     */
    public void custom_render(CoasterAnchorpointBlockEntity anchor, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (anchor == null || anchor.getLevel() == null) {
            return;
        }

        CompoundTag tag = anchor.getPersistentData();
        tag = tag.contains("AnchorStyleConfig") ? tag.getCompound("AnchorStyleConfig") : tag;

        if (tag.getBoolean("Hidden") || tag.getBoolean("Invisible")) {
            return;
        }

        BakedModel customModel = MyTrackModels.getCustomAnchorModel(anchor);
        boolean hasCustomModel = customModel != null && customModel != Minecraft.getInstance().getModelManager().getMissingModel();

        if (!hasCustomModel) {
            originalRenderer.render(anchor, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
            return;
        }

        BlockState state = anchor.getBlockState();
        BlockPos pos = anchor.getBlockPos();

        // The first Direction-typed property of the block state gives the facing; without one the
        // model stays upright as UP.
        Direction facing = Direction.UP;
        for (Property<?> prop : state.getProperties()) {
            if (prop.getValueClass() == Direction.class) {
                facing = (Direction) state.getValue(prop);
                break;
            }
        }

        // The pushed entry holds the facing rotation, and the popPose at the end keeps it from
        // leaking into later renders that use the same pose stack.
        poseStack.pushPose();

        // The rotation pivots on the block centre, so a SOUTH anchor's top-centre point (0.5, 1,
        // 0.5) ends up at (0.5, 0.5, 1).
        poseStack.translate(0.5, 0.5, 0.5);

        switch (facing) {
            case NORTH:
                poseStack.mulPose(Axis.XP.rotationDegrees(90));
                poseStack.mulPose(Axis.ZP.rotationDegrees(180));
                break;
            case SOUTH:
                poseStack.mulPose(Axis.XP.rotationDegrees(90));
                break;
            case WEST:
                poseStack.mulPose(Axis.XP.rotationDegrees(90));
                poseStack.mulPose(Axis.ZP.rotationDegrees(90));
                break;
            case EAST:
                poseStack.mulPose(Axis.XP.rotationDegrees(90));
                poseStack.mulPose(Axis.ZP.rotationDegrees(270));
                break;
            case DOWN:
                poseStack.mulPose(Axis.XP.rotationDegrees(180));
                break;
            case UP:
            default:
                break;
        }

        poseStack.translate(-0.5, -0.5, -0.5);

        // A tint of -1 means no colour and gives 1.0 on each channel; otherwise each byte is
        // scaled to 0..1, so 0x3366CC gives r 0.2, g 0.4, b 0.8.
        int color = MyTrackModels.getAnchorTintColor(anchor);
        float r = (color != -1) ? ((color >> 16) & 0xFF) / 255.0f : 1.0f;
        float g = (color != -1) ? ((color >> 8) & 0xFF) / 255.0f : 1.0f;
        float b = (color != -1) ? (color & 0xFF) / 255.0f : 1.0f;

        ModelBlockRenderer modelRenderer = Minecraft.getInstance().getBlockRenderer().getModelRenderer();
        RandomSource random = anchor.getLevel().getRandom();
        // Seeding from the block position keeps any random choice of quads the same each frame for
        // that anchor.
        long seed = state.getSeed(pos);

        // Each render type the model reports gets its own buffer and its own tessellation pass.
        for (RenderType type : customModel.getRenderTypes(state, random, anchor.getModelData())) {
            VertexConsumer buffer = bufferSource.getBuffer(type);

            // The false argument turns off face culling against neighbouring blocks, so every face
            // of the custom model is drawn.
            modelRenderer.tesselateWithoutAO(
                anchor.getLevel(),
                    customModel,
                    state,
                    pos,
                    poseStack,
                    buffer,
                    false,
                    random,
                    seed,
                    packedOverlay,
                anchor.getModelData(),
                    type
            );
        }
        poseStack.popPose();
    }
}
