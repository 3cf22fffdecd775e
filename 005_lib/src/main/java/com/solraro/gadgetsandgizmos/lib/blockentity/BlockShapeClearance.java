/*
 * Checks whether a shape, placed relative to an origin block, overlaps any existing block shape.
 * It walks every block cell the shape's bounds touch and asks the supplied function for that
 * cell's shape. It moves that shape into the region's frame and tests for an intersection.
 */
package com.solraro.gadgetsandgizmos.lib.blockentity;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockShapeClearance {
    private BlockShapeClearance() {
    }

    public static boolean clear(BlockPos origin, VoxelShape region, Function<BlockPos, VoxelShape> shapes) {
        if (region.isEmpty()) return true;
        AABB bounds = region.bounds();
        // Cells span floor(min) to ceil(max)-1. For example, X bounds of 0 to 1.5 give cells 0 and
        // 1, while X bounds of 0 to 1.0 give only cell 0.
        for (BlockPos offset : BlockPos.betweenClosed(
                (int) Math.floor(bounds.minX), (int) Math.floor(bounds.minY), (int) Math.floor(bounds.minZ),
                (int) Math.ceil(bounds.maxX) - 1, (int) Math.ceil(bounds.maxY) - 1, (int) Math.ceil(bounds.maxZ) - 1)) {
            VoxelShape obstacle = shapes.apply(origin.offset(offset));
            // A null shape counts as no obstacle. The first overlapping cell ends the walk with
            // false.
            if (obstacle != null && Shapes.joinIsNotEmpty(
                    region, obstacle.move(offset.getX(), offset.getY(), offset.getZ()), BooleanOp.AND)) return false;
        }
        return true;
    }
}
