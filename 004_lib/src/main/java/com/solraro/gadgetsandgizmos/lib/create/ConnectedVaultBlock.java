/*
 * Item vault block whose wrench and removal handling split a connected multiblock of
 * ConnectedVaultBlockEntity members before or instead of the parent behaviour.
 */
package com.solraro.gadgetsandgizmos.lib.create;

import com.simibubi.create.api.connectivity.ConnectivityHandler;
import com.simibubi.create.content.logistics.vault.ItemVaultBlock;
import com.simibubi.create.foundation.item.ItemHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class ConnectedVaultBlock extends ItemVaultBlock {
    public ConnectedVaultBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // Only a wrench on the top or bottom face splits the multiblock, and the parent handling
        // still runs afterwards either way.
        if (context.getClickedFace().getAxis().isVertical() &&
                context.getLevel().getBlockEntity(context.getClickedPos()) instanceof ConnectedVaultBlockEntity vault) {
            ConnectivityHandler.splitMulti(vault);
        }
        return super.onWrenched(state, context);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // A change to the same block that keeps a block entity is not a removal, so contents and
        // connections stay.
        if (state.is(newState.getBlock()) && newState.hasBlockEntity()) return;
        if (level.getBlockEntity(pos) instanceof ConnectedVaultBlockEntity vault) {
            // Contents are dropped while the block entity still exists, and the return skips the
            // parent removal for vault entities.
            ItemHelper.dropContents(level, pos, vault.getInventoryOfBlock());
            level.removeBlockEntity(pos);
            ConnectivityHandler.splitMulti(vault);
            return;
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }
}
