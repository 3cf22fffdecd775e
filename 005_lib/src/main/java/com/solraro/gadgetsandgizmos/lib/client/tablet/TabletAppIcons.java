/*
 * Draws tablet app icons on the client, choosing between three sources in a fixed order. A
 * renderer registered for the app id draws the icon unless the app's style forces the fallback.
 * Next comes the app's icon texture when the resource manager has it; each lookup result is cached
 * and the cache is emptied on every client resource reload. Otherwise a solid square in the style
 * colour is drawn with an item centred on top.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;
import com.solraro.gadgetsandgizmos.lib.tablet.TabletAppDefinition;
import com.solraro.gadgetsandgizmos.lib.tablet.TabletAppIconStyle;
import com.solraro.gadgetsandgizmos.lib.tablet.TabletAppIconStyles;
import com.solraro.gadgetsandgizmos.lib.text.LocalizedText;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/** Client-only registry for procedural tablet app icons. */
@OptionalSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class TabletAppIcons {
    private static final Map<ResourceLocation, Renderer> RENDERERS = new HashMap<>();
    private static final Map<ResourceLocation, Boolean> TEXTURES = new HashMap<>();

    private TabletAppIcons() {
    }

    @FunctionalInterface
    public interface Renderer {
        void render(GuiGraphics graphics, int x, int y, int size);
    }

    /**
     * Each app id may have only one renderer; a second registration throws instead of replacing
     * the first.
     */
    public static void register(ResourceLocation appId, Renderer renderer) {
        if (RENDERERS.putIfAbsent(appId, renderer) != null) {
            throw new IllegalStateException(LocalizedText.get("gadgetsngizmos.text.app_icon_already_registered") + appId);
        }
    }

    public static void render(TabletAppDefinition app, GuiGraphics graphics, int x, int y, int size) {
        if (size <= 0) {
            return;
        }
        TabletAppIconStyle style = TabletAppIconStyles.style(app);
        Renderer renderer = RENDERERS.get(app.id());
        if (!style.forceFallback() && renderer != null) {
            renderer.render(graphics, x, y, size);
            return;
        }
        if (style.forceFallback() || !TEXTURES.computeIfAbsent(app.icon(),
                icon -> Minecraft.getInstance().getResourceManager().getResource(icon).isPresent())) {
            // ORing in full alpha keeps the square opaque whatever the style colour holds.
            graphics.fill(x, y, x + size, y + size, 0xFF000000 | style.color());
            Item item = BuiltInRegistries.ITEM.getOptional(style.item()).orElse(Items.PAPER);
            // Air cannot be drawn as an item, so paper is used in its place, as it is for unknown
            // ids.
            if (item == Items.AIR) {
                item = Items.PAPER;
            }
            graphics.pose().pushPose();
            try {
                // The item fills 75% of the square with an eighth margin on each side; for size 32
                // it is offset by 4 and scaled by 1.5, so the 16-pixel item becomes 24 pixels.
                graphics.pose().translate(x + size / 8.0F, y + size / 8.0F, 0.0F);
                graphics.pose().scale(size * 0.75F / 16.0F, size * 0.75F / 16.0F, 1.0F);
                graphics.renderItem(new ItemStack(item), 0, 0);
            } finally {
                graphics.pose().popPose();
            }
            return;
        }
        // The whole 64x64 icon texture is stretched to the requested size.
        graphics.blit(app.icon(), x, y, size, size, 0, 0, 64, 64, 64, 64);
    }

    @SubscribeEvent
    public static void registerReloadListeners(RegisterClientReloadListenersEvent evt) {
        evt.registerReloadListener((ResourceManagerReloadListener) resources -> TEXTURES.clear());
    }
}
