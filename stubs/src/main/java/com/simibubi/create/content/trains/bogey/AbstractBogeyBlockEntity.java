// Stand-in for Create: a bogey block's block entity, with its wheel angle, written from this project's calls; not the real API.
package com.simibubi.create.content.trains.bogey;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class AbstractBogeyBlockEntity extends SmartBlockEntity {
    private final LerpedFloat virtualAnimation = LerpedFloat.angular();

    public AbstractBogeyBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    public float getVirtualAngle(float partialTicks) {
        return virtualAnimation.getValue(partialTicks);
    }
}
