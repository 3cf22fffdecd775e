// Stand-in for Create: the mapping of contraption-local positions and states into the world, written from this project's calls; not the real API.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Plain: an offset and a turn about Y in quarter turns (given in degrees). */
public class StructureTransform {
    public final BlockPos offset;
    public final Rotation rotation;

    public StructureTransform(BlockPos offset, float xRotation, float yRotation, float zRotation) {
        this.offset = offset;
        int quarters = Math.floorMod(Math.round(yRotation / 90.0F), 4);
        this.rotation = Rotation.values()[quarters];
    }

    /** A turn about the given axis (only Y turns blocks in the stand-in) and a mirror (not applied). */
    public StructureTransform(BlockPos offset, net.minecraft.core.Direction.Axis axis, Rotation rotation,
                              net.minecraft.world.level.block.Mirror mirror) {
        this(offset, axis == net.minecraft.core.Direction.Axis.Y ? rotation : Rotation.NONE);
    }

    public StructureTransform(BlockPos offset, Rotation rotation) {
        this.offset = offset;
        this.rotation = rotation;
    }

    public BlockPos apply(BlockPos localPos) {
        return localPos.rotate(rotation).offset(offset);
    }

    public BlockState apply(BlockState state) {
        return state.rotate(rotation);
    }

    /** Block entity data is not turned by the stand-in. */
    public void apply(BlockEntity be) {
    }
}
