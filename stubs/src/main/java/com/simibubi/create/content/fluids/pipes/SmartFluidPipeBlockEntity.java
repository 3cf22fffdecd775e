// Stand-in for Create: the smart fluid pipe's block entity (a pipe with a fluid filter), written from this project's calls; not the real API.
package com.simibubi.create.content.fluids.pipes;

public class SmartFluidPipeBlockEntity extends com.simibubi.create.foundation.blockEntity.SmartBlockEntity {
    public SmartFluidPipeBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType<?> type, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }
}
