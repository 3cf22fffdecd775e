package com.solraro.gadgetsandgizmos.lib.client.ui;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.JukeboxPlayable;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.SoundType;

/** Vanilla registry metadata used to name sounds and pick icons for them. */
final class SoundCatalogMetadata {
    /**
     * Keys are the second path segment of minecraft block sounds, each mapped to an item that
     * stands for that sound group.
     */
    private static final Map<String, Item> MATERIAL_ICONS = Map.ofEntries(
            Map.entry("wood", Items.OAK_PLANKS), Map.entry("metal", Items.IRON_BLOCK),
            Map.entry("wool", Items.WHITE_WOOL),
            Map.entry("wooden_door", Items.OAK_DOOR), Map.entry("wooden_trapdoor", Items.OAK_TRAPDOOR),
            Map.entry("wooden_button", Items.OAK_BUTTON),
            Map.entry("wooden_pressure_plate", Items.OAK_PRESSURE_PLATE),
            Map.entry("metal_pressure_plate", Items.HEAVY_WEIGHTED_PRESSURE_PLATE),
            Map.entry("fence_gate", Items.OAK_FENCE_GATE), Map.entry("hanging_sign", Items.OAK_HANGING_SIGN),
            Map.entry("sign", Items.OAK_SIGN));
    private final Map<ResourceLocation, Component> names = new LinkedHashMap<>();
    private final Map<ResourceLocation, ItemStack> discs = new LinkedHashMap<>();
    private final Map<ResourceLocation, ItemStack> associated = new LinkedHashMap<>();

    SoundCatalogMetadata(HolderLookup.Provider registries) {
        // Without registries, song names come only from discs whose song holder resolves directly.
        var songs = registries == null ? null
                : registries.lookup(Registries.JUKEBOX_SONG).orElse(null);
            if (songs != null) {
                songs.listElements().forEach(holder -> {
                    var song = holder.value();
                    // putIfAbsent keeps the first description seen for a sound.
                    names.putIfAbsent(song.soundEvent().value().getLocation(), song.description());
                });
            }

            // Sorting by id makes every putIfAbsent below pick the alphabetically first item.
            var items = BuiltInRegistries.ITEM.stream()
                    .filter(item -> item != Items.AIR)
                    .sorted(Comparator.comparing(item -> BuiltInRegistries.ITEM.getKey(item).toString()))
                    .toList();
            for (var item : items) {
                var stack = new ItemStack(item);
                JukeboxPlayable playable = stack.get(DataComponents.JUKEBOX_PLAYABLE);
                if (playable != null) {
                    // The song holder is used directly when present, else looked up by key; songs
                    // that resolve neither way are skipped.
                    Optional<Holder<JukeboxSong>> song = playable.song().holder()
                            .or(() -> songs == null ? Optional.empty() : songs.get(playable.song().key()));
                    song.ifPresent(holder -> {
                        var track = holder.value();
                        ResourceLocation sound = track.soundEvent().value().getLocation();
                        names.putIfAbsent(sound, track.description());
                        discs.putIfAbsent(sound, stack);
                    });
                }
                var equippable = Equipable.get(stack);
                if (equippable != null) {
                    ResourceLocation sound = equippable.getEquipSound().value().getLocation();
                    // Chest-slot items overwrite earlier entries for a shared equip sound; other
                    // slots only fill gaps.
                    if (equippable.getEquipmentSlot() == EquipmentSlot.CHEST) {
                        associated.put(sound, stack);
                    } else {
                        associated.putIfAbsent(sound, stack);
                    }
                }
            }
            // Blocks are sorted by path length so the shortest-named block claims a shared sound
            // type first, e.g. "stone" before "stone_bricks".
            BuiltInRegistries.BLOCK.stream()
                    .sorted(Comparator.comparingInt(
                            block -> BuiltInRegistries.BLOCK.getKey(block).getPath().length()))
                    .forEach(block -> {
                // Blocks with no item form have no icon to offer.
                if (block.asItem() == Items.AIR) return;
                var stack = new ItemStack(block);
                SoundType type = block.defaultBlockState().getSoundType();
                for (SoundEvent sound : List.of(type.getBreakSound(), type.getStepSound(),
                        type.getPlaceSound(), type.getHitSound(), type.getFallSound())) {
                    associated.putIfAbsent(sound.getLocation(), stack);
                }
            });
        }
    /** Jukebox song description for the sound, or null when there is none. */
    Component name(ResourceLocation sound) {
        return names.get(sound);
    }

