// Stand-in for Create: the threshold switch block, written from this project's calls; not the real API.
package com.simibubi.create.content.redstone.thresholdSwitch;

public class ThresholdSwitchBlock extends net.minecraft.world.level.block.Block {
    public ThresholdSwitchBlock(Properties properties) {
        super(properties);
    }

    /** The side the switch reads from: behind its front face. */
    public static net.minecraft.core.Direction getTargetDirection(net.minecraft.world.level.block.state.BlockState state) {
        return state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING).getOpposite()
                : net.minecraft.core.Direction.DOWN;
    }
}
