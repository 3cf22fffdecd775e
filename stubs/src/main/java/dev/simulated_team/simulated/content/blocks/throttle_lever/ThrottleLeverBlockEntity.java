// Stand-in for Simulated: the throttle lever's block entity, written from this project's calls; not the real API.
package dev.simulated_team.simulated.content.blocks.throttle_lever;

public class ThrottleLeverBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    public ThrottleLeverBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType<?> type, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }
}
