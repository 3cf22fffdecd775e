// Stand-in for Create: every fluid copy of a contraption, written from this project's calls; not the real API.
package com.simibubi.create.api.contraption.storage.fluid;

import com.google.common.collect.ImmutableMap;
import net.minecraft.core.BlockPos;

public class MountedFluidStorageWrapper {
    public final ImmutableMap<BlockPos, MountedFluidStorage> storages;

    public MountedFluidStorageWrapper(ImmutableMap<BlockPos, MountedFluidStorage> storages) {
        this.storages = storages;
    }
}
