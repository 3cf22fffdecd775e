/*
 * Applies a GUI scale to the client window and caps a preferred scale by framebuffer width. apply
 * changes state only when the window's computed scale differs from the current one, and then also
 * resizes any open screen and NeoForge GUI layers.
 */
package com.solraro.gadgetsandgizmos.lib.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.ClientHooks;

public final class GuiViewportScale {
    private GuiViewportScale() {}

    public static boolean apply(int preferred) {
        Minecraft mc = Minecraft.getInstance();
        Window window = mc.getWindow();
        int scale = window.calculateScale(preferred, mc.isEnforceUnicode());
        // A false result tells the caller that nothing was changed.
        if (window.getGuiScale() == scale) return false;
        window.setGuiScale(scale);
        if (mc.screen != null) {
            mc.screen.resize(mc, window.getGuiScaledWidth(),
                window.getGuiScaledHeight());
            ClientHooks.resizeGuiLayers(mc,
                window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
        mc.mouseHandler.setIgnoreFirstMove();
        return true;
    }

    public static int forWidth(int preferred, int framebufferWidth,
                               int minimumWidth) {
        int scale = Math.max(1, preferred);
        if (minimumWidth <= 0) return scale;
        // Integer division floors the fit: preferred 4, width 1920 and minimum 640 give min(4, 3)
        // = 3, a negative width counts as 0, and the result is never below 1.
        return Math.max(1, Math.min(scale,
            Math.max(0, framebufferWidth) / minimumWidth));
    }
}
