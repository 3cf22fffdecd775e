/*
 * Implemented by block entities that can produce an NBT snapshot for schematic transfer.
 */
package com.solraro.gadgetsandgizmos.lib.schematic;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public interface SchematicSnapshotProvider {
    CompoundTag schematicSnapshot(HolderLookup.Provider registries);
}
