// Stand-in for Minecraft: makers and joins of voxel shapes, written from this project's calls; not the real API.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    /** A box in block units; a box without volume holds nothing, so it is the empty shape. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (maxX <= minX || maxY <= minY || maxZ <= minZ) {
            return EMPTY;
        }
        return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    /** The union of the shapes. */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        for (VoxelShape other : others) {
            boxes.addAll(other.toAabbs());
        }
        return new VoxelShape(boxes);
    }

    public static VoxelShape create(AABB box) {
        return box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    public static VoxelShape block() {
        return box(0, 0, 0, 1, 1, 1);
    }

    /** Whether the join holds any volume; AND (the call this project makes) is the overlap of the boxes. */
    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        if (op.apply(true, false) || op.apply(false, true)) {
            return !(op.apply(true, false) ? first : second).isEmpty();
        }
        for (AABB a : first.toAabbs()) {
            for (AABB b : second.toAabbs()) {
                if (a.intersects(b)) return true;
            }
        }
        return false;
    }

    /**
     * The shape the operation keeps: OR is the union, AND the overlaps of the boxes; any other
     * operation keeps the first shape when it keeps the first side alone (plain for ONLY_FIRST).
     */
    public static VoxelShape join(VoxelShape first, VoxelShape second, BooleanOp op) {
        if (op.apply(false, true)) return or(first, second);
        if (op.apply(true, false)) return first;
        VoxelShape result = empty();
        for (AABB a : first.toAabbs()) {
            for (AABB b : second.toAabbs()) {
                if (a.intersects(b)) result = or(result, create(a.intersect(b)));
            }
        }
        return result;
    }
}
