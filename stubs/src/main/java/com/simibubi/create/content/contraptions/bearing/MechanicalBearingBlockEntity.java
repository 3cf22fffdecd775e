// Stand-in for Create: the mechanical bearing (turns the contraption built on it), written from this project's calls; not the real API.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MechanicalBearingBlockEntity extends KineticBlockEntity {
    protected ControlledContraptionEntity movedContraption;
    protected float angle;
    protected boolean running;

    public MechanicalBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The speed the block makes itself (a plain bearing makes none). */
    public float getGeneratedSpeed() {
        return 0;
    }

    public boolean isRunning() {
        return running;
    }

    /** Builds the contraption on the bearing's face (the stand-in has no contraption to build, so it only starts running). */
    public void assemble() {
        running = true;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public ControlledContraptionEntity getMovedContraption() {
        return movedContraption;
    }
}
