// Stand-in for Create: the portable storage interface, written from this project's calls; not the real API.
package com.simibubi.create.content.contraptions.actors.psi;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * A block facing any of six directions, north by default; FACING is its only state property.
 */
public class PortableStorageInterfaceBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public PortableStorageInterfaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
