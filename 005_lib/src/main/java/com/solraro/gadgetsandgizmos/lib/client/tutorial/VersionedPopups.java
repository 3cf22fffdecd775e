/*
 * Shows one-time notice screens on the main menu, each tied to a registered resource ID and mod
 * version. The first register call hooks a client-tick listener that runs showPending, plus a key
 * listener that resets everything. showPending reads each notice's JSON from its mod's files,
 * skips any the history marks as acknowledged by this player, and queues a notice screen whose
 * close saves the acknowledgement. SHOWN stops each player/id/version from being processed twice
 * per session, and reset clears it along with the saved history.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.solraro.gadgetsandgizmos.lib.tutorial.VersionedPopupHistory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforgespi.language.IModFileInfo;

/** Dismiss-once modal notices for mod updates, stored only in the local config directory. */
public final class VersionedPopups {
    private record Entry(String version, int priority) {}

    /**
     * Sorted by ID, so showPending handles notices in ID order while registration can run
     * alongside the iteration.
     */
    private static final Map<ResourceLocation, Entry> ENTRIES
            = new ConcurrentSkipListMap<>();

    /**
     * Keys are player/id/version and last for this session only. Only reset removes them.
     */
    private static final Set<String> SHOWN = new HashSet<>();
    private static final VersionedPopupHistory HISTORY = new VersionedPopupHistory(
            FMLPaths.CONFIGDIR.get().resolve("gadgetsngizmos/versioned_popups.json"));
    private static boolean installed;

    private VersionedPopups() {}

    /** Register a JSON notice found at the resource's {@code data/...} path. */
    public static void register(ResourceLocation id, String version) {
        register(id, version, 0);
    }

    public static synchronized void register(ResourceLocation id, String version,
                                             int priority) {
        if (version == null || version.isBlank()) {
            throw new IllegalArgumentException("A popup needs a mod version");
        }
        // putIfAbsent keeps the first registration, and a second one with the same ID throws.
        if (ENTRIES.putIfAbsent(id, new Entry(version, priority)) != null) {
            throw new IllegalArgumentException("Duplicate popup: " + id);
        }
        // installed makes sure the listeners are added once, and synchronized keeps two first
        // calls from both adding them.
        if (installed) return;

        installed = true;
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> showPending());
        NeoForge.EVENT_BUS.addListener(
                EventPriority.HIGHEST,
                (ScreenEvent.KeyPressed.Pre event) -> {
                    // Ctrl+Shift+F8 on the main menu resets all update popups.
                    if (event.getKeyCode() == 297
                            && Screen.hasControlDown() && Screen.hasShiftDown()
                            && Minecraft.getInstance().level == null
                            && TutorialPopups.isMenu(event.getScreen())) {
                        event.setCanceled(true);
                        try {
                            resetAll();
                        } catch (IOException ex) {
                            LogUtils.getLogger()
                                    .warn("Could not reset update popups", ex);
                        }
                    }
                });
    }

    /** Re-open one notice on the following main-menu tick and reset only its acknowledgement. */
    public static boolean reset(ResourceLocation id) throws IOException {
        Minecraft mc = Minecraft.getInstance();
        // Throws when off the main menu or inside a world. resetAll inherits this, which is why
        // the key handler checks the same conditions first.
        if (!TutorialPopups.isMenu(mc.screen) || mc.level != null) {
            throw new IllegalStateException("Reset update popups from the main menu");
        }

        Entry entry = ENTRIES.get(id);
        if (entry == null) return false;

        // Clears three records: the saved acknowledgement, any queued popup under the same
        // player/version key that enqueue used, and the session SHOWN key, so the next menu tick
        // reloads it.
        String player = mc.getUser().getProfileId().toString();
        String revision = player + "/" + entry.version();
        HISTORY.forget(player, id, entry.version());
        TutorialPopups.cancel(id, revision);
        SHOWN.remove(player + '/' + id + '/' + entry.version());
        return true;
    }

    public static void resetAll() throws IOException {
        // Stops at the first failure, leaving later IDs unreset.
        for (ResourceLocation id : ENTRIES.keySet()) reset(id);
    }

    private static void showPending() {
        Minecraft mc = Minecraft.getInstance();
        // Runs every tick, but acts only on the main menu with no overlay and no level loaded.
        if (!TutorialPopups.isMenu(mc.screen) || mc.getOverlay() != null
                || mc.level != null) return;

        for (var entry : ENTRIES.entrySet()) {
            ResourceLocation id = entry.getKey();
            String player = mc.getUser().getProfileId().toString();
            String version = entry.getValue().version();
            String key = player + '/' + id + '/' + version;
            if (SHOWN.contains(key)) continue;
            // The key is marked before loading, so a missing mod or file, an acknowledged notice
            // or a parse failure is not retried every tick.
            SHOWN.add(key);
            try {
                IModFileInfo mod = ModList.get().getModFileById(id.getNamespace());
                if (mod == null) continue;

                Path path = mod.getFile().findResource(
                        "data", id.getNamespace(), id.getPath());
                if (!Files.isRegularFile(path) || HISTORY.seen(player, id, version)) {
                    continue;
                }
                // Files over 256 KiB are refused before reading, and the error is logged below
                // like any other failure.
                if (Files.size(path) > 256L * 1024L) {
                    throw new IOException("Popup exceeds 256 KiB");
                }

                JsonObject data = JsonParser.parseString(
                        Files.readString(path)).getAsJsonObject();
                // Requires a string title and a body array of strings. A missing field or wrong
                // type throws and is caught below, and the button label defaults to Continue.
                String title = data.get("title").getAsString();
                JsonArray lines = data.getAsJsonArray("body");
                String body = String.join("\n", lines.asList().stream()
                        .map(JsonElement::getAsString).toList());
                String button = data.has("button")
                        ? data.get("button").getAsString() : "Continue";
                // The player/version key here matches the one reset passes to
                // TutorialPopups.cancel.
                TutorialPopups.enqueue(id, player + '/' + version, entry.getValue().priority(),
                        parent -> new TutorialNoticeScreen(
                                parent, title, body, button,
                                () -> acknowledge(player, id, version)));
            } catch (IOException | RuntimeException ex) {
                LogUtils.getLogger().warn("Could not load popup {}", id, ex);
            }
        }
    }

    /**
     * Save failures are only logged, so closing the notice still completes.
     */
    private static void acknowledge(String player, ResourceLocation id, String version) {
        try {
            HISTORY.acknowledge(player, id, version);
        } catch (IOException | RuntimeException ex) {
            LogUtils.getLogger().warn("Could not save popup acknowledgement", ex);
        }
    }
}
