// Stand-in for Minecraft: a level's border (the stand-in's is too far away to matter), written from this project's calls; not the real API.
package net.minecraft.world.level.border;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WorldBorder {
    /** The stand-in border spans the whole world (30 million blocks each way). */
    public boolean isWithinBounds(net.minecraft.core.BlockPos pos) {
        return Math.abs(pos.getX()) < 29999984 && Math.abs(pos.getZ()) < 29999984;
    }
    /** Whether the box is inside and near the border; the stand-in's border is never near. */
    public boolean isInsideCloseToBorder(Entity entity, AABB box) {
        return false;
    }

    public VoxelShape getCollisionShape() {
        return Shapes.empty();
    }
}
