// Stand-in for Create: the mechanical roller's block entity (its paving mode and its filter slot), written from this project's calls; not the real API.
package com.simibubi.create.content.contraptions.actors.roller;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour;

public class RollerBlockEntity extends SmartBlockEntity {
    /** The paving mode; the stand-in's rollers start without behaviours (set by the test or host). */
    public ScrollOptionBehaviour<?> mode;
    public FilteringBehaviour filtering;

    public RollerBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType<?> type, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }
}
