// Stand-in for Create: the air a fan moves (its direction, reach and affected box), written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.fan;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class AirCurrent {
    public final IAirCurrentSource source;
    public AABB bounds = new AABB(0, 0, 0, 0, 0, 0);
    public List<Object> segments = new ArrayList<>();
    public Direction direction;
    public boolean pushing;
    public float maxDistance;

    public AirCurrent(IAirCurrentSource source) {
        this.source = source;
    }

    /** Recomputes direction, reach and bounds from the source (the stand-in reaches the source's max distance). */
    public void rebuild() {
        direction = source.getAirflowOriginSide();
        pushing = source.getAirFlowDirection() == direction;
        maxDistance = source.getSpeed() == 0 ? 0 : source.getMaxDistance();
        segments.clear();
        bounds = new AABB(source.getAirCurrentPos());
        if (direction != null && maxDistance > 0)
            bounds = bounds.expandTowards(net.minecraft.world.phys.Vec3.atLowerCornerOf(direction.getNormal()).scale(maxDistance));
    }
}
