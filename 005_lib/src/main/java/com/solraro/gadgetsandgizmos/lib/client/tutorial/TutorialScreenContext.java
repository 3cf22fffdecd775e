/*
 * Decides whether a screen may host tutorial editing. It passes only when the client has a level,
 * a player and a connection, no overlay is showing, the screen is the one currently displayed, and
 * its class counts as a game GUI.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/** Determines whether a client screen is a safe in-world tutorial host. */
public final class TutorialScreenContext {
    private TutorialScreenContext() {

    }

    public static boolean canEdit(Screen screen) {
        Minecraft client = Minecraft.getInstance();
        return client != null && canEdit(screen, client.screen,
                client.level != null && client.player != null && client.getConnection() != null,
                client.getOverlay() != null);
    }

    /**
     * This overload takes the client state as plain values, so the decision can be made without
     * reaching the Minecraft singleton.
     */
    static boolean canEdit(Screen screen, Screen current, boolean inWorld, boolean loading) {
        return inWorld && !loading && screen != null && screen == current && isGameGui(screen);
    }

    public static boolean isGameGui(Screen screen) {
        return screen != null && isGameGuiClass(screen.getClass());
    }

    /**
     * Container screens always pass. Other classes are walked up to Screen and rejected if any
     * class in the chain is named TutorialSandboxScreen, sits in a vanilla screens package other
     * than inventory, or sits in a NeoForge or FML GUI package. A mod screen that extends Screen
     * directly therefore passes.
     */
    static boolean isGameGuiClass(Class<?> type) {
        if (!Screen.class.isAssignableFrom(type)) return false;
        if (AbstractContainerScreen.class.isAssignableFrom(type)) return true;

        for (Class<?> current = type; current != null && current != Screen.class; current = current.getSuperclass()) {
            String name = current.getName();
            if (current.getSimpleName().equals("TutorialSandboxScreen")) return false;
            if (name.startsWith("net.minecraft.client.gui.screens.")) {
                if (name.startsWith("net.minecraft.client.gui.screens.inventory.")) continue;
                return false;
            }
            if (name.startsWith("net.neoforged.fml.client.gui.")
                    || name.startsWith("net.neoforged.neoforge.client.gui.")) return false;
        }
        return true;
    }
}