    /** Resolve a rendered-item icon in increasingly broad, deterministic vanilla naming-scope order. */
    ItemStack icon(ResourceLocation sound) {
        ItemStack authoredDisc = discs.get(sound);
        // Cached stacks are copied so callers cannot alter the tables.
        if (authoredDisc != null) return authoredDisc.copy();

        String path = sound.getPath();
        // Splits on dots and slashes, e.g. "entity.cow.ambient" gives ["entity", "cow",
        // "ambient"], so owner "cow" is tried as a spawn egg.
        String[] scopedParts = path.split("[./]");
        boolean scoped = scopedParts.length > 1 && List.of("block", "item", "entity").contains(scopedParts[0]);
        if (scoped) {
            String owner = scopedParts[1];
            ItemStack typed = "entity".equals(scopedParts[0])
                    ? entityIcon(sound.getNamespace(), owner)
                    : itemIcon(sound.getNamespace(), owner);
            if (!typed.isEmpty()) return typed;

            Item material = "block".equals(scopedParts[0]) && "minecraft".equals(sound.getNamespace())
                    ? MATERIAL_ICONS.get(owner) : null;
            if (material != null) return new ItemStack(material);
        }

        ItemStack related = associated.get(sound);
        if (related != null) return related.copy();

        // The scope prefix is dropped and the rest shortened one underscore part at a time, e.g.
        // "ui.button.click" tries "ui_button_click", then "ui_button", then "ui".
        String suffix = scoped ? path.substring(scopedParts[0].length() + 1) : path;
        suffix = suffix.replace('.', '_').replace('/', '_');
        while (!suffix.isEmpty()) {
            ItemStack exact = itemIcon(sound.getNamespace(), suffix);
            if (!exact.isEmpty()) return exact;

            int previous = suffix.lastIndexOf('_');
            if (previous < 0) break;
            suffix = suffix.substring(0, previous);
        }
        // For example owner "chest" picks the shortest item id in the same namespace ending in
        // "_chest", ties broken by full id.
        String family = scoped ? scopedParts[1] : path.replace('.', '_').replace('/', '_');
        ItemStack familyIcon = BuiltInRegistries.ITEM.keySet().stream()
                .filter(id -> id.getNamespace().equals(sound.getNamespace()))
                .filter(id -> id.getPath().endsWith("_" + family))
                .filter(id -> BuiltInRegistries.ITEM.get(id) != Items.AIR)
                .min(Comparator.comparingInt((ResourceLocation id) -> id.getPath().length())
                        .thenComparing(ResourceLocation::toString))
                .map(id -> new ItemStack(BuiltInRegistries.ITEM.get(id)))
                .orElse(ItemStack.EMPTY);
        // The note block default means icon() never returns an empty stack.
        return familyIcon.isEmpty() ? new ItemStack(Items.NOTE_BLOCK) : familyIcon;
    }

    private static ItemStack itemIcon(String namespace, String path) {
        // Unknown ids resolve to air, which is reported as an empty stack.
        Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.fromNamespaceAndPath(namespace, path))
                .orElse(Items.AIR);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    private static ItemStack entityIcon(String namespace, String path) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.fromNamespaceAndPath(namespace, path))
                .orElse(null);
        // Entity types without a spawn egg yield an empty stack so the caller moves on to the next
        // fallback.
        SpawnEggItem egg = type == null ? null : SpawnEggItem.byId(type);
        return egg == null ? ItemStack.EMPTY : new ItemStack(egg);
    }
}
