/*
 * Keeps at most one tooltip action per item id, registered by integrations and looked up from an
 * item stack through its registry key. registered only checks for presence, while available and
 * open also need a non-null screen and a passing check from the action itself. open runs the
 * action only after that check passes, and stacks whose item has no action always give false.
 */
package com.solraro.gadgetsandgizmos.lib.client.ponder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Optional Ponder tooltip action bridge for optional integrations.
 */
public final class PonderTooltipActions {
	/**
	 * Shared static registry that is never cleared once filled.
	 */
	private static final Map<ResourceLocation, Action> ACTIONS = new LinkedHashMap<>();
	
	private PonderTooltipActions() {}
	
	/**
	 * Registers a Ponder tooltip action.
	 *
	 * @param item item id
	 * @param action action to run
	 */
	public static void register(ResourceLocation item, Action action) {
		Objects.requireNonNull(item);
		Objects.requireNonNull(action);
		// putIfAbsent keeps the first action, so registering the same item again throws and leaves
		// the existing action in place.
		if (ACTIONS.putIfAbsent(item, action) != null)
			throw new IllegalArgumentException("Duplicate Ponder tooltip action: " + item);
	}
	
	/**
	 * Checks for a registered tooltip action.
	 *
	 * @param stack item stack
	 * @return registered
	 */
	public static boolean registered(ItemStack stack) {
		return action(stack) != null;
	}
	
	/**
	 * Checks for an available tooltip action.
	 *
	 * @param stack item stack
	 * @param origin current screen
	 * @return available
	 */
	public static boolean available(ItemStack stack, Screen origin) {
		Action action = action(stack);
		// A null screen returns false before the action is asked anything.
		return action != null && origin != null && action.available(stack, origin);
	}
	
	/**
	 * Opens a Ponder scene for a tooltip item.
	 *
	 * @param stack item stack
	 * @param origin current screen
	 * @return opened
	 */
	public static boolean open(ItemStack stack, Screen origin) {
		Action action = action(stack);
		// The availability check always runs first; false from either call stops and returns
		// false.
		return action != null && origin != null && action.available(stack, origin) &&
		       action.open(stack, origin);
	}
	
	private static Action action(ItemStack stack) {
		// Null or empty stacks resolve to no action, so every query on them returns false.
		return stack == null || stack.isEmpty() ? null :
				ACTIONS.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
	}
	
	/**
	 * Optional Ponder action for one item.
	 */
	public interface Action {
		/**
		 * Checks whether the action can run.
		 *
		 * @param stack item stack
		 * @param origin current screen
		 * @return available
		 */
		boolean available(ItemStack stack, Screen origin);
		
		/**
		 * Opens the item scene.
		 *
		 * @param stack item stack
		 * @param origin current screen
		 * @return opened
		 */
		boolean open(ItemStack stack, Screen origin);
	}
}
