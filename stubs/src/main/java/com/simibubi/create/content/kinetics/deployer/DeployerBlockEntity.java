// Stand-in for Create: the deployer's block entity, holding one item, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.deployer;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class DeployerBlockEntity extends SmartBlockEntity {
    protected ItemStack heldItem = ItemStack.EMPTY;

    public DeployerBlockEntity(BlockPos pos, BlockState state) {
        // Passes a null block entity type, unlike Create, whose deployer block entity takes its
        // registered type.
        super(null, pos, state);
    }

    public ItemStack getHeldItem() {
        return heldItem;
    }

    public void setHeldItem(ItemStack heldItem) {
        this.heldItem = heldItem;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (!heldItem.isEmpty()) {
            tag.put("HeldItem", heldItem.save(registries, new CompoundTag()));
        }
    }
}
