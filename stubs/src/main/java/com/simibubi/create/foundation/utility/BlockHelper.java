// Stand-in for Create: block helpers, written from this project's calls; not the real API.
package com.simibubi.create.foundation.utility;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockHelper {
    /** The block entity's data as a schematic keeps it (full metadata), or null without a block entity. */
    public static CompoundTag prepareBlockEntityData(Level level, BlockState state, BlockEntity blockEntity) {
        return blockEntity == null ? null : blockEntity.saveWithFullMetadata(level.registryAccess());
    }
}
