// Stand-in for Minecraft: a block's outline or collision shape (kept as a list of boxes in block units), written from this project's calls; not the real API.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** The boxes that make up the shape, in block units (0..1 is the block's own cell). */
    /**
     * The first hit of the segment on the shape placed at pos, with the face entered, or null when
     * it misses (a start inside a box hits there, marked inside).
     */
    public net.minecraft.world.phys.BlockHitResult clip(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to,
            net.minecraft.core.BlockPos pos) {
        net.minecraft.world.phys.BlockHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (AABB box : toAabbs()) {
            AABB placed = box.move(pos);
            java.util.Optional<net.minecraft.world.phys.Vec3> hit = placed.clip(from, to);
            if (hit.isEmpty()) {
                continue;
            }
            net.minecraft.world.phys.Vec3 at = hit.get();
            double distance = at.distanceToSqr(from);
            if (distance < bestDistance) {
                bestDistance = distance;
                boolean inside = placed.contains(from);
                best = new net.minecraft.world.phys.BlockHitResult(at, face(placed, at, to.subtract(from)), pos, inside);
            }
        }
        return best;
    }

    /** The face of the box the point lies on, chosen against the travel direction. */
    private static net.minecraft.core.Direction face(AABB box, net.minecraft.world.phys.Vec3 at, net.minecraft.world.phys.Vec3 dir) {
        double eps = 1.0E-7;
        if (Math.abs(at.x - box.minX) < eps && dir.x > 0) return net.minecraft.core.Direction.WEST;
        if (Math.abs(at.x - box.maxX) < eps && dir.x < 0) return net.minecraft.core.Direction.EAST;
        if (Math.abs(at.y - box.minY) < eps && dir.y > 0) return net.minecraft.core.Direction.DOWN;
        if (Math.abs(at.y - box.maxY) < eps && dir.y < 0) return net.minecraft.core.Direction.UP;
        if (Math.abs(at.z - box.minZ) < eps && dir.z > 0) return net.minecraft.core.Direction.NORTH;
        if (Math.abs(at.z - box.maxZ) < eps && dir.z < 0) return net.minecraft.core.Direction.SOUTH;
        return net.minecraft.core.Direction.getNearest(-dir.x, -dir.y, -dir.z);
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }

    /** The lowest coordinate of the shape on the axis (+infinity for an empty shape). */
    public double min(net.minecraft.core.Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.POSITIVE_INFINITY;
        AABB b = bounds();
        return axis.choose(b.minX, b.minY, b.minZ);
    }

    /** The highest coordinate of the shape on the axis (-infinity for an empty shape). */
    public double max(net.minecraft.core.Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        AABB b = bounds();
        return axis.choose(b.maxX, b.maxY, b.maxZ);
    }

    /** The box around every part; an empty shape has no bounds. */
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB out = boxes.get(0);
        for (AABB box : boxes) out = out.minmax(box);
        return out;
    }

    public VoxelShape move(double x, double y, double z) {
        return new VoxelShape(boxes.stream().map(box -> box.move(x, y, z)).toList());
    }

    /** The same shape with its boxes merged where possible (the stand-in keeps them as they are). */
    public VoxelShape optimize() {
        return this;
    }
}
