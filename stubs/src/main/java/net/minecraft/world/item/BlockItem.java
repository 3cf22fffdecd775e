// Stand-in for Minecraft: the item that places a block, written from this project's calls; not the real API.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        if (block != null) {
            BY_BLOCK.putIfAbsent(block, this);
        }
    }

    /** Stores block entity data on the stack with the type's id; empty data removes it. */
    public static void setBlockEntityData(ItemStack stack, net.minecraft.world.level.block.entity.BlockEntityType<?> type,
            net.minecraft.nbt.CompoundTag tag) {
        tag.remove("id");
        if (tag.isEmpty()) {
            stack.remove(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA);
        } else {
            net.minecraft.resources.ResourceLocation id = net.minecraft.world.level.block.entity.BlockEntityType.getKey(type);
            if (id != null) tag.putString("id", id.toString());
            stack.set(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA, net.minecraft.world.item.component.CustomData.of(tag));
        }
    }

    public Block getBlock() {
        return block;
    }
}
