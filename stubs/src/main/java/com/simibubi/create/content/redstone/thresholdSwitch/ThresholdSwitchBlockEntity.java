// Stand-in for Create: the threshold switch's block entity, written from this project's calls; not the real API.
package com.simibubi.create.content.redstone.thresholdSwitch;

public class ThresholdSwitchBlockEntity extends com.simibubi.create.foundation.blockEntity.SmartBlockEntity {
    public ThresholdSwitchBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType<?> type, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }
}
