package com.solraro.gadgetsandgizmos.lib.kinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

/** When the library may push kinetic state of its own into a block. */
public final class GadgetsNGizmosKineticGuard {
    private GadgetsNGizmosKineticGuard() {
    }

    /** Only a live block on the server side of a loaded position takes a precise angle. */
    public static boolean shouldPropagatePreciseAngleTo(KineticBlockEntity blockEntity) {
        return blockEntity != null && !blockEntity.isRemoved() && blockEntity.getLevel() != null
                && !blockEntity.getLevel().isClientSide() && blockEntity.getLevel().isLoaded(blockEntity.getBlockPos());
    }
}
