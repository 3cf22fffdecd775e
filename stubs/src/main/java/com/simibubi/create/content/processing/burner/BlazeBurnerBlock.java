// Stand-in for Create: the blaze burner block (fuel goes in through tryInsert), written from this project's calls; not the real API.
package com.simibubi.create.content.processing.burner;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlazeBurnerBlock extends Block {
    public BlazeBurnerBlock(Properties properties) {
        super(properties);
    }

    /** Feeds the stack to the burner at the position; success when it took the fuel, fail otherwise. */
    public static InteractionResultHolder<ItemStack> tryInsert(BlockState state, Level world, BlockPos pos, ItemStack stack,
            boolean doNotConsume, boolean forceOverflow, boolean simulate) {
        if (!(world.getBlockEntity(pos) instanceof BlazeBurnerBlockEntity burner) || !burner.tryUpdateFuel(stack, forceOverflow, simulate)) {
            return InteractionResultHolder.fail(ItemStack.EMPTY);
        }
        return InteractionResultHolder.success(ItemStack.EMPTY);
    }
}
