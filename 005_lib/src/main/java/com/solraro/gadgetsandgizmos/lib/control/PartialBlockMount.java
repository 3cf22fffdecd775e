/*
 * Measures how far into a block a click landed, in sixteenths, so something placed on a partial
 * block can sit at that block's real surface. topOffset applies this only to clicks on top of a
 * non-empty, non-full shape, and PlacementContext carries the result into placement.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Shared surface snapping for placements on top of partial blocks, in 0 to 16 pixel offsets. */
public final class PartialBlockMount {
    private PartialBlockMount() {}

    /**
     * Depth is measured from the face's opposite side along its outward normal: an UP hit at y 0.5
     * gives 8, and a DOWN hit at y 0.25 gives 12.
     */
    public static int surfaceOffsetPixels(Vec3 localHit, Direction face) {
        double distance = switch (face) {
            case UP -> localHit.y;
            case DOWN -> 1.0 - localHit.y;
            case NORTH -> 1.0 - localHit.z;
            case SOUTH -> localHit.z;
            case WEST -> 1.0 - localHit.x;
            case EAST -> localHit.x;
        };
        return Mth.clamp((int) Math.round(distance * 16.0), 0, 16);
    }

    public static int topOffset(UseOnContext ctx) {
        if (ctx.getClickedFace() != Direction.UP) return 0;
        BlockPos pos = ctx.getClickedPos();
        BlockState state = ctx.getLevel().getBlockState(pos);
        VoxelShape shape = state.getShape(ctx.getLevel(), pos);
        // Air, empty shapes and full cubes give 0, the offset of an ordinary placement.
        if (state.isAir() || shape.isEmpty() || Block.isShapeFullBlock(shape)) return 0;
        return surfaceOffsetPixels(ctx.getClickLocation().subtract(pos.getX(), pos.getY(), pos.getZ()), Direction.UP);
    }

    public static class PlacementContext extends BlockPlaceContext {
        private final int offset;
        public PlacementContext(UseOnContext ctx, int offset) {
            super(ctx);
            this.offset = offset;
            // Makes getClickedPos return the clicked block itself rather than the neighbour across
            // the clicked face.
            this.replaceClicked = true;
        }
        public int offset() { return offset; }
    }
}
