// Stand-in for Create: the item vault's block entity, written from this project's calls; not the real API.
package com.simibubi.create.content.logistics.vault;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class ItemVaultBlockEntity extends SmartBlockEntity {
    protected final ItemStackHandler inventory = new ItemStackHandler(20);

    public ItemVaultBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    public ItemStackHandler getInventoryOfBlock() {
        return inventory;
    }
}
