/*
 * Builds detached block entities from stored schematic NBT, and turns live block entities back
 * into NBT that has no position. create makes the block entity for a state, flags Create smart
 * entities as virtual and attaches the level. It can swap in material-preview data, then loads the
 * tag with the serialization context cleared, and restores that context afterwards. safe
 * serializes through Create's BlockHelper and removes the coordinates so the tag can be placed
 * anywhere.
 */
package com.solraro.gadgetsandgizmos.lib.physics.archive;

import com.solraro.gadgetsandgizmos.lib.inventory.ItemStackNbtSanitizer;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.utility.BlockHelper;

import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class SchematicBlockData {
    private SchematicBlockData() {
    }

    /**
     * Loads the stored tag as given, with no material-preview substitution.
     */
    static BlockEntity create(final ServerLevel level, final BlockPos pos, final BlockState state, final CompoundTag data) {
        return create(level, pos, state, data, false);
    }

    static BlockEntity create(final ServerLevel level, final BlockPos pos, final BlockState state,
                              final CompoundTag data, final boolean materials) {
        // Blocks without a block entity yield null, as does a block whose factory returns null for
        // this state.
        if (!(state.getBlock() instanceof EntityBlock block)) return null;

        final BlockEntity be = block.newBlockEntity(pos, state);
        if (be == null) return null;
        // Smart block entities are flagged virtual before the level is attached and data is
        // loaded.
        if (be instanceof SmartBlockEntity smart) smart.markVirtual();
        be.setLevel(level);

        // The tag is replaced only when materials is requested and the block entity implements
        // SchematicMaterialData; otherwise the stored tag is used unchanged.
        final CompoundTag stored = materials && be instanceof SchematicMaterialData preview
                ? preview.schematicMaterialData(data)
                : data;
        // Any context already set is kept from affecting this load, and the finally block puts it
        // back even if loading throws.
        final SubLevelSchematicSerializationContext prior = SubLevelSchematicSerializationContext.getCurrentContext();
        try {
            SubLevelSchematicSerializationContext.setCurrentContext(null);
            // Link data is detached and unavailable items are removed before the tag reaches the
            // block entity.
            be.loadWithComponents(
                    ItemStackNbtSanitizer.withoutUnavailableItems(SchematicLinkData.detached(be, stored)),
                    level.registryAccess()
            );
        } finally {
            SubLevelSchematicSerializationContext.setCurrentContext(prior);
        }
        return be;
    }

    static CompoundTag safe(final ServerLevel level, final BlockState state, final BlockEntity be) {
        final CompoundTag data = BlockHelper.prepareBlockEntityData(level, state, be);
        // Callers always get a tag, empty when Create produced none.
        if (data == null) return new CompoundTag();
        // Dropping x, y and z makes the tag independent of where the block stood.
        data.remove("x");
        data.remove("y");
        data.remove("z");
        // The id is rewritten from the block entity's registered type; this step is skipped when
        // be is null.
        if (be != null) data.putString("id", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType()).toString());
        return data;
    }
}
