// Stand-in for Create: the schematic and quill, written from this project's calls; not the real API.
package com.simibubi.create.content.schematics;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class SchematicAndQuillItem extends Item {
    public SchematicAndQuillItem(Item.Properties properties) {
        super(properties);
    }

    /** Plain: a stand-in structure holds no structure voids. */
    public static void replaceStructureVoidWithAir(CompoundTag nbt) {
    }

    /** Plain: the stand-in structure keeps no glue boxes. */
    public static void clampGlueBoxes(Level level, AABB aabb, CompoundTag nbt) {
    }
}
