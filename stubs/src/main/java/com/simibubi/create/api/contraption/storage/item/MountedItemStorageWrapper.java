// Stand-in for Create: every item copy of a contraption, seen as one inventory, written from this project's calls; not the real API.
package com.simibubi.create.api.contraption.storage.item;

import com.google.common.collect.ImmutableMap;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

public class MountedItemStorageWrapper extends CombinedInvWrapper {
    public final ImmutableMap<BlockPos, MountedItemStorage> storages;

    public MountedItemStorageWrapper(ImmutableMap<BlockPos, MountedItemStorage> storages) {
        super(storages.values().toArray(new IItemHandlerModifiable[0]));
        this.storages = storages;
    }
}
