// Stand-in for Create: the mechanical roller block, written from this project's calls; not the real API.
package com.simibubi.create.content.contraptions.actors.roller;

public class RollerBlock extends net.minecraft.world.level.block.Block {
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty FACING =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;

    public RollerBlock(Properties properties) {
        super(properties);
    }
}
