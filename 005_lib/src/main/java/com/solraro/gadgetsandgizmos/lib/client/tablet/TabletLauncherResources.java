/*
 * Tracks which tablet launcher themes have a texture in the loaded client resources, rebuilding
 * the set on each resource reload. The set is kept in a volatile map that is replaced whole, never
 * changed in place, so readers always see one complete snapshot. Themes sent by the server may
 * override local entries for textures the client already has, but cannot add new ones.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;
import com.solraro.gadgetsandgizmos.lib.tablet.TabletLauncherThemes;
import com.solraro.gadgetsandgizmos.lib.tablet.TabletLauncherThemes.Theme;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

@OptionalSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class TabletLauncherResources {
    private static volatile Map<ResourceLocation, Theme> available = Map.of();

    private TabletLauncherResources() {
    }

    @SubscribeEvent
    public static void registerReloadListeners(RegisterClientReloadListenersEvent evt) {
        evt.registerReloadListener((ResourceManagerReloadListener) TabletLauncherResources::reload);
    }

    public static void reload(ResourceManager resources) {
        // Themes are keyed by texture, so two discovered themes sharing one texture leave only the
        // later one.
        Map<ResourceLocation, Theme> next = new HashMap<>();
        for (Theme theme : TabletLauncherThemes.discover(resources)) {
            if (resources.getResource(theme.texture()).isPresent()) {
                next.put(theme.texture(), theme);
            }
        }
        available = Map.copyOf(next);
    }

    public static List<Theme> themes(ListTag serverThemes) {
        Map<ResourceLocation, Theme> res = new HashMap<>(available);
        for (int idx = 0; idx < serverThemes.size(); idx++) {
            Theme theme = Theme.fromTag(serverThemes.getCompound(idx));
            // A server theme is accepted only if its texture is already available locally;
            // unparseable tags and unknown textures are dropped.
            if (theme != null && res.containsKey(theme.texture())) {
                res.put(theme.texture(), theme);
            }
        }
        // Sorting by texture path gives a stable order, since the map's own iteration order is not
        // fixed.
        return res.values().stream().sorted(Comparator.comparing(theme -> theme.texture().toString())).toList();
    }

    public static ResourceLocation resolve(String saved, ResourceLocation fallback) {
        ResourceLocation texture = ResourceLocation.tryParse(saved);
        // Falls back when the saved text is not a valid location or names a theme whose texture
        // was not found at the last reload.
        return texture != null && available.containsKey(texture) ? texture : fallback;
    }

    public static void render(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height) {
        // Theme textures are drawn as a full 320x180 image stretched to the target area.
        graphics.blit(texture, x, y, width, height, 0, 0, 320, 180, 320, 180);
    }
}
