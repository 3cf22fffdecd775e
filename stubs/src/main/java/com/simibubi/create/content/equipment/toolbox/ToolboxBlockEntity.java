// Stand-in for Create: a toolbox's block entity, written from this project's calls; not the real API.
package com.simibubi.create.content.equipment.toolbox;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ToolboxBlockEntity extends SmartBlockEntity {
    public ToolboxBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }
}
