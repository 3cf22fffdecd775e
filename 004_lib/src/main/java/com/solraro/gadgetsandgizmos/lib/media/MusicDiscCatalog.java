/*
 * Maps item ids to music disc tracks using the jukebox song registered for each item. resolve
 * handles one id, tracks lists every disc item in sorted order, and lengths builds a memoizing
 * duration function of the kind MediaSession takes.
 */
package com.solraro.gadgetsandgizmos.lib.media;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.ToIntFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.level.ItemLike;

public final class MusicDiscCatalog {
    private MusicDiscCatalog() {}

    public record Track(ResourceLocation itemId, SoundEvent sound, Component title, int durationTicks) {}

    /**
     * Unknown ids and items without a jukebox song resolve to null, and durations are raised to at
     * least 1 tick.
     */
    public static Track resolve(HolderLookup.Provider registries, ResourceLocation itemId) {
        if (itemId == null || !BuiltInRegistries.ITEM.containsKey(itemId)) return null;
        Optional<Holder<JukeboxSong>> song = JukeboxSong.fromStack(registries,
                new ItemStack((ItemLike) BuiltInRegistries.ITEM.get(itemId)));
        if (song.isEmpty()) return null;
        JukeboxSong value = song.get().value();
        return new Track(itemId, value.soundEvent().value(), value.description(), Math.max(1, value.lengthInTicks()));
    }

    public static List<Track> tracks(HolderLookup.Provider registries) {
        // Every registered item is tried, and ties on the case-insensitive title fall back to the
        // item id so the order is stable.
        return BuiltInRegistries.ITEM.keySet().stream().map(id -> resolve(registries, id)).filter(Objects::nonNull)
                .sorted(Comparator.comparing((Track t) -> t.title().getString(), String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(t -> t.itemId().toString())).toList();
    }

    public static ToIntFunction<ResourceLocation> lengths(HolderLookup.Provider registries) {
        HashMap<ResourceLocation, Integer> cache = new HashMap<>();
        // Null and unresolvable ids map to 0, which MediaSession treats as unavailable. Results
        // are cached for the lifetime of each returned function.
        return id -> id == null ? 0 : cache.computeIfAbsent(id, key -> {
            Track track = resolve(registries, key);
            return track == null ? 0 : track.durationTicks();
        });
    }
}
