// Stand-in for Create: a box of superglue holding blocks together, written from this project's calls; not the real API.
package com.simibubi.create.content.contraptions.glue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SuperGlueEntity extends Entity {
    private AABB box;

    public SuperGlueEntity(Level level, AABB box) {
        super(level);
        this.box = box;
        setPos(box.getCenter());
    }

    /** The box from the lower corner of one block to the upper corner of the other. */
    public static AABB span(BlockPos a, BlockPos b) {
        return new AABB(Vec3.atLowerCornerOf(a), Vec3.atLowerCornerOf(b)).minmax(new AABB(a)).minmax(new AABB(b));
    }

    @Override
    public AABB getBoundingBox() {
        return box;
    }

    /** Whether the block's centre is in the box. */
    public boolean contains(BlockPos pos) {
        return box.contains(Vec3.atCenterOf(pos));
    }
}
