/*
 * Keeps a registry of importer adapters keyed by id, and passes each non-native block's data tag
 * to every adapter so it can be changed in place. Registration is synchronized and refuses a
 * second adapter under an id already used. prepare returns that same tag after all adapters have
 * run.
 */
package com.solraro.gadgetsandgizmos.lib.physics.archive;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Global importer hooks, applied in registration order to blocks of
 * non-native schematic formats.
 */
public final class SchematicImportAdapters {
    private static final Map<ResourceLocation, Adapter> ADAPTERS = new LinkedHashMap<>();

    private SchematicImportAdapters() {
    }

    public static synchronized void register(final ResourceLocation id, final Adapter adapter) {
        // putIfAbsent keeps the first adapter in place, so a duplicate id throws without replacing
        // anything.
        if (ADAPTERS.putIfAbsent(id, adapter) != null) {
            throw new IllegalArgumentException("Schematic import adapter is already registered: " + id);
        }
    }

    static CompoundTag prepare(
            final SubLevelSchematic schematic,
            final SubLevelSchematic.Body body,
            final SubLevelSchematic.Block block
    ) {
        // Adapters receive the very tag that is returned, so their in-place edits are what the
        // caller gets.
        final CompoundTag data = block.data();
        // Native-format bodies skip every adapter.
        if (body.importFrame().format() == SubLevelSchematic.Format.NATIVE) return data;
        for (final Adapter adapter : ADAPTERS.values()) adapter.prepare(schematic, body, block, data);
        return data;
    }

    @FunctionalInterface
    public interface Adapter {
        /**
         * Works only by changing data in place; there is no return value to replace the tag.
         */
        void prepare(
                SubLevelSchematic schematic,
                SubLevelSchematic.Body body,
                SubLevelSchematic.Block block,
                CompoundTag data
        );
    }
}
