/*
 * Finds the launcher background themes for the tablet. A theme is a PNG named launcher_<name>.png
 * directly inside the screens texture directory, optionally with a title set by a JSON file in the
 * launcher_themes data directory. On each resource reload, discover builds the list from both
 * sources, and the list is kept in a volatile field until the server stops. Theme checks its
 * texture and derives a title from the file name when none is given.
 */
package com.solraro.gadgetsandgizmos.lib.tablet;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "gadgetsngizmos")
public final class TabletLauncherThemes {
    public static final String TEXTURE_DIRECTORY = "textures/gui/apps/screens";
    public static final String DATA_DIRECTORY = "tablet/launcher_themes";
    private static final String TEXTURE_PREFIX = TEXTURE_DIRECTORY + "/launcher_";
    private static final Logger LOGGER = LogUtils.getLogger();

    private static volatile List<Theme> dataPackThemes = List.of();

    private TabletLauncherThemes() {
    }

    public static boolean isLauncherTexture(ResourceLocation texture) {
        if (texture == null) return false;

        String path = texture.getPath();
        // Needs at least one character between "launcher_" and ".png", and no '/' after the
        // prefix, so files in subdirectories are not accepted.
        return path.startsWith(TEXTURE_PREFIX)
                && path.endsWith(".png")
                && path.length() > TEXTURE_PREFIX.length() + 4
                && path.indexOf('/', TEXTURE_PREFIX.length()) < 0;
    }

    public static List<Theme> discover(ResourceManager manager) {
        // Keyed by texture and sorted by its string form, so the result has a fixed order and each
        // texture appears once.
        Map<ResourceLocation, Theme> themes = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));

        // Every matching texture first gets a theme with an empty title, which Theme then derives
        // from the file name.
        manager.listResources(TEXTURE_DIRECTORY, TabletLauncherThemes::isLauncherTexture)
                .keySet()
                .forEach(texture -> themes.put(texture, new Theme(texture, "")));

        // JSON files are read in sorted id order, so when two files name the same texture, the
        // later one replaces the earlier one's title.
        manager.listResources(DATA_DIRECTORY, id -> id.getPath().endsWith(".json"))
                .entrySet()
                .stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
                .forEach(entry -> {
                    try (BufferedReader reader = entry.getValue().openAsReader()) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        ResourceLocation texture = ResourceLocation.tryParse(json.get("texture").getAsString());
                        // Also throws when the "texture" key is missing; the catch below logs the
                        // file and skips it without stopping discovery.
                        if (!isLauncherTexture(texture)) throw new IllegalArgumentException("Invalid launcher texture");

                        String title = json.has("title") ? json.get("title").getAsString() : "";
                        // A JSON theme may name a texture that was not found among the resources
                        // and still adds it to the result.
                        themes.put(texture, new Theme(texture, title));
                    } catch (IOException | RuntimeException error) {
                        LOGGER.warn("[G&G-LIB][Tablet] - Could not load launcher theme {}", entry.getKey(), error);
                    }
                });
        // Returns an immutable snapshot in the map's sorted order.
        return List.copyOf(themes.values());
    }

    public static List<Theme> dataPackThemes() {
        return dataPackThemes;
    }

    public record Theme(ResourceLocation texture, String title) {
        public Theme {
            // Rejects a texture that does not match the launcher pattern, so every Theme has a
            // name that can be parsed below.
            if (!isLauncherTexture(texture)) {
                throw new IllegalArgumentException("Invalid launcher texture: " + texture);
            }

            title = title == null ? "" : title.strip();
            if (title.isEmpty()) {
                // Derives a title from the file name: "launcher_dark_blue.png" gives "Dark Blue",
                // and empty parts from doubled underscores are skipped.
                String name = texture.getPath().substring(TEXTURE_PREFIX.length(), texture.getPath().length() - 4);
                StringBuilder out = new StringBuilder();
                for (String part : name.split("_")) {
                    if (part.isEmpty()) continue;

                    if (!out.isEmpty()) out.append(' ');
                    out.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
                }
                title = out.toString();
            }
            // Titles are cut to 64 characters.
            title = title.substring(0, Math.min(64, title.length()));
        }

        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", texture.toString());
            tag.putString("Title", title);
            return tag;
        }

        public static Theme fromTag(CompoundTag tag) {
            ResourceLocation texture = ResourceLocation.tryParse(tag.getString("Id"));
            // Returns null instead of throwing when the stored id is missing or is not a launcher
            // texture.
            return isLauncherTexture(texture) ? new Theme(texture, tag.getString("Title")) : null;
        }
    }

    @SubscribeEvent
    public static void registerReloadListeners(AddReloadListenerEvent event) {
        // Rebuilds the theme list on each data reload by swapping in a new list, so readers never
        // see a list that is half built.
        event.addListener((ResourceManagerReloadListener) resourceManager -> dataPackThemes = discover(resourceManager));
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // Clears the themes when the server stops so none carry over to the next server started in
        // the same process.
        dataPackThemes = List.of();
    }
}
