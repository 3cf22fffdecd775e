// Stand-in for Create: a sliding door's block entity, written from this project's calls; not the real API.
package com.simibubi.create.content.decoration.slidingDoor;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SlidingDoorBlockEntity extends SmartBlockEntity {
    public SlidingDoorBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }
}
