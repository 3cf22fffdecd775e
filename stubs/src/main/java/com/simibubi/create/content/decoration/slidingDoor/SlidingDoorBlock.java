// Stand-in for Create: a sliding door, written from this project's calls; not the real API.
package com.simibubi.create.content.decoration.slidingDoor;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A block whose only state property, VISIBLE, starts true.
 */
public class SlidingDoorBlock extends Block {
    public static final BooleanProperty VISIBLE = BooleanProperty.create("visible");

    public SlidingDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(VISIBLE, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(VISIBLE);
    }
}
