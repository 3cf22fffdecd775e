// Stand-in for Simulated Aeronautics: the hot-air burner block entity (the members the library's hot-air mixin names), written from this project's calls; not the real API.
package dev.eriksonn.aeronautics.content.blocks.hot_air.hot_air_burner;

import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class HotAirBurnerBlockEntity extends BlockEntity {
    /** The configured amount of hot air the burner makes. */
    protected ScrollValueBehaviour hotAirAmountBehaviour;
    protected int signalStrength;

    public HotAirBurnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void updateSignal() {
    }

    public double getGasOutput() {
        return 0.0;
    }
}
