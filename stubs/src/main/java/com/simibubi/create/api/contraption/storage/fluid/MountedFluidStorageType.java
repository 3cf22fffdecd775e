// Stand-in for Create: a kind of fluid storage a contraption can carry, written from this project's calls; not the real API.
package com.simibubi.create.api.contraption.storage.fluid;

import net.minecraft.core.Holder;

public class MountedFluidStorageType<T extends MountedFluidStorage> {
    public final Holder.Reference<MountedFluidStorageType<?>> holder;

    public MountedFluidStorageType(Holder.Reference<MountedFluidStorageType<?>> holder) {
        this.holder = holder;
    }
}
