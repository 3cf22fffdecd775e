/*
 * Wraps an in-game key binding and turns its held state into edge-aware ActionInputState samples
 * for gameplay actions. The constructor registers a label supplier with ActionKeyLabels by name.
 * isHeld reads mouse and keyboard bindings straight from GLFW, and only while gameplay input is
 * allowed. sample keeps the last reading in previous, so it must be called once per polling step
 * for press and release edges to come out right.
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

	public ClientActionKey(String name, String category, InputConstants.Type type, int defaultKey) {
		mapping = new KeyMapping(name, KeyConflictContext.IN_GAME, type, defaultKey, category);
		// A method reference is passed rather than a fixed label, so the label reflects a later
		// rebinding.
		ActionKeyLabels.register(name, mapping::getTranslatedKeyMessage);
	}

	public KeyMapping mapping() {
		return mapping;
	}

	public void register(Consumer<KeyMapping> register) {
		register.accept(mapping);
	}

	/**
	 * Gameplay input is allowed only for the game's own window, with a player and level present,
	 * no screen or overlay open, the game not paused and the window focused.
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

	public boolean isHeld() {
		Minecraft minecraft = Minecraft.getInstance();
		if (!canHandleGameplayInput(minecraft.getWindow().getWindow())
				|| mapping.isUnbound()
				|| !mapping.isConflictContextAndModifierActive())
			return false;
		InputConstants.Key key = mapping.getKey();
		long window = minecraft.getWindow().getWindow();
		// Mouse and keysym bindings are polled on the device directly, so the result is the
		// physical state at this moment.
		if (key.getType() == InputConstants.Type.MOUSE)
			return GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS;
		if (key.getType() == InputConstants.Type.KEYSYM)
			return InputConstants.isKeyDown(window, key.getValue());
		// Any other binding type falls back to the mapping's own down flag.
		return mapping.isDown();
	}

	public ActionInputState sample(boolean active) {
		// When active is false the reading is forced to 0, so the next sample sees a release edge.
		// For example, a held key gives sample(0, 1) on the first call and sample(1, 1) after
		// that.
		int current = active && isHeld() ? 1 : 0;
		ActionInputState state = ActionInputState.sample(previous, current);
		previous = current;
		return state;
	}

	public Component label() {
		return label(mapping);
	}

	/**
	 * Meant for raw key events: an unbound mapping or an inactive conflict context never matches.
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
