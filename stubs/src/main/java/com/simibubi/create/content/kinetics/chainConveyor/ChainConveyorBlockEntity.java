// Stand-in for Create: a chain conveyor's block entity (its connections, as offsets), written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.chainConveyor;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ChainConveyorBlockEntity extends KineticBlockEntity {
    public Set<BlockPos> connections = new HashSet<>();
    public Object connectionStats;

    public ChainConveyorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
