/*
 * Keeps the set of launcher themes whose background textures exist in the current client
 * resources, and merges in theme entries sent by the server. A reload listener rebuilds that set
 * on each resource reload. themes() then lists what can be offered, resolve() turns a saved theme
 * string back into a usable texture, and render() draws the chosen background.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.solraro.gadgetsandgizmos.lib.tablet.TabletLauncherThemes;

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
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

@EventBusSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class TabletLauncherResources {
    /**
     * Replaced as a whole with an immutable map on each reload; the volatile write lets render
     * code on other threads see either the old map or the new one, never one half built.
     */
    private static volatile Map<ResourceLocation, TabletLauncherThemes.Theme> available = Map.of();

    private TabletLauncherResources() {}

    @SubscribeEvent
    public static void registerReloadListeners(RegisterClientReloadListenersEvent evt) {
        evt.registerReloadListener((ResourceManagerReloadListener) TabletLauncherResources::reload);
    }

    public static void reload(ResourceManager resources) {
        var next = new HashMap<ResourceLocation, TabletLauncherThemes.Theme>();
        // Themes are keyed by texture, so a theme whose texture is missing is dropped, and when
        // two themes share a texture the later one wins.
        for (var theme : TabletLauncherThemes.discover(resources)) {
            if (resources.getResource(theme.texture()).isPresent()) {
                next.put(theme.texture(), theme);
            }
        }
        available = Map.copyOf(next);
    }

    /**
     * Server entries may only replace a local theme with the same texture. A server theme whose
     * texture isn't available locally, or one that fromTag can't read (null), is ignored, so the
     * list never offers a background the client can't draw.
     */
    public static List<TabletLauncherThemes.Theme> themes(ListTag serverThemes) {
        var res = new HashMap<>(available);
        for (int index = 0; index < serverThemes.size(); index++) {
            var theme = TabletLauncherThemes.Theme.fromTag(serverThemes.getCompound(index));
            if (theme != null && res.containsKey(theme.texture())) {
                res.put(theme.texture(), theme);
            }
        }
        // Sorting by texture id gives a stable order, since the HashMap itself has none.
        return res.values().stream().sorted(
                        Comparator.comparing(theme -> theme.texture().toString()))
                .toList();
    }

    public static ResourceLocation resolve(String saved, ResourceLocation fallback) {
        // tryParse yields null for a malformed string, which falls back the same way as a texture
        // that is no longer available.
        var texture = ResourceLocation.tryParse(saved);
        return texture != null && available.containsKey(texture) ? texture : fallback;
    }

    public static void render(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height) {
        // The whole 320x180 texture is stretched to the requested width and height.
        graphics.blit(texture, x, y, width, height, 0f, 0f, 320, 180, 320, 180);
    }
}
