/*
 * Both entry points first check that the block entity at the position exposes a removable layer,
 * and back off otherwise. On the client they only report success and leave the removal to the
 * server. mine drops the removed component and contents into the world. pickup first posts a break
 * event so handlers can cancel it, then puts the items straight into the player's inventory.
 */
package com.solraro.gadgetsandgizmos.lib.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Removes the top layer of a block entity with removable layers.
 * Breaking drops the layer's contents; click-pickup gives them to the player.
 */
public final class BlockLayerRemoval {
    private BlockLayerRemoval() {
    }

    /**
     * Returns false only when there is no removable layer, so the caller can carry on with its own
     * break. Every other path returns true.
     */
    public static boolean mine(BlockState state, Level level, BlockPos pos, Player player, boolean canHarvest) {
        if (!(level.getBlockEntity(pos) instanceof RemovableBlockLayers layers) || !layers.hasRemovableLayer()) {
            return false;
        }
        if (level.isClientSide) return true;
        RemovableBlockLayers.RemovedLayer removed = layers.removeTopLayer();
        if (removed == null) return true;
        // The component drops only when the player can harvest and is not in creative, together
        // with the mined stat and 0.005 food exhaustion. The contents drop in every case.
        if (canHarvest && !player.isCreative()) {
            Block.popResource(level, pos, removed.component());
            player.awardStat(Stats.BLOCK_MINED.get(state.getBlock()));
            player.causeFoodExhaustion(0.005F);
        }
        BlockEntityContentsDrops.drop(level, pos, removed.contents());
        return true;
    }

    public static InteractionResult pickup(UseOnContext ctx, Runnable feedback) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        Player player = ctx.getPlayer();
        if (!(level.getBlockEntity(pos) instanceof RemovableBlockLayers layers) || !layers.hasRemovableLayer()) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (player == null) return InteractionResult.FAIL;
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), player);
        NeoForge.EVENT_BUS.post(event);
        // A cancelled event still returns SUCCESS, so the click is consumed but no layer is
        // removed.
        if (event.isCanceled()) return InteractionResult.SUCCESS;
        RemovableBlockLayers.RemovedLayer removed = layers.removeTopLayer();
        if (removed == null) return InteractionResult.FAIL;
        // A creative player does not get the component, but the contents are always given.
        if (!player.isCreative()) give(player, removed.component());
        for (ItemStack stack : removed.contents()) give(player, stack);
        feedback.run();
        return InteractionResult.SUCCESS;
    }

    private static void give(Player player, ItemStack stack) {
        // Empty stacks are skipped. Whatever the inventory does not accept is dropped at the
        // player.
        if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false);
    }
}
