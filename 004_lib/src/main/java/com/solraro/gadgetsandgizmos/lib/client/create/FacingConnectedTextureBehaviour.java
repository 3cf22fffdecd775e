/*
 * Extends the state-equality rule so that blocks connect only where their shape fills the whole
 * block along every axis they are offset on. It also turns the up and right directions of top and
 * bottom faces by the block's horizontal FACING, so the pattern rotates with the block.
 */
package com.solraro.gadgetsandgizmos.lib.client.create;

import com.simibubi.create.foundation.block.connected.CTSpriteShiftEntry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FacingConnectedTextureBehaviour extends StateConnectedTextureBehaviour {

    public FacingConnectedTextureBehaviour(CTSpriteShiftEntry... shifts) {
        super(shifts);
    }

    @Override
    public boolean connectsTo(BlockState state, BlockState other, BlockAndTintGetter reader, BlockPos pos, BlockPos otherPos, Direction face, Direction primaryOffset, Direction secondaryOffset) {
        // Requires the very same state, meaning the same block and the same property values.
        if (state != other) return false;

        VoxelShape shape = state.getShape(reader, pos);
        if (shape.isEmpty()) return false;

        // Only connect along axes where the shape fills the whole block.
        for (var axis : Direction.Axis.values()) {
            // Every axis with a nonzero offset is checked, so a diagonal neighbour needs both axes
            // full. For example, a lower slab spanning 0 to 0.5 on Y connects east, because it is
            // full on X, but not upward, because max(Y) is 0.5.
            int delta = axis.choose(
                    otherPos.getX() - pos.getX(),
                    otherPos.getY() - pos.getY(),
                    otherPos.getZ() - pos.getZ()
            );
            if (delta == 0) continue;

            if (shape.min(axis) > 0 || shape.max(axis) < 1) return false;
        }

        return true;
    }

    @Override
    protected Direction getUpDirection(BlockAndTintGetter reader, BlockPos pos, BlockState state, Direction face) {
        var up = super.getUpDirection(reader, pos, state, face);
        // Side faces keep the parent's directions unchanged.
        return face.getAxis().isVertical() ? rotate(state, up) : up;
    }

    @Override
    protected Direction getRightDirection(BlockAndTintGetter reader, BlockPos pos, BlockState state, Direction face) {
        var right = super.getRightDirection(reader, pos, state, face);
        return face.getAxis().isVertical() ? rotate(state, right) : right;
    }

    private static Direction rotate(BlockState state, Direction dir) {
        // North leaves the direction as it is. South reverses it, east turns it clockwise and west
        // counter-clockwise; for example, north becomes east for FACING east. States without
        // FACING are not rotated.
        if (!state.hasProperty(HorizontalDirectionalBlock.FACING)) return dir;

        return switch (state.getValue(HorizontalDirectionalBlock.FACING)) {
            case SOUTH -> dir.getOpposite();
            case EAST -> dir.getClockWise();
            case WEST -> dir.getCounterClockWise();
            default -> dir;
        };
    }
}
