/*
 * Draws a preview of a Create kinetic block entity without Flywheel: the block's model turned
 * about its rotation axis by the angle its speed gives at the current time (Create's rule: speed
 * in rpm turns 0.3 degrees per tick per rpm). Anything that is not a kinetic block entity is left
 * to the caller.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Quaternionf;

public final class CreateKineticPreviewRenderer {
    private CreateKineticPreviewRenderer() {
    }

    /** True when the entity is kinetic and was drawn; false leaves it to the caller. */
    public static boolean render(BlockEntity entity, BlockState state, PoseStack poses, MultiBufferSource buffers, int light) {
        if (!(entity instanceof KineticBlockEntity kinetic) || state == null) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        float time = minecraft.level == null ? 0.0F : minecraft.level.getGameTime();
        Direction.Axis axis = axis(state);
        float angle = angle(kinetic.getSpeed(), time);
        poses.pushPose();
        try {
            poses.translate(0.5F, 0.5F, 0.5F);
            poses.mulPose(new Quaternionf().rotationAxis(angle,
                axis == Direction.Axis.X ? 1 : 0, axis == Direction.Axis.Y ? 1 : 0, axis == Direction.Axis.Z ? 1 : 0));
            poses.translate(-0.5F, -0.5F, -0.5F);
            CachedBuffers.block(state).light(light).renderInto(poses, buffers.getBuffer(RenderType.solid()));
        } finally {
            poses.popPose();
        }
        return true;
    }

    /** The angle in radians after time ticks at speed rpm, within one turn: 10 rpm for 30 ticks gives 90 degrees. */
    static float angle(float speed, float time) {
        float degrees = (time * speed * 3.0F / 10.0F) % 360.0F;
        return (float) Math.toRadians(degrees);
    }

    /** The block's rotation axis: its axis property, else the axis of its facing, else Y. */
    static Direction.Axis axis(BlockState state) {
        if (state.hasProperty(BlockStateProperties.AXIS)) {
            return state.getValue(BlockStateProperties.AXIS);
        }
        if (state.hasProperty(BlockStateProperties.FACING)) {
            return state.getValue(BlockStateProperties.FACING).getAxis();
        }
        return Direction.Axis.Y;
    }
}
