// Stand-in for Minecraft: a chest's block entity, written from this project's calls; not the real API.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * setItem only stores the stack, without Minecraft's loot table unpacking or its cut to the
 * container's maximum stack size.
 */
public class ChestBlockEntity extends BlockEntity implements net.minecraft.world.Container {
    private final net.minecraft.world.item.ItemStack[] items = new net.minecraft.world.item.ItemStack[27];

    public ChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        java.util.Arrays.fill(items, net.minecraft.world.item.ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public net.minecraft.world.item.ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, net.minecraft.world.item.ItemStack stack) {
        items[slot] = stack;
    }
}
