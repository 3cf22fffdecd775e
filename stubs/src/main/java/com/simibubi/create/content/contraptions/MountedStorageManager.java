// Stand-in for Create: the item and fluid storage a contraption carries, written from this project's calls; not the real API.
package com.simibubi.create.content.contraptions;

import com.google.common.collect.ImmutableMap;
import com.simibubi.create.api.contraption.storage.fluid.MountedFluidStorage;
import com.simibubi.create.api.contraption.storage.fluid.MountedFluidStorageWrapper;
import com.simibubi.create.api.contraption.storage.item.MountedItemStorage;
import com.simibubi.create.api.contraption.storage.item.MountedItemStorageWrapper;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class MountedStorageManager {
    protected MountedItemStorageWrapper items = new MountedItemStorageWrapper(ImmutableMap.of());
    protected MountedFluidStorageWrapper fluids = new MountedFluidStorageWrapper(ImmutableMap.of());
    private final Map<BlockPos, MountedItemStorage> itemStorages = new LinkedHashMap<>();
    private final Map<BlockPos, MountedFluidStorage> fluidStorages = new LinkedHashMap<>();

    /** Adds a copy at a local position (what assembly does for each storage block). */
    public void add(BlockPos local, MountedItemStorage storage) {
        itemStorages.put(local, storage);
        items = new MountedItemStorageWrapper(ImmutableMap.copyOf(itemStorages));
    }

    public void add(BlockPos local, MountedFluidStorage storage) {
        fluidStorages.put(local, storage);
        fluids = new MountedFluidStorageWrapper(ImmutableMap.copyOf(fluidStorages));
    }

    public MountedItemStorageWrapper getItems() {
        return items;
    }

    public MountedFluidStorageWrapper getFluids() {
        return fluids;
    }

    public ImmutableMap<BlockPos, MountedItemStorage> getAllItemStorages() {
        return items.storages;
    }

    /** Writes the copy held for this block into the block entity standing at {@code pos}. */
    public void unmount(Level level, StructureTemplate.StructureBlockInfo info, BlockPos pos, BlockEntity be) {
        MountedItemStorage item = items.storages.get(info.pos());
        if (item != null) {
            item.unmount(level, info.state(), pos, be);
        }
        MountedFluidStorage fluid = fluids.storages.get(info.pos());
        if (fluid != null) {
            fluid.unmount(level, info.state(), pos, be);
        }
    }
}
