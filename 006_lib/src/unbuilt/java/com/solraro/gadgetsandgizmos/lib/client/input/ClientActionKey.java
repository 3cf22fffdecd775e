/*
 * Wraps an in-game KeyMapping and reads whether its key is physically held. The constructor
 * registers the mapping's translated key name with ActionKeyLabels under the mapping name. isHeld
 * reports false with no player or level, with a screen open, while paused, when the window is
 * unfocused, when the key is unbound, or when the conflict context or modifier is inactive.
 * Otherwise it polls GLFW directly. sample turns that into an ActionInputState from the previous
 * and current values and stores current in previous, so each call advances the edge history.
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

public final class ClientActionKey {
    private final KeyMapping mapping;
    private int previous;

    public ClientActionKey(String name, String category,
                           InputConstants.Type type, int defaultKey) {
        mapping = new KeyMapping(name, KeyConflictContext.IN_GAME,
                type, defaultKey, category);
        ActionKeyLabels.register(name, mapping::getTranslatedKeyMessage);
    }

    public KeyMapping mapping() {
        return mapping;
    }

    /**
     * The mapping is handed to a caller-supplied registration consumer; this class never registers
     * it itself.
     */
    public void register(Consumer<KeyMapping> register) {
        register.accept(mapping);
    }

    public boolean isHeld() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null
                || minecraft.screen != null || minecraft.isPaused()
                || !minecraft.isWindowActive() || mapping.isUnbound()
                || !mapping.isConflictContextAndModifierActive()) {
            return false;
        }
        InputConstants.Key key = mapping.getKey();
        long window = minecraft.getWindow().getWindow();
        // Mouse and keyboard keys are polled from GLFW for their live physical state. Other key
        // types fall back to the mapping's isDown flag.
        if (key.getType() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(
                    window, key.getValue()) == GLFW.GLFW_PRESS;
        }
        if (key.getType() == InputConstants.Type.KEYSYM) {
            return InputConstants.isKeyDown(window, key.getValue());
        }
        return mapping.isDown();
    }

    /**
     * When canControl is false, current is recorded as 0 without polling, so a held key still
     * moves previous from 1 to 0.
     */
    public ActionInputState sample(boolean canControl) {
        int current = canControl && isHeld() ? 1 : 0;
        ActionInputState state = ActionInputState.sample(previous, current);
        previous = current;
        return state;
    }

    public Component label() {
        return label(mapping);
    }

    /**
     * This applies the unbound, context and modifier checks but not the screen or pause checks of
     * isHeld.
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
