/*
 * Draws the remote-view HUD on the client while a remote view is active and no screen is open.
 * Before vanilla layers render, it cancels the hotbar, experience and selected-item-name layers.
 * After the GUI renders, it draws a bottom bar of key hints and the viewfinder overlay, sized to
 * leave room above that bar. For four seconds after a ray result arrives, it also shows a hit or
 * miss readout above the hints. Hint labels come from RemoteViewKeys, and the pose, start time and
 * ray result come from RemoteViewClient.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.solraro.gadgetsandgizmos.lib.client.input.ClientActionKey;
import com.solraro.gadgetsandgizmos.lib.config.ViewfinderConfig;
import com.solraro.gadgetsandgizmos.lib.view.ControlledViewSource;
import com.solraro.gadgetsandgizmos.lib.view.RaycastViewSource;
import com.solraro.gadgetsandgizmos.lib.view.ViewSource;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

@EventBusSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class RemoteViewHud {
    private RemoteViewHud() {
    }

    @SubscribeEvent
    public static void hideItemControls(RenderGuiLayerEvent.Pre evt) {
        // Vanilla layers stay visible outside remote view and whenever any screen is open.
        if (!RemoteViewClient.isActive() || Minecraft.getInstance().screen != null) {
            return;
        }

        var layer = evt.getName();
        if (layer.equals(VanillaGuiLayers.HOTBAR)
                || layer.equals(VanillaGuiLayers.EXPERIENCE_BAR)
                || layer.equals(VanillaGuiLayers.EXPERIENCE_LEVEL)
                || layer.equals(VanillaGuiLayers.SELECTED_ITEM_NAME)) {
            evt.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post evt) {
        var mc = Minecraft.getInstance();
        if (!RemoteViewClient.isActive() || mc.options.hideGui || mc.player == null || mc.screen != null) {
            return;
        }

        var source = RemoteViewClient.source();
        if (source == null) {
            return;
        }

        var graphics = evt.getGuiGraphics();
        graphics.pose().pushPose();
        // Moves the overlay forward in depth so it draws over what was already rendered; the
        // try/finally keeps the pose stack balanced even if drawing throws.
        graphics.pose().translate(0.0f, 0.0f, 500.0f);
        try {
            renderOverlay(graphics, source, evt.getPartialTick().getGameTimeDeltaPartialTick(false));
        } finally {
            graphics.pose().popPose();
        }
    }

    private static void renderOverlay(GuiGraphics graphics, ViewSource source, float partialTick) {
        var mc = Minecraft.getInstance();
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();

        Component hints = Component.translatable("gadgetsngizmos.camera.hint.exit", RemoteViewKeys.exitLabel());
        // A controlled source adds the flashlight hint and a raycast source adds raycast and
        // interact; a source that is both gets all three.
        if (source instanceof ControlledViewSource) {
            hints = append(hints, hint("flashlight", RemoteViewKeys.FLASHLIGHT));
        }
        if (source instanceof RaycastViewSource) {
            hints = append(hints, hint("raycast", RemoteViewKeys.RAYCAST));
            hints = append(hints, hint("interact", RemoteViewKeys.INTERACT));
        }
        hints = append(hints, hint("frame", RemoteViewKeys.FRAME));
        hints = append(hints, hint("grid", RemoteViewKeys.GRID));

        // Wraps the joined hints to the screen width less 16 pixels a side, never below 1, and
        // stacks the lines with 2 pixels of spacing. Example: with line height 9 and two lines,
        // hintHeight is 22, and on a 240-high screen top is 240 - 22 - 7 = 211.
        var lines = mc.font.split(hints, Math.max(1, width - 32));
        int hintHeight = lines.size() * (mc.font.lineHeight + 2);
        int top = height - hintHeight - 7;
        // The backing runs from 4 pixels above the first line to 3 pixels above the bottom edge.
        graphics.fill(8, top - 4, width - 8, height - 3, 0xB3152028);
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawString(
                    mc.font,
                    lines.get(i),
                    (width - mc.font.width(lines.get(i))) / 2,
                    top + i * (mc.font.lineHeight + 2),
                    0xFFE9F2EB,
                    true);
        }

        // A null pose falls back to a field of view of 70. The last argument, height - top + 3,
        // reserves the hint bar's space at the bottom; with the numbers above it is 32.
        var pose = RemoteViewClient.pose(partialTick);
        ViewfinderOverlay.render(
                canvas(graphics),
                mc.font,
                0,
                0,
                width,
                height,
                ViewfinderConfig.FRAME.get(),
                ViewfinderConfig.GRID.get(),
                pose == null ? 70.0 : pose.fov(),
                Util.getMillis() - RemoteViewClient.startedAt(),
                height - top + 3);

        var result = RemoteViewClient.rayResult();
        // The readout shows only within 4000 ms of the result's time. Distance uses two decimals
        // and the hit position one, formatted with Locale.ROOT so the decimal mark does not follow
        // the user's locale.
        if (result != null && Util.getMillis() - RemoteViewClient.rayResultTime() < 4000L) {
            var text = result.hit()
                    ? Component.translatable(
                            "gadgetsngizmos.camera.ray.hit",
                            String.format(Locale.ROOT, "%.2f", result.distance()),
                            String.format(
                                    Locale.ROOT,
                                    "%.1f, %.1f, %.1f",
                                    result.position().x,
                                    result.position().y,
                                    result.position().z))
                    : Component.translatable(
                            "gadgetsngizmos.camera.ray.miss",
                            String.format(Locale.ROOT, "%.2f", result.distance()));

            int textWidth = mc.font.width(text);
            // Sits 12 pixels plus one line height above the hint bar, on a backing padded 5 pixels
            // sideways and 3 pixels vertically.
            int y = top - mc.font.lineHeight - 12;
            graphics.fill(
                    (width - textWidth) / 2 - 5,
                    y - 3,
                    (width + textWidth) / 2 + 5,
                    y + mc.font.lineHeight + 3,
                    0xC0152028);
            graphics.drawString(mc.font, text, (width - textWidth) / 2, y, result.hit() ? 0xFFACE8B9 : 0xFFE6D1A2,
                    true);
        }
    }

    private static Component hint(String name, ClientActionKey key) {
        return Component.translatable("gadgetsngizmos.camera.hint." + name, RemoteViewKeys.label(key));
    }

    /**
     * Works on a copy so the passed-in component is not changed, and separates hints with a spaced
     * pipe.
     */
    private static Component append(Component text, Component hint) {
        return text.copy().append("   |   ").append(hint);
    }

    /**
     * Adapts GuiGraphics to the Canvas interface that ViewfinderOverlay draws through, forwarding
     * fills and string draws unchanged.
     */
    public static ViewControlPanel.Canvas canvas(GuiGraphics graphics) {
        return new ViewControlPanel.Canvas() {
            @Override
            public void fill(int x0, int y0, int x1, int y1, int color) {
                graphics.fill(x0, y0, x1, y1, color);
            }

            @Override
            public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
                graphics.drawString(font, text, x, y, color, shadow);
            }
        };
    }
}
