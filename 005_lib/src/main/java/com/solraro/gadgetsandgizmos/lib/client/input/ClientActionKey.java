/*
 * Wraps one configurable key mapping for gameplay actions. It registers the mapping's display
 * label with ActionKeyLabels and turns raw key state into press/release edges. isHeld reads the
 * physical key or mouse button straight from GLFW, and only while the game window and world accept
 * gameplay input. sample feeds each reading together with the one before it to ActionInputState.
 * Callers must therefore sample once per tick for edges to be reported once.
 */
package com.solraro.gadgetsandgizmos.lib.client.input;

import com.mojang.blaze3d.platform.InputConstants;
import com.solraro.gadgetsandgizmos.lib.control.ActionInputState;
import com.solraro.gadgetsandgizmos.lib.control.ActionKeyLabels;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

/**
 * Canonical client action key and label state, with one-shot input edge
 * detection.
 */
public final class ClientActionKey {
    private final KeyMapping mapping;
    /**
     * Last sampled state, 1 for held and 0 for not, compared with the next sample to detect edges.
     */
    private int previous;

    public ClientActionKey(String name, String category, InputConstants.Type type, int defaultKey) {
        this.mapping = new KeyMapping(name, KeyConflictContext.IN_GAME, type, defaultKey, category);
        // The label is supplied lazily, so it follows later rebinding by the player.
        ActionKeyLabels.register(name, mapping::getTranslatedKeyMessage);
    }

    public KeyMapping mapping() {
        return mapping;
    }

    public void register(Consumer<KeyMapping> register) {
        register.accept(mapping);
    }

    /**
     * Returns whether gameplay input belongs to the active Minecraft window and
     * world. Background windows and screens are checked explicitly before raw
     * input is translated.
     */
    public static boolean canHandleGameplayInput(long window) {
        Minecraft mc = Minecraft.getInstance();
        return window == mc.getWindow().getWindow()
                && mc.player != null
                && mc.level != null
                && mc.screen == null
                && mc.getOverlay() == null
                && !mc.isPaused()
                && mc.isWindowActive();
    }

    /**
     * Reads both shift keys directly, with no window, screen or binding checks.
     */
    public static boolean isShiftHeld() {
        long window = Minecraft.getInstance().getWindow().getWindow();
        return InputConstants.isKeyDown(window, InputConstants.KEY_LSHIFT)
                || InputConstants.isKeyDown(window, InputConstants.KEY_RSHIFT);
    }

    public boolean isHeld() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!canHandleGameplayInput(minecraft.getWindow().getWindow())) {
            return false;
        }
        // An unbound mapping, or one whose conflict context or modifier is not active, never
        // counts as held.
        if (!mapping.isUnbound() && mapping.isConflictContextAndModifierActive()) {
            InputConstants.Key key = mapping.getKey();
            long window = minecraft.getWindow().getWindow();
            if (key.getType() == InputConstants.Type.MOUSE) {
                return GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS;
            }
            if (key.getType() == InputConstants.Type.KEYSYM) {
                return InputConstants.isKeyDown(window, key.getValue());
            }
            // Other key types fall back to the mapping's tracked state.
            return mapping.isDown();
        }
        return false;
    }

    public ActionInputState sample(boolean active) {
        // Passing active false forces a 0 reading, so a held key reports its release edge when the
        // action stops.
        int current = active && isHeld() ? 1 : 0;
        ActionInputState state = ActionInputState.sample(previous, current);
        previous = current;
        return state;
    }

    public Component label() {
        return label(mapping);
    }

    /**
     * The same unbound and context checks as isHeld apply, so key events match only under
     * conditions where the key could also count as held.
     */
    public boolean matchesKeyboard(int key, int scanCode) {
        return !mapping.isUnbound()
                && mapping.isConflictContextAndModifierActive()
                && mapping.matches(key, scanCode);
    }

    public boolean matchesMouse(int button) {
        return !mapping.isUnbound()
                && mapping.isConflictContextAndModifierActive()
                && mapping.matchesMouse(button);
    }

    public static Component label(KeyMapping mapping) {
        return mapping.getTranslatedKeyMessage();
    }

    public Component hint(String translationKey) {
        return Component.translatable(translationKey, label());
    }
}
