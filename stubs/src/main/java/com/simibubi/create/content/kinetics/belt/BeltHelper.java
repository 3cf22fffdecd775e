// Stand-in for Create: belt geometry helpers, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.belt;

import net.minecraft.world.phys.Vec3;

public class BeltHelper {
    /** The world point at a distance along the belt from its start: the stand-in lays belts along +X from the controller. */
    public static Vec3 getVectorForOffset(BeltBlockEntity controller, float offset) {
        return Vec3.atCenterOf(controller.getBlockPos()).add(offset - 0.5D, 0.0D, 0.0D);
    }
}
