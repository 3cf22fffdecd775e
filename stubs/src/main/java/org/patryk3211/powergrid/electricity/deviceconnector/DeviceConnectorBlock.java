// Stand-in for PowerGrid: the device connector block (it faces the device it feeds), written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.deviceconnector;

public class DeviceConnectorBlock extends net.minecraft.world.level.block.Block {
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty FACING =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING;

    public DeviceConnectorBlock(Properties properties) {
        super(properties);
    }
}
