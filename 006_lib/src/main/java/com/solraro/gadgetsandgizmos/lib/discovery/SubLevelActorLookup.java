package com.solraro.gadgetsandgizmos.lib.discovery;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Looks up block entities of a live actor by block position. */
public interface SubLevelActorLookup {
    /** Returns the actor's block entity at the given position, or null if there is none. */
    @Nullable BlockEntity gadgetsngizmos$actorBlockEntity(BlockPos position);
}
