// Stand-in for Create: the steam engine's block entity (the boiler tank it is mounted on), written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.steamEngine;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SteamEngineBlockEntity extends SmartBlockEntity {
    /** Where the tank the engine is mounted on stands (the stand-in's placement of the engine). */
    public BlockPos tankPos;

    public SteamEngineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The fluid tank the engine is mounted on, or null. */
    public FluidTankBlockEntity getTank() {
        return level != null && tankPos != null && level.getBlockEntity(tankPos) instanceof FluidTankBlockEntity tank ? tank : null;
    }
}
