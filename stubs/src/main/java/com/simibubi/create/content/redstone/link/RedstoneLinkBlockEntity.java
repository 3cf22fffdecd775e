// Stand-in for Create: the redstone link's block entity (the signal it sends and the one it receives), written from this project's calls; not the real API.
package com.simibubi.create.content.redstone.link;

public class RedstoneLinkBlockEntity extends com.simibubi.create.foundation.blockEntity.SmartBlockEntity {
    private int transmittedSignal;
    private int receivedSignal;

    public RedstoneLinkBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType<?> type, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }

    /** The strength the link sends (a transmitter's input). */
    public int getSignal() {
        return transmittedSignal;
    }

    public void setSignal(int signal) {
        transmittedSignal = signal;
    }

    /** The strength a receiver heard from its network. */
    public int getReceivedSignal() {
        return receivedSignal;
    }

    public void setReceivedSignal(int signal) {
        receivedSignal = signal;
    }
}
