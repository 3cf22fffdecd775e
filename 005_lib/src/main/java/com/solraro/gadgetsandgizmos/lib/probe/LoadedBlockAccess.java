/*
 * Static facade that passes level, scope and position lookups straight to WorldSpaces for block
 * states and block entities. The typed overload adds a class check on top of the untyped entity
 * lookup.
 */
package com.solraro.gadgetsandgizmos.lib.probe;

import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Scope-aware block reads delegated to {@link WorldSpaces}. */
public final class LoadedBlockAccess {
    private LoadedBlockAccess() {
    }

    public static @Nullable BlockState blockState(@Nullable Level level, @Nullable UUID scope, @Nullable BlockPos pos) {
        return WorldSpaces.loadedBlockState(level, scope, pos);
    }

    public static @Nullable BlockEntity blockEntity(@Nullable Level level, @Nullable UUID scope, @Nullable BlockPos pos) {
        return WorldSpaces.loadedBlockEntity(level, scope, pos);
    }

    public static @Nullable <T extends BlockEntity> T blockEntity(
        Level level,
        @Nullable UUID scope,
        BlockPos pos,
        Class<T> type
    ) {
        BlockEntity entity = blockEntity(level, scope, pos);
        // Both a missing entity and one of another class come back as null, because isInstance is
        // false for null.
        return type.isInstance(entity) ? type.cast(entity) : null;
    }
}
