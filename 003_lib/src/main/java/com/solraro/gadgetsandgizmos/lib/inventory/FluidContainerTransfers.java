/*
 * Moves one bucket's worth of fluid between a held item stack and a tank and returns the stack the
 * player should now hold. transferBucket decides whether the held bucket is filled, emptied or
 * left alone, and transfer carries out the move for a single container.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Shared semantics for moving exactly one bucket-shaped fluid container in a player's hand.
 */
public final class FluidContainerTransfers {
    private FluidContainerTransfers() {}

    /**
     * Fills an empty bucket, empties a full 1000 mB bucket the tank can take completely, or
     * leaves the stack unchanged.
     */
    public static ItemStack transferBucket(Player player, ItemStack carried, IFluidHandler tank) {
        if (carried.isEmpty() || !(carried.getItem() instanceof BucketItem)) {
            return carried;
        }
        // Reads the contents from a one-item copy, so a stack of buckets is inspected as a single
        // container.
        Optional<FluidStack> fluid = FluidUtil.getFluidContained(carried.copyWithCount(1));
        if (fluid.isEmpty()) {
            // Only the plain empty bucket is filled; any other empty BucketItem is returned
            // unchanged.
            return carried.is(Items.BUCKET) ? transfer(player, carried, tank, true) : carried;
        }
        FluidStack contents = fluid.get();
        // Emptying is tried only when the bucket holds exactly 1000 mB and a simulated fill shows
        // the tank would take all of it, so nothing is partly poured.
        return contents.getAmount() == 1000
                && tank.fill(contents, IFluidHandler.FluidAction.SIMULATE)
                        == contents.getAmount()
                ? transfer(player, carried, tank, false) : carried;
    }

    /**
     * Processes exactly one container from the carried stack.
     */
    public static ItemStack transfer(Player player, ItemStack carried,
            IFluidHandler tank, boolean fillContainer) {
        if (carried.isEmpty()) return carried;
        FluidActionResult result = fillContainer
                ? FluidUtil.tryFillContainer(carried, tank, 1000, player, true)
                : FluidUtil.tryEmptyContainer(carried, tank, 1000, player, true);
        if (!result.isSuccess()) return carried;
        // A lone container is simply replaced by the resulting item.
        if (carried.getCount() == 1) return result.getResult();

        // For a stack, one item is used up and the resulting container goes into the inventory, or
        // is dropped by the player if it doesn't fit. Example: 16 held empty buckets leave 15 in
        // hand and one filled bucket in the inventory.
        ItemStack remainder = carried.copyWithCount(carried.getCount() - 1);
        ItemStack container = result.getResult();
        if (!container.isEmpty() && !player.getInventory().add(container)) {
            player.drop(container, false);
        }
        return remainder;
    }
}
