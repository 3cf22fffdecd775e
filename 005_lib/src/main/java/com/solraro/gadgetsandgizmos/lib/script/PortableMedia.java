/*
 * Keeps an identity UUID and an optional label for a portable script media item in a compound
 * under one key inside the stack's custom data. `id` assigns a random UUID on first use and writes
 * it back, so later calls and `matches` agree. Labels are mirrored into the custom name, which
 * `customLabel` prefers. `open` resolves storage through one `ScriptMediaDirectories` per server,
 * created lazily on first use.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Maps portable script media items to their persistent storage.
 *
 * <p>One {@link ScriptMediaDirectories} root is cached per server.
 */
public final class PortableMedia {

    private static final String KEY = "GngMedia";
    private static final Map<MinecraftServer, ScriptMediaDirectories> VOLUMES =
            new WeakHashMap<>();

    private PortableMedia() { }

    public static UUID id(final ItemStack stack) {
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("A media item is required");
        }
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag();
        CompoundTag media = root.getCompound(KEY);
        if (media.hasUUID("Id")) {
            return media.getUUID("Id");
        }
        UUID id = UUID.randomUUID();
        media.putUUID("Id", id);
        root.put(KEY, media);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        return id;
    }

    public static boolean matches(final ItemStack stack, final UUID id) {
        CompoundTag media = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompound(KEY);
        // Never assigns an id: an empty stack, or one without a stored id, does not match.
        return !stack.isEmpty() && media.hasUUID("Id") && id.equals(media.getUUID("Id"));
    }

    public static String label(final ItemStack stack) {
        String label = customLabel(stack);
        return label == null ? stack.getHoverName().getString() : label;
    }

    /** @return the custom name or stored label, or {@code null} if neither is set */
    public static String customLabel(final ItemStack stack) {
        // A custom name takes priority over the stored label; the vanilla hover name is the last
        // resort in `label`.
        Component component = stack.get(DataComponents.CUSTOM_NAME);
        if (component != null) {
            return component.getString();
        }
        String label = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompound(KEY).getString("Label");
        return label.isBlank() ? null : label;
    }

    public static void label(final ItemStack stack, final String label) {
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag();
        CompoundTag media = root.getCompound(KEY);
        // A null label is stored as empty, and longer labels keep their first 64 characters, so a
        // 70-character label loses its last 6.
        media.putString("Label", label == null ? "" : label.substring(
                0, Math.min(64, label.length())));
        root.put(KEY, media);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        String normalized = media.getString("Label");
        // A blank label removes the custom name, after which `customLabel` returns null.
        if (normalized.isBlank()) {
            stack.remove(DataComponents.CUSTOM_NAME);
        } else {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(normalized));
        }
    }

    /**
     * Uses the SSD kind by default. Both overloads synchronize on the class because the shared
     * `WeakHashMap` is not thread-safe.
     */
    public static synchronized ScriptDirectoryStorage open(
            final MinecraftServer server, final UUID id, final long totalBytes)
            throws IOException {
        return open(server, id, totalBytes, ScriptMediaDirectories.Kind.SSD);
    }

    public static synchronized ScriptDirectoryStorage open(
            final MinecraftServer server,
            final UUID id,
            final long totalBytes,
            final ScriptMediaDirectories.Kind kind) throws IOException {
        // Keyed weakly by server, so an entry can be dropped once its server is no longer
        // referenced. Each volume set is rooted at that world's root path.
        ScriptMediaDirectories volumes = VOLUMES.get(server);
        if (volumes == null) {
            volumes = ScriptMediaDirectories.forWorld(server.getWorldPath(
                    LevelResource.ROOT));
            VOLUMES.put(server, volumes);
        }
        return volumes.open(id, kind, totalBytes);
    }
}
