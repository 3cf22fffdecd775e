/*
 * Places panel anchors on the horizontal faces of a block volume at an origin, either on every
 * face or only on the faces along a preferred axis. Each Panel holds the face center, its facing
 * and the block just behind that face. A Panel can build a box jutting out of its face and can
 * test whether a hit on that face lies within a given width and height.
 */
package com.solraro.gadgetsandgizmos.lib.multiblock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Face-panel placement on the horizontal sides of a block volume. */
public final class MultiblockPanelLayout {
    private MultiblockPanelLayout() {}

    public static List<Panel> panels(BlockPos origin, int sizeX, int sizeY, int sizeZ,
            Direction.Axis preferredAxis, boolean allFaces, boolean detachedKey) {
        int x = Math.max(1, sizeX);
        int y = Math.max(1, sizeY);
        int z = Math.max(1, sizeZ);
        // With a detached key the panel sits at most 1.5 up: y = 4 gives 1.5 and y = 1 gives 0.5.
        double centerY = detachedKey ? Math.min(y - 0.5D, 1.5D) : y / 2.0D;
        List<Panel> panels = new ArrayList<>();
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // A preferred Y axis without allFaces matches no horizontal face and yields an empty
            // list.
            if (!allFaces && facing.getAxis() != preferredAxis) continue;
            double dx = facing == Direction.WEST ? 0 : facing == Direction.EAST ? x : x / 2.0D;
            double dz = facing == Direction.NORTH ? 0 : facing == Direction.SOUTH ? z : z / 2.0D;
            Vec3 center = new Vec3(origin.getX() + dx, origin.getY() + centerY, origin.getZ() + dz);
            // The 0.01 step back keeps the owner inside the volume: an east face at origin x + 3
            // resolves at x + 2.99, the last inner column, not the neighbour outside.
            BlockPos owner = BlockPos.containing(center.add(-facing.getStepX() * 0.01D, 0,
                    -facing.getStepZ() * 0.01D));
            panels.add(new Panel(owner, center, facing));
        }
        return List.copyOf(panels);
    }

    public record Panel(BlockPos owner, Vec3 center, Direction facing) {
        public AABB bounds(double width, double height, double depth) {
            double halfX = facing.getAxis() == Direction.Axis.Z ? width / 2.0D : depth / 2.0D;
            double halfZ = facing.getAxis() == Direction.Axis.X ? width / 2.0D : depth / 2.0D;
            // Shifting outward by half the depth puts the box's inner side flush on the face.
            Vec3 centerPanel = center.add(facing.getStepX() * depth / 2.0D, 0,
                    facing.getStepZ() * depth / 2.0D);
            return new AABB(centerPanel.x - halfX, centerPanel.y - height / 2.0D,
                    centerPanel.z - halfZ, centerPanel.x + halfX,
                    centerPanel.y + height / 2.0D, centerPanel.z + halfZ);
        }

        public boolean contains(Vec3 hit, Direction face, double width, double height) {
            if (face != facing) return false;
            Vec3 local = hit.subtract(center);
            double horizontal = local.x * facing.getStepZ() - local.z * facing.getStepX();
            return Math.abs(horizontal) <= width / 2.0D && Math.abs(local.y) <= height / 2.0D;
        }
    }
}
