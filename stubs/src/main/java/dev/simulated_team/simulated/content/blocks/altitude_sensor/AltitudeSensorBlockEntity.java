// Stand-in for Simulated: the altitude sensor's block entity, written from this project's calls; not the real API.
package dev.simulated_team.simulated.content.blocks.altitude_sensor;

public class AltitudeSensorBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    public AltitudeSensorBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType<?> type, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }

    /** The sensor's height in the world; the stand-in reads its block's own height. */
    public float getWorldHeight() {
        return getBlockPos().getY() + 0.5F;
    }
}
