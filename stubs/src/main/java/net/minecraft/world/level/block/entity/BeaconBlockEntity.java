// Stand-in for Minecraft: the beacon block entity, written from this project's calls; not the real API.
package net.minecraft.world.level.block.entity;

public class BeaconBlockEntity extends BlockEntity {
    public BeaconBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(null, pos, state);
    }
}
