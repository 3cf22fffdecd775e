// Stand-in for Create: a block that reacts to the wrench, written from this project's calls; not the real API.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

public interface IWrenchable {
    /** A wrench click on the block; the stand-in's blocks accept it and change nothing. */
    default InteractionResult onWrenched(BlockState state, UseOnContext context) {
        return InteractionResult.SUCCESS;
    }
}
