/*
 * Single-method hook that maps a compound tag to schematic material data.
 */
package com.solraro.gadgetsandgizmos.lib.physics.archive;

import net.minecraft.nbt.CompoundTag;

public interface SchematicMaterialData {
    CompoundTag schematicMaterialData(final CompoundTag tag);
}
