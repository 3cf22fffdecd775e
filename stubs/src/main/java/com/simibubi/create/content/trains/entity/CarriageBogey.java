// Stand-in for Create: a bogey under a carriage, written from this project's calls; not the real API.
package com.simibubi.create.content.trains.entity;

import net.createmod.catnip.animation.LerpedFloat;

public class CarriageBogey {
    public Carriage carriage;
    boolean upsideDown;
    LerpedFloat wheelAngle = LerpedFloat.angular();
    LerpedFloat yaw = LerpedFloat.angular();
    LerpedFloat pitch = LerpedFloat.angular();

    public CarriageBogey(boolean upsideDown) {
        this.upsideDown = upsideDown;
    }

    public boolean isUpsideDown() {
        return upsideDown;
    }

    private final TravellingPoint[] points = {new TravellingPoint(), new TravellingPoint()};
    private net.minecraft.world.phys.Vec3 anchorPosition;
    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension = net.minecraft.world.level.Level.OVERWORLD;

    public TravellingPoint leading() {
        return points[0];
    }

    public TravellingPoint trailing() {
        return points[1];
    }

    /** Where the bogey sits on the track, or null when it is placed nowhere. */
    public net.minecraft.world.phys.Vec3 getAnchorPosition() {
        return anchorPosition;
    }

    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> getDimension() {
        return dimension;
    }
}
