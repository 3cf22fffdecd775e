// Stand-in for Create: a contraption driven by a block (a bearing, a piston), written from this project's calls; not the real API.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class ControlledContraptionEntity extends AbstractContraptionEntity {
    protected BlockPos controllerPos;

    public ControlledContraptionEntity(Level level) {
        super(level);
    }

    public BlockPos getController() {
        return controllerPos;
    }


    private float angle;

    /** Turns the contraption to the angle (degrees) about its axis. */
    public void setAngle(float angle) {
        this.angle = angle;
    }

    public float getAngle() {
        return angle;
    }
}
