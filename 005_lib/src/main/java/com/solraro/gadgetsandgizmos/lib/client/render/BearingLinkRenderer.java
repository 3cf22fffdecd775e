/*
 * For every head of a maglev bearing, draws the block at that head's link position where it sits
 * once the child sub-level is aligned to the bearing. Each head's two anchors are built in local
 * block coordinates and passed, with the base and child sub-level poses, to SableAttachmentPoseApi
 * to get a relative pose. That pose then places and rotates a single block render relative to the
 * bearing's own block origin.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.kinetics.BearingAttachments;
import com.solraro.gadgetsandgizmos.lib.physics.SableAttachmentPoseApi;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Quaternionf;
import org.joml.Vector3d;

/** Renders the block linked to each magnetic bearing head at the pose of its sub-level. */
public final class BearingLinkRenderer {
    private BearingLinkRenderer() {
    }

    public static void render(
            final BlockEntity bearing,
            final float partialTicks,
            final PoseStack poses,
            final MultiBufferSource buffers,
            final int light,
            final int overlay
    ) {
        // Only maglev bearings that are in a level draw links.
        if (!BearingAttachments.maglev(bearing) || bearing.getLevel() == null) {
            return;
        }
        final SubLevelContainer container = SubLevelContainer.getContainer(bearing.getLevel());
        if (container == null) {
            return;
        }
        // The base is the sub-level holding the bearing; when it is null, a null base pose is
        // passed to the pose helper.
        final SubLevel base = Sable.HELPER.getContaining(bearing);
        for (final BearingAttachments.Head head : BearingAttachments.heads(bearing)) {
            final SubLevel child = container.getSubLevel(head.childId());
            // A head whose child sub-level is missing or removed, or that has no link position, is
            // skipped, and the loop continues with the other heads.
            if (
                child == null || child.isRemoved()
                        || head.linkPos() == null
            ) {
                continue;
            }
            // The linked state is read from the bearing's level and must be non-air with a FACING
            // property, because that facing defines the child anchor.
            final BlockState linkState =
                    bearing.getLevel().getBlockState(head.linkPos());
            if (
                linkState.isAir()
                        || !linkState.hasProperty(
                        BlockStateProperties.FACING
                )
            ) {
                continue;
            }
            final Direction bearingFace = head.facing();
            final Direction childFace = linkState.getValue(
                    BlockStateProperties.FACING
            );
            final BlockPos bearingPos = bearing.getBlockPos();
            final BlockPos childPos = head.linkPos();
            // The anchor is the block centre pushed along the facing by anchorDistance: a bearing
            // at (10, 64, 5) facing up with distance 0.75 gives (10.5, 65.25, 5.5).
            final Vector3d bearingAnchorLocal = new Vector3d(
                    bearingPos.getX() + 0.5,
                    bearingPos.getY() + 0.5,
                    bearingPos.getZ() + 0.5
            ).add(
                    bearingFace.getStepX() * head.anchorDistance(),
                    bearingFace.getStepY() * head.anchorDistance(),
                    bearingFace.getStepZ() * head.anchorDistance()
            );
            // The child anchor is built the same way from the linked block's own FACING, using the
            // same anchorDistance as the bearing.
            final Vector3d childAnchorLocal = new Vector3d(
                    childPos.getX() + 0.5,
                    childPos.getY() + 0.5,
                    childPos.getZ() + 0.5
            ).add(
                    childFace.getStepX() * head.anchorDistance(),
                    childFace.getStepY() * head.anchorDistance(),
                    childFace.getStepZ() * head.anchorDistance()
            );
            final Pose3d pose = SableAttachmentPoseApi.relativeAlignedPose(
                    base == null ? null : pose(base, partialTicks),
                    pose(child, partialTicks),
                    bearingAnchorLocal,
                    childAnchorLocal
            );
            // The link block's minimum corner is transformed, not its centre, because the
            // single-block render draws the model from its origin corner.
            final Vector3d world = pose.transformPosition(
                    new Vector3d(childPos.getX(), childPos.getY(), childPos.getZ()),
                    new Vector3d()
            );
            poses.pushPose();
            // The pose stack starts at the bearing's block origin, so the world position is made
            // relative to bearingPos before the pose's orientation is applied.
            poses.translate(world.x - bearingPos.getX(), world.y - bearingPos.getY(), world.z - bearingPos.getZ());
            poses.mulPose(new Quaternionf(pose.orientation()));
            // Uses the bearing's packed light and overlay, not values sampled at the linked block.
            Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                    linkState,
                    poses,
                    buffers,
                    light,
                    overlay
            );
            poses.popPose();
        }
    }

    /**
     * Client sub-levels use their interpolated render pose for the partial tick; any other
     * sub-level falls back to its logical pose.
     */
    private static Pose3dc pose(
            final SubLevel body,
            final float partialTicks
    ) {
        return body instanceof ClientSubLevel client ? client.renderPose(partialTicks) : body.logicalPose();
    }
}
