/*
 * Holds two independent client font helpers. One is a linear-filtering registry: a family only
 * counts as filtered once it has been opted in and an atlas texture has been tracked against it,
 * and linearFiltering(texture) needs both. The other, remap (and family, which remaps only the
 * default font id), wraps an existing Font in a new one whose font-set lookup redirects ids
 * through an immutable table. The source Font is read through the GuiFontAccess mixin interface.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.mixin.GuiFontAccess;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

/**
 * Client font-family filtering registry and font-set remapping decorator.
 * Texture/family tracking is weak; remap tables are copied into immutable maps
 * and returned as alternate {@link Font} instances that never mutate the
 * source font.
 */
public final class GuiFonts {
    /**
     * A concurrent set, so families can be toggled and queried from different threads without
     * extra locking.
     */
    private static final Set<ResourceLocation> FILTERED = ConcurrentHashMap.newKeySet();
    /**
     * Weak keys let atlas textures that are no longer referenced drop out. The synchronized
     * wrapper is needed because WeakHashMap itself is not thread-safe.
     */
    private static final Map<AbstractTexture, ResourceLocation> ATLASES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private GuiFonts() {
    }

    /**
     * Opts a font-atlas family into linear glyph filtering.
     * Families are not filtered linearly by default.
     */
    public static void linearFiltering(ResourceLocation family, boolean linear) {
        Objects.requireNonNull(family);
        if (linear) FILTERED.add(family);
        else FILTERED.remove(family);
    }

    /** Associates one font atlas texture with its font-family id. */
    public static void trackTexture(ResourceLocation family, AbstractTexture texture) {
        // A texture holds one family, so tracking it again replaces the earlier family; null
        // texture or family throws.
        ATLASES.put(Objects.requireNonNull(texture), Objects.requireNonNull(family));
    }

    /** Returns whether an atlas explicitly belongs to an opted-in family. */
    public static boolean linearFiltering(AbstractTexture texture) {
        // An untracked texture gives false even when some family is enabled, and so does a tracked
        // texture whose family was never opted in.
        ResourceLocation family = ATLASES.get(texture);
        return family != null && FILTERED.contains(family);
    }

    /**
     * Returns an alternate Font whose default glyph family resolves to the
     * supplied id while every other family follows the source font.
     */
    public static Font family(Font source, ResourceLocation family) {
        return remap(source, Map.of(Style.DEFAULT_FONT, family));
    }

    /**
     * Returns an alternate Font using the supplied family-id mapping.
     * The mapping is defensively copied.
     */
    public static Font remap(Font source, Map<ResourceLocation, ResourceLocation> mapping) {
        Objects.requireNonNull(source);
        // Copying detaches the result from later edits to the caller's map; Map.copyOf also
        // rejects a null map, key or value.
        Map<ResourceLocation, ResourceLocation> map = Map.copyOf(mapping);
        // This cast only works when the mixin has added GuiFontAccess to Font; otherwise it throws
        // ClassCastException.
        GuiFontAccess delegate = (GuiFontAccess) source;
        // Each id is mapped once, not chained, and ids missing from the table pass through
        // unchanged; the source's glyph-filtering flag is reused as is.
        return new Font(location -> delegate.gadgetsngizmos$fontSet(map.getOrDefault(location, location)),
                delegate.gadgetsngizmos$filterGlyphs());
    }
}
