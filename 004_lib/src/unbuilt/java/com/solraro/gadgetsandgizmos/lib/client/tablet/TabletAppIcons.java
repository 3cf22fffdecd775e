/*
 * Draws a tablet app's icon into a square of the given pixel size, choosing one of three sources
 * in order: a renderer registered for the app id, the app's icon texture if the resource manager
 * has it, or a coloured square with an item drawn on top. The style from TabletAppIconStyles can
 * force the last path. Whether each texture exists is looked up once and cached, and a client
 * reload listener empties that cache so the next render checks again against the new resource
 * packs.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.solraro.gadgetsandgizmos.lib.tablet.TabletAppDefinition;
import com.solraro.gadgetsandgizmos.lib.tablet.TabletAppIconStyles;
import com.solraro.gadgetsandgizmos.lib.text.LocalizedText;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

@EventBusSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class TabletAppIcons {
    @FunctionalInterface
    public interface Renderer {
        void render(GuiGraphics g, int x, int y, int size);
    }

    /**
     * Custom icon renderers keyed by app id; an entry here takes priority over the texture and the
     * fallback.
     */
    private static final Map<ResourceLocation, Renderer> RENDERERS = new HashMap<>();
    /**
     * Remembers whether each icon texture exists, so the resource manager is asked only once per
     * id between reloads.
     */
    private static final Map<ResourceLocation, Boolean> TEXTURES = new HashMap<>();

    private TabletAppIcons() {}

    public static void register(ResourceLocation appId, Renderer renderer) {
        // The first renderer registered for an id is kept; a second one for the same id fails
        // loudly rather than silently replacing it.
        if (RENDERERS.putIfAbsent(appId, renderer) != null) {
            throw new IllegalStateException(
                    LocalizedText.get("gadgetsngizmos.text.app_icon_already_registered") + appId);
        }
    }

    public static void render(TabletAppDefinition app, GuiGraphics g, int x, int y, int size) {
        if (size <= 0) return;
        var style = TabletAppIconStyles.style(app);
        Renderer renderer = RENDERERS.get(app.id());
        if (!style.forceFallback() && renderer != null) {
            renderer.render(g, x, y, size);
            return;
        }
        if (!style.forceFallback() && TEXTURES.computeIfAbsent(app.icon(), id ->
                Minecraft.getInstance().getResourceManager().getResource(id).isPresent())) {
            // The icon file is sampled as a 64x64 image and stretched to size by size.
            g.blit(app.icon(), x, y, size, size, 0f, 0f, 64, 64, 64, 64);
            return;
        }
        // OR-ing in the top byte makes the square fully opaque whatever alpha the style's colour
        // carries.
        g.fill(x, y, x + size, y + size, 0xff000000 | style.color());
        // An item id that doesn't resolve, or resolves to air (which would draw nothing), falls
        // back to paper.
        var item = BuiltInRegistries.ITEM.getOptional(style.item()).orElse(Items.PAPER);
        if (item == Items.AIR) {
            item = Items.PAPER;
        }
        // The item is drawn at 75% of the icon and inset by an eighth on each side, so it stays
        // centred: for size 32 the pose moves by 4 and scales by 1.5, turning the 16px item into
        // 24px. The finally block pops the pose even if item rendering throws.
        g.pose().pushPose();
        try {
            g.pose().translate(x + size / 8f, y + size / 8f, 0f);
            g.pose().scale(size * 0.75f / 16f, size * 0.75f / 16f, 1f);
            g.renderItem(new ItemStack(item), 0, 0);
        } finally {
            g.pose().popPose();
        }
    }

    @SubscribeEvent
    public static void registerReloadListeners(RegisterClientReloadListenersEvent evt) {
        // Clearing on reload means textures added or removed by a resource pack change are picked
        // up on the next render.
        evt.registerReloadListener((ResourceManagerReloadListener) resources -> TEXTURES.clear());
    }
}
