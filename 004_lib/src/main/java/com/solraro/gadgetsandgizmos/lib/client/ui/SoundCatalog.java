/*
 * Builds the sound picker's list by walking every registered sound event id in sorted order and
 * combining client sound data, SoundCatalogMetadata and mod info into Entry records. Names prefer
 * a jukebox song description, then the sound's subtitle, then the id path with dots and
 * underscores turned into spaces. Icons come from providers given to registerIcon and fall back to
 * the metadata's guess when there is none or it yields an empty stack. The provider map is static
 * and shared by every call, so providers registered later only affect lists built after that.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * Browser-friendly metadata for every registered sound event.
 */
public final class SoundCatalog {
    /** One selectable sound plus the data that the filterable list queries and renders. */
    public record Entry(ResourceLocation id, Component name, ItemStack icon, ItemSearchQuery.Entry searchable) {
        public Entry {
            Objects.requireNonNull(id);
            Objects.requireNonNull(name);
            Objects.requireNonNull(icon);
            Objects.requireNonNull(searchable);
        }
    }

    /**
     * Insertion-ordered map with one provider per sound; providers are called again every time a
     * list is built.
     */
    private static final Map<ResourceLocation, Supplier<ItemStack>> ICONS = new LinkedHashMap<>();

    private SoundCatalog() {}

    /** Snapshot the client's currently registered sounds. */
    public static List<Entry> registered(SoundManager manager) {
        var client = Minecraft.getInstance();
        // Uses the level's registries, else the connection's, else null, which leaves the metadata
        // without the song registry.
        HolderLookup.Provider registries = client.level != null ? client.level.registryAccess()
                : client.getConnection() == null ? null : client.getConnection().registryAccess();
        return registered(manager, registries);
    }

    /** Snapshot the client's currently registered sounds using an explicit registry view. */
    public static List<Entry> registered(SoundManager manager, HolderLookup.Provider registries) {
        var metadata = new SoundCatalogMetadata(registries);
        return registeredIds().stream().map(id -> {
            WeighedSoundEvents sound = manager.getSoundEvent(id);
            Component subtitle = sound == null ? null : sound.getSubtitle();
            Component name = metadata.name(id);
            if (name == null) {
                // For example the path "block.note_block.harp" becomes "block note block harp".
                name = subtitle == null ? Component.literal(id.getPath().replace('.', ' ').replace('_', ' '))
                        : subtitle;
            }

            String namespace = id.getNamespace();
            // Falls back to the raw namespace when there is no mod list or no mod with that id.
            String modName = ModList.get() == null ? namespace
                    : ModList.get().getModContainerById(namespace)
                    .map(container -> container.getModInfo().getDisplayName())
                    .orElse(namespace);
            // Tags of the sound event as strings; empty when the id has no holder.
            List<String> tags = BuiltInRegistries.SOUND_EVENT.getHolder(id).stream()
                    .flatMap(holder -> holder.tags())
                    .map(tag -> tag.location().toString())
                    .toList();

            Supplier<ItemStack> custom = ICONS.get(id);
            ItemStack icon = custom == null ? ItemStack.EMPTY : custom.get();
            // The provider's stack is copied so entries never share it; a null or empty result
            // falls back to the metadata icon.
            icon = icon != null && !icon.isEmpty() ? icon.copy() : metadata.icon(id);

            return new Entry(id, name, icon, new ItemSearchQuery.Entry(
                    id.toString(), name.getString(), modName, tags));
        }).toList();
    }

    /**
     * Registers an item to show as the sound's icon in the picker.
     *
     * <p>Each sound may have one provider; registering a second one throws. The supplied stack is copied.
     */
    public static void registerIcon(ResourceLocation sound, Supplier<ItemStack> icon) {
        Objects.requireNonNull(sound);
        Objects.requireNonNull(icon);
        // The first registration is kept and a second one for the same sound throws.
        if (ICONS.putIfAbsent(sound, icon) != null) {
            throw new IllegalArgumentException("Duplicate sound icon: " + sound);
        }
    }

    /** Sorted identifiers of every registered sound event. */
    public static List<ResourceLocation> registeredIds() {
        // Sorted by the ResourceLocation natural order, which also fixes the order of
        // registered().
        return BuiltInRegistries.SOUND_EVENT.keySet().stream()
                .sorted()
                .toList();
    }
}
