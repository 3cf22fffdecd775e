/*
 * Builds a drop stack that carries a block entity's saved data and components, and swaps such a
 * stack into a block's normal drop list. create makes the stack, and replace substitutes it for
 * matching entries.
 */
package com.solraro.gadgetsandgizmos.lib.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class BlockEntityItemDrops {
    private BlockEntityItemDrops() {}

    public static ItemStack create(BlockEntity blockEntity, CompoundTag data) {
        ItemStack res = new ItemStack(blockEntity.getBlockState().getBlock());
        if (res.isEmpty()) return res;

        CompoundTag portable = data.copy();
        // Position keys are removed so the stored data is not tied to the old block position.
        portable.remove("x");
        portable.remove("y");
        portable.remove("z");
        BlockItem.setBlockEntityData(res, blockEntity.getType(), portable);
        res.applyComponents(blockEntity.collectComponents());
        return res;
    }

    public static List<ItemStack> replace(List<ItemStack> drops, ItemStack retained) {
        List<ItemStack> res = new ArrayList<>(drops.size());
        for (ItemStack stack : drops) {
            // An empty retained stack leaves every drop as it is; a matching drop keeps its own
            // count.
            res.add(!retained.isEmpty() && stack.is(retained.getItem())
                    ? retained.copyWithCount(stack.getCount()) : stack);
        }
        return res;
    }
}
