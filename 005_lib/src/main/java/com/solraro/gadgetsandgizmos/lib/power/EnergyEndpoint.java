/*
 * Resolves the energy capability on one side of one block position. On a server level it reuses a
 * capability cache, rebuilding it after 100 game ticks or when game time moves backward. On other
 * levels it queries the block directly and returns null if the position is unloaded.
 */
package com.solraro.gadgetsandgizmos.lib.power;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

final class EnergyEndpoint {
    private final Level level;
    private final BlockPos pos;
    private final Direction side;
    private BlockCapabilityCache<IEnergyStorage, Direction> cache;
    private long created = Long.MIN_VALUE;

    EnergyEndpoint(Level level, BlockPos pos, Direction side) {
        this.level = level;
        // The immutable copy keeps a mutable position that the caller reuses from moving this
        // endpoint.
        this.pos = pos.immutable();
        this.side = side;
    }

    IEnergyStorage storage() {
        if (level instanceof ServerLevel server) {
            long tick = level.getGameTime();
            // The tick < created check catches game time that was set back below the cache's
            // creation tick.
            if (cache == null || tick < created || tick - created >= 100L) {
                cache = BlockCapabilityCache.create(
                        Capabilities.EnergyStorage.BLOCK,
                        server,
                        pos,
                        side
                );
                created = tick;
            }
            return cache.getCapability();
        }
        return level.isLoaded(pos)
                ? level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, side)
                : null;
    }
}
