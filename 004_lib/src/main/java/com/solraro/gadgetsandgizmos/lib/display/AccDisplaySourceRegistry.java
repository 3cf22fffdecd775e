package com.solraro.gadgetsandgizmos.lib.display;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Finds the display source a block entity offers: a block entity that is an AccDisplaySource serves itself. */
public final class AccDisplaySourceRegistry {
    private AccDisplaySourceRegistry() {
    }

    public static @Nullable AccDisplaySource source(@Nullable BlockEntity blockEntity) {
        return blockEntity instanceof AccDisplaySource source && !blockEntity.isRemoved() ? source : null;
    }

    public static boolean isSource(@Nullable BlockEntity blockEntity) {
        return source(blockEntity) != null;
    }
}
