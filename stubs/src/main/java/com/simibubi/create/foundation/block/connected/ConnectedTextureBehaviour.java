// Stand-in for Create: decides which connected-texture tile a block face shows from its neighbours, written from this project's calls; not the real API.
package com.simibubi.create.foundation.block.connected;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ConnectedTextureBehaviour {
    /** Which of the eight neighbours of a face the layout asks about. */
    public record ContextRequirement(boolean up, boolean down, boolean left, boolean right,
            boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight) {
        public static final ContextRequirement ALL = new ContextRequirement(true, true, true, true, true, true, true, true);
        public static final ContextRequirement SIDES = new ContextRequirement(true, true, true, true, false, false, false, false);
    }

    /** Which neighbours of a face connect (only the required ones are tested). */
    public static final class CTContext {
        public boolean up, down, left, right, topLeft, topRight, bottomLeft, bottomRight;
    }

    /** The shift the face uses for the sprite (null sprite: any), or null when the face is not connected. */
    public abstract CTSpriteShiftEntry getShift(BlockState state, Direction face, TextureAtlasSprite sprite);

    public CTSpriteShiftEntry getShift(BlockState state, RandomSource random, Direction face, TextureAtlasSprite sprite) {
        return getShift(state, face, sprite);
    }

    /** Whether the other block (at otherPos, reached by the offsets from pos) joins this face's texture. */
    public abstract boolean connectsTo(BlockState state, BlockState other, BlockAndTintGetter reader, BlockPos pos, BlockPos otherPos,
            Direction face, Direction primaryOffset, Direction secondaryOffset);

    /** The layout of the face: the type of its shift, or null when it has none. */
    public CTType getDataType(BlockAndTintGetter reader, BlockPos pos, BlockState state, Direction face) {
        CTSpriteShiftEntry shift = getShift(state, face, null);
        return shift == null ? null : shift.getType();
    }

    /** "Up" on the face as seen from outside: north on the top and bottom faces, up on the sides. */
    protected Direction getUpDirection(BlockAndTintGetter reader, BlockPos pos, BlockState state, Direction face) {
        return face.getAxis().isHorizontal() ? Direction.UP : Direction.NORTH;
    }

    /** "Right" on the face as seen from outside. */
    protected Direction getRightDirection(BlockAndTintGetter reader, BlockPos pos, BlockState state, Direction face) {
        if (face.getAxis().isVertical()) {
            return face == Direction.UP ? Direction.EAST : Direction.WEST;
        }
        return face.getCounterClockWise();
    }

    /** Tests the required neighbours of the face. */
    public CTContext buildContext(BlockAndTintGetter reader, BlockPos pos, BlockState state, Direction face, ContextRequirement requirement) {
        Direction up = getUpDirection(reader, pos, state, face);
        Direction right = getRightDirection(reader, pos, state, face);
        Direction down = up.getOpposite();
        Direction left = right.getOpposite();
        CTContext context = new CTContext();
        context.up = requirement.up() && test(reader, pos, state, face, up, null);
        context.down = requirement.down() && test(reader, pos, state, face, down, null);
        context.left = requirement.left() && test(reader, pos, state, face, left, null);
        context.right = requirement.right() && test(reader, pos, state, face, right, null);
        context.topLeft = requirement.topLeft() && test(reader, pos, state, face, up, left);
        context.topRight = requirement.topRight() && test(reader, pos, state, face, up, right);
        context.bottomLeft = requirement.bottomLeft() && test(reader, pos, state, face, down, left);
        context.bottomRight = requirement.bottomRight() && test(reader, pos, state, face, down, right);
        return context;
    }

    private boolean test(BlockAndTintGetter reader, BlockPos pos, BlockState state, Direction face, Direction primary, Direction secondary) {
        BlockPos other = secondary == null ? pos.relative(primary) : pos.relative(primary).relative(secondary);
        return connectsTo(state, reader.getBlockState(other), reader, pos, other, face, primary, secondary);
    }

    /** The common case: faces connect to blocks of the same kind. */
    public abstract static class Base extends ConnectedTextureBehaviour {
        @Override
        public boolean connectsTo(BlockState state, BlockState other, BlockAndTintGetter reader, BlockPos pos, BlockPos otherPos,
                Direction face, Direction primaryOffset, Direction secondaryOffset) {
            return state.getBlock() == other.getBlock();
        }
    }
}
