/*
 * Keeps slot boxes laid out for a north-facing block and maps them to other facings in quarter
 * turns. slotAt turns a hit back to north and returns the first box that holds it, or -1. shape
 * turns a box to the facing and raises it by y. combinations builds every slot shape and passes
 * them, with the envelope, to VoxelShapeCache.
 */
package com.solraro.gadgetsandgizmos.lib.interaction;

import com.solraro.gadgetsandgizmos.lib.geometry.VoxelShapeCache;

import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public record SlotInteractionLayout(List<AABB> slots) {

    public SlotInteractionLayout {
        slots = List.copyOf(slots);
    }

    public int slotAt(Vec3 hit, Direction facing, double y) {
        Vec3 local = toNorth(hit.add(0, -y, 0), facing);
        for (int index = 0; index < slots.size(); index++) {
            // The 1.0E-4 margin counts a hit lying exactly on a box's face as inside; where boxes
            // overlap, the lower index wins.
            if (slots.get(index).inflate(1.0E-4).contains(local)) {
                return index;
            }
        }
        return -1;
    }

    public VoxelShape shape(int index, Direction facing, double y) {
        return rotate(Shapes.create(slots.get(index)), facing).move(0, y, 0);
    }

    public IntFunction<VoxelShape> combinations(VoxelShape envelope, Direction facing, double y) {
        VoxelShape[] shapes = new VoxelShape[slots.size()];
        for (int index = 0; index < shapes.length; index++) {
            shapes[index] = shape(index, facing, y);
        }
        return VoxelShapeCache.combinations(envelope, shapes);
    }

    public static VoxelShape rotate(VoxelShape shape, Direction facing) {
        VoxelShape result = shape;
        for (int turn = 0, turns = turns(facing); turn < turns; turn++) {
            VoxelShape rotated = Shapes.empty();
            for (AABB box : result.toAabbs()) {
                // Each turn maps (x, z) to (1 - z, x) for every box: a box with x 0..0.25 and z
                // 0..1 becomes x 0..1, z 0..0.25.
                rotated = Shapes.or(rotated, Shapes.box(1 - box.maxZ, box.minY, box.minX,
                        1 - box.minZ, box.maxY, box.maxX));
            }
            result = rotated;
        }
        return result;
    }

    public static Vec3 toNorth(Vec3 point, Direction facing) {
        Vec3 result = point;
        for (int turn = 0, turns = turns(facing); turn < turns; turn++) {
            // Maps (x, z) to (z, 1 - x), the inverse of rotate's turn, so a hit turned the same
            // number of times lands back in north coordinates.
            result = new Vec3(result.z, result.y, 1 - result.x);
        }
        return result;
    }

    private static int turns(Direction facing) {
        return switch (facing) {
            // EAST needs one turn, SOUTH two and WEST three; NORTH and the vertical facings need
            // none.
            case SOUTH -> 2;
            case WEST -> 3;
            case EAST -> 1;
            default -> 0;
        };
    }
}
