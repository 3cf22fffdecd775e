/*
 * Implementers report which face of a host block state carries a control module. The default
 * support and computer checks both derive from that face, so overriding controlFace changes both.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Asks a host block which face receives a control module. Support and computer
 * attachment checks follow that face.
 */
public interface ControlModuleMount {
    Direction controlFace(BlockState host);

    default boolean isSupported(BlockState host, LevelReader level, BlockPos position) {
        BlockPos support = position.relative(controlFace(host).getOpposite());
        return level.hasChunkAt(support) && host.canSurvive(level, position);
    }

    default boolean supportsComputer(BlockState host, Direction hostNormal, Direction toModule) {
        // Example: control face north, hostNormal north and toModule south gives true. With
        // toModule north instead, the result is false.
        return controlFace(host) == hostNormal && toModule == hostNormal.getOpposite();
    }
}
