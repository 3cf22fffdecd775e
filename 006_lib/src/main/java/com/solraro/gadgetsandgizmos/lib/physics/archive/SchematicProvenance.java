/*
 * Maps a schematic to a resource location naming the tool that produced it. The format decides
 * first, then a parseable source string tag, and otherwise UNKNOWN. Callers read SOURCE_TAG to
 * find the tag key.
 */
package com.solraro.gadgetsandgizmos.lib.physics.archive;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * Identifies which tool produced a schematic, from its {@link SubLevelSchematic.Format} or the
 * {@code gadgetsngizmos:source} string tag.
 */
public final class SchematicProvenance {
    public static final String SOURCE_TAG = "gadgetsngizmos:source";
    public static final ResourceLocation UNKNOWN = ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "unknown");
    public static final ResourceLocation PHOTOMANCY = ResourceLocation.fromNamespaceAndPath("photomancy", "schematic");
    public static final ResourceLocation TOOLGUN = ResourceLocation.fromNamespaceAndPath("enxv_aeronautics", "toolgun");

    private SchematicProvenance() {
    }

    /**
     * The PHOTOMANCY and TOOLGUN formats win regardless of any tag; every other format falls
     * through to the tag.
     */
    public static ResourceLocation source(CompoundTag tag, SubLevelSchematic.Format format) {
        if (format == SubLevelSchematic.Format.PHOTOMANCY) {
            return PHOTOMANCY;
        }
        if (format == SubLevelSchematic.Format.TOOLGUN) {
            return TOOLGUN;
        }
        // tryParse yields null for a malformed id, so both a missing tag and an unparseable string
        // give UNKNOWN.
        ResourceLocation source = tag.contains(SOURCE_TAG, Tag.TAG_STRING)
            ? ResourceLocation.tryParse(tag.getString(SOURCE_TAG))
            : null;
        return source == null ? UNKNOWN : source;
    }
}
