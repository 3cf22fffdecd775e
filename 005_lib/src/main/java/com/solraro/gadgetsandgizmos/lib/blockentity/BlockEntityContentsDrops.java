package com.solraro.gadgetsandgizmos.lib.blockentity;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Drops a block entity's contents into the world, or keeps them while its block is replaced. */
public final class BlockEntityContentsDrops {
    private static final Set<BlockEntity> PRESERVED = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    private BlockEntityContentsDrops() {
    }

    /** Pops every non-empty stack at the position. */
    public static void drop(Level level, BlockPos pos, Iterable<ItemStack> contents) {
        for (ItemStack stack : contents) {
            if (!stack.isEmpty()) Block.popResource(level, pos, stack.copy());
        }
    }

    /**
     * Runs the placement with the owner's contents kept: while it runs, preserved(owner) is true,
     * so the owner's removal hands its contents on instead of dropping them. Returns the
     * placement's result.
     */
    public static boolean preserve(BlockEntity owner, BooleanSupplier placement) {
        boolean added = PRESERVED.add(owner);
        try {
            return placement.getAsBoolean();
        } finally {
            if (added) PRESERVED.remove(owner);
        }
    }

    /** Whether the owner's contents are being kept by a running preserve. */
    public static boolean preserved(BlockEntity owner) {
        return PRESERVED.contains(owner);
    }
}
