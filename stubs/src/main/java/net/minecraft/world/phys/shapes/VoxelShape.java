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
}
