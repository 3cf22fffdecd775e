/*
 * Holds a box in coordinates relative to an origin block. column builds one along a facing, and
 * intersectsCell and shapeAt restate it for another cell. hitBefore races a ray against it and a
 * second shape, both placed at the origin.
 */
package com.solraro.gadgetsandgizmos.lib.geometry;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A volume spanning one or more block cells, relative to its origin, used for collision and hit testing. */
public record BlockVolume(BlockPos origin, AABB bounds) {
    public BlockVolume {
        origin = Objects.requireNonNull(origin, "origin").immutable();
        Objects.requireNonNull(bounds, "bounds");
        if (!Double.isFinite(bounds.minX) || !Double.isFinite(bounds.minY) || !Double.isFinite(bounds.minZ)
                || !Double.isFinite(bounds.maxX) || !Double.isFinite(bounds.maxY) || !Double.isFinite(bounds.maxZ)
                || bounds.getXsize() <= 0 || bounds.getYsize() <= 0 || bounds.getZsize() <= 0) {
            throw new IllegalArgumentException("Finite, positive volume dimensions are required");
        }
    }

    /**
     * The box spans the full cell across the facing axis. Along it, the head sits at headFace and
     * the box reaches extension further back from baseFace, opposite to facing, with negative
     * facings mirrored through 1 - v. UP with extension 2, base 0 and head 1 gives y from -2 to 1;
     * DOWN gives 0 to 3.
     */
    public static BlockVolume column(BlockPos origin, Direction facing, double extension, double baseFace, double headFace) {
        Objects.requireNonNull(facing, "facing");
        if (!Double.isFinite(extension) || extension < 0 || !Double.isFinite(baseFace) || !Double.isFinite(headFace)
                || baseFace < 0 || headFace > 1 || baseFace >= headFace) {
            throw new IllegalArgumentException("A finite nonnegative extension and ordered block faces are required");
        }
        var min = baseFace - extension;
        var bounds = switch (facing) {
            case UP -> new AABB(0, min, 0, 1, headFace, 1);
            case DOWN -> new AABB(0, 1 - headFace, 0, 1, 1 - min, 1);
            case EAST -> new AABB(min, 0, 0, headFace, 1, 1);
            case WEST -> new AABB(1 - headFace, 0, 0, 1 - min, 1, 1);
            case SOUTH -> new AABB(0, 0, min, 1, 1, headFace);
            case NORTH -> new AABB(0, 0, 1 - headFace, 1, 1, 1 - min);
        };
        return new BlockVolume(origin, bounds);
    }

    public boolean intersectsCell(BlockPos pos) {
        return bounds.intersects(new AABB(pos.subtract(origin)));
    }

    public VoxelShape shapeAt(BlockPos pos) {
        if (!intersectsCell(pos)) return Shapes.empty();
        // Shifting by origin - pos restates the box in pos's frame, where it may pass the cell's
        // edges.
        var offset = origin.subtract(pos);
        return Shapes.create(bounds.move(offset.getX(), offset.getY(), offset.getZ()));
    }

    /// Reports whether the ray hits this volume before it hits `component`.
    public boolean hitBefore(Vec3 start, Vec3 end, VoxelShape component) {
        BlockHitResult body = Shapes.create(bounds).clip(start, end, origin);
        if (body == null) return false;
        BlockHitResult hit = component.clip(start, end, origin);
        // The component wins ties, because the volume must be closer by more than 1e-7 in squared
        // distance.
        return hit == null || start.distanceToSqr(body.getLocation()) + 1.0e-7 < start.distanceToSqr(hit.getLocation());
    }
}
