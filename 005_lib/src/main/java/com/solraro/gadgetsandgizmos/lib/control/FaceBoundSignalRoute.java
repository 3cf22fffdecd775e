package com.solraro.gadgetsandgizmos.lib.control;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The route of a signal through a plane that sits on one face of a block: the plane at pos lies
 * on the given face of the block behind it, which supports it and carries its signals.
 */
public record FaceBoundSignalRoute(BlockPos pos, Direction face) {
    /**
     * The position of the supporting block, read through the given state lookup (which may give
     * null for an unloaded position); null when nothing solid supports the plane.
     */
    public @Nullable BlockPos resolveSupport(Function<BlockPos, BlockState> states) {
        BlockPos support = pos.relative(face.getOpposite());
        BlockState state = states.apply(support);
        return state == null || state.isAir() ? null : support.immutable();
    }
}
