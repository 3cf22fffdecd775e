// Stand-in for Create: the copy of a block's items a contraption carries, written from this project's calls; not the real API.
package com.simibubi.create.api.contraption.storage.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public abstract class MountedItemStorage implements IItemHandlerModifiable {
    public final MountedItemStorageType<? extends MountedItemStorage> type;

    protected MountedItemStorage(MountedItemStorageType<?> type) {
        this.type = type;
    }

    /** Writes this copy into the block entity standing at pos. */
    public abstract void unmount(Level level, BlockState state, BlockPos pos, BlockEntity be);
}
