// Stand-in for Create: the deployer, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.deployer;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Create's deployer, this stub's state has only FACING, no second axis property.
 */
public class DeployerBlock extends DirectionalKineticBlock implements EntityBlock {
    public DeployerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DeployerBlockEntity(pos, state);
    }
}
