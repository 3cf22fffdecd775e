// Stand-in for Create: the client's train relocation with the wrench, written from this project's calls; not the real API.
package com.simibubi.create.content.trains.entity;

import net.minecraft.world.phys.Vec3;

public final class TrainRelocator {
    private static CarriageContraptionEntity relocating;

    private TrainRelocator() {
    }

    public static boolean isRelocating() {
        return relocating != null;
    }

    /** Starts relocating the carriage's train; true when it began. */
    public static boolean carriageWrenched(Vec3 vec, CarriageContraptionEntity entity) {
        relocating = entity;
        return true;
    }
}
