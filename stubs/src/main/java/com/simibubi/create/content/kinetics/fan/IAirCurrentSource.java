// Stand-in for Create: something that blows an air current (an encased fan, a nozzle), written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.fan;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public interface IAirCurrentSource {
    AirCurrent getAirCurrent();

    Level getAirCurrentWorld();

    BlockPos getAirCurrentPos();

    /** The side the air leaves from. */
    Direction getAirflowOriginSide();

    /** The direction the air moves (the origin side when pushing, its opposite when pulling); null when still. */
    Direction getAirFlowDirection();

    float getSpeed();

    float getMaxDistance();

    default boolean isSourceRemoved() {
        return false;
    }
}
