/*
 * Hosts a PaintedSelectionModal as a full screen that picks either an item from the registry
 * catalogue, returning its ResourceLocation, or one of a given list of stacks, returning a
 * one-count ItemStack. init builds the entries once and records an id-to-stack map, then opens the
 * modal with the initial selection. The modal's callback looks the chosen id up in that map and
 * passes it to the matching consumer. Input is forwarded to the modal. After a click or key press,
 * the screen returns to its parent once the modal reports it is closed.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.item.RegisteredItemCatalog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Item/block selector shown in a painted selection modal. */
public final class ItemPickerScreen extends Screen {
	/**
	 * Shared by every picker created afterwards, including the frequency picker in
	 * LinkFrequencyModal; changing it does not affect modals that already exist.
	 */
	private static PaintedSelectionModal.Appearance defaultAppearance =
			PaintedSelectionModal.Appearance.standard("gadgetsngizmos");
	private final Screen parent;
	private final ResourceLocation selected;
	private final Consumer<ResourceLocation> accept;
	private final Predicate<ItemStack> allowed;
	/**
	 * Null means registry mode; a non-null list switches init to inventory entries and the
	 * ItemStack callback.
	 */
	private List<ItemStack> inventory;
	private ItemStack initialStack = ItemStack.EMPTY;
	/**
	 * Set only in inventory mode, where it takes precedence over the ResourceLocation consumer.
	 */
	private Consumer<ItemStack> acceptStack;
	private PaintedSelectionModal modal;
	/**
	 * Maps each entry id to a one-count stack in display order; init fills it and the selection
	 * callback reads it.
	 */
	private final Map<String, ItemStack> stacks = new LinkedHashMap<>();

	public ItemPickerScreen(Screen parent, ResourceLocation selected, Consumer<ResourceLocation> accept) {
		this(parent, selected, accept, stack -> true, "Select Item / Block");
	}

	public ItemPickerScreen(Screen parent, ResourceLocation selected, Consumer<ResourceLocation> accept,
			Predicate<ItemStack> allowed, String title) {
		super(Component.literal(title));
		this.parent = parent;
		this.selected = selected;
		this.accept = Objects.requireNonNull(accept);
		this.allowed = Objects.requireNonNull(allowed);
	}

	/** Picks from the given inventory stacks instead of the item registry. */
	private ItemPickerScreen(Screen parent, List<ItemStack> inventory, ItemStack selected, Consumer<ItemStack> accept, String title) {
		// Chains with a no-op registry consumer and no registry selection, then switches to
		// inventory mode; empty stacks are dropped and the rest are cut to a count of one.
		this(parent, null, ignored -> {}, stack -> true, title);
		this.inventory = inventory.stream().filter(stack -> !stack.isEmpty()).map(stack -> stack.copyWithCount(1)).toList();
		this.initialStack = selected.copy();
		this.acceptStack = Objects.requireNonNull(accept);
	}

	public static void setDefaultAppearance(PaintedSelectionModal.Appearance appearance) {
		defaultAppearance = Objects.requireNonNull(appearance);
	}

	public static PaintedSelectionModal.Appearance defaultAppearance() { return defaultAppearance; }

	public static ItemPickerScreen inventory(Screen parent, List<ItemStack> choices, ItemStack selected,
			Consumer<ItemStack> accept, String title) {
		return new ItemPickerScreen(parent, choices, selected, accept, title);
	}

	public static List<PaintedSelectionModal.Entry> registryEntries() {
		return registryEntries(stack -> true);
	}

	/** Every catalogued registry item that passes the filter, sorted by display name. */
	public static List<PaintedSelectionModal.Entry> registryEntries(Predicate<ItemStack> allowed) {
		Objects.requireNonNull(allowed);
		// Items are turned into default stacks before filtering, so the predicate sees each item
		// without components, and the entry id is the item's registry key.
		return RegisteredItemCatalog.items().stream().map(ItemStack::new).filter(allowed)
				.sorted(Comparator.comparing(stack -> stack.getHoverName().getString(), String.CASE_INSENSITIVE_ORDER))
				.map(stack -> PaintedSelectionModal.Entry.item(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), stack))
				.toList();
	}

	/** Preselect only the exact selected registry item, matched by its registry ID. */
	public static List<String> registrySelection(List<PaintedSelectionModal.Entry> entries, ItemStack selected) {
		// An empty selection preselects nothing, and at most one id is returned.
		if (selected.isEmpty()) return List.of();
		String id = BuiltInRegistries.ITEM.getKey(selected.getItem()).toString();
		return entries.stream().filter(entry -> entry.id().equals(id)).map(PaintedSelectionModal.Entry::id).limit(1L).toList();
	}

	/**
	 * Removes duplicates by item and components, keeping the first occurrence, then sorts by name.
	 * Ids are "inventory:" plus the position after sorting, so [stone ×5, dirt, stone ×2] gives
	 * inventory:0 for dirt and inventory:1 for one stone.
	 */
	public static List<PaintedSelectionModal.Entry> inventoryEntries(List<ItemStack> choices) {
		List<ItemStack> unique = new ArrayList<>();
		for (ItemStack stack : choices) {
			if (!stack.isEmpty() && unique.stream().noneMatch(prev -> ItemStack.isSameItemSameComponents(prev, stack))) unique.add(stack.copyWithCount(1));
		}
		unique.sort(Comparator.comparing(stack -> stack.getHoverName().getString(), String.CASE_INSENSITIVE_ORDER));
		List<PaintedSelectionModal.Entry> entries = new ArrayList<>();
		for (int idx = 0; idx < unique.size(); idx++) entries.add(PaintedSelectionModal.Entry.item("inventory:" + idx, unique.get(idx)));
		return List.copyOf(entries);
	}

	public static List<String> inventorySelection(List<PaintedSelectionModal.Entry> entries, ItemStack selected) {
		// Matches on item and components rather than id, because inventory ids depend on sort
		// position and cannot be rebuilt from the stack.
		return entries.stream().filter(entry -> ItemStack.isSameItemSameComponents(entry.icon(), selected))
				.map(PaintedSelectionModal.Entry::id).limit(1L).toList();
	}

	@Override protected void init() {
		// init runs again when the window is resized; this guard keeps the existing modal and its
		// state instead of rebuilding it.
		if (modal != null) return;
		List<PaintedSelectionModal.Entry> entries = inventory == null ? registryEntries(allowed) : inventoryEntries(inventory);
		entries.forEach(entry -> stacks.put(entry.id(), entry.icon().copyWithCount(1)));
		// Registry mode preselects the given location's string form directly, while inventory mode
		// has to search the entries for the matching stack.
		List<String> initial = inventory == null ? (selected == null ? List.of() : List.of(selected.toString()))
				: inventorySelection(entries, initialStack);
		modal = new PaintedSelectionModal(defaultAppearance, font, title, entries,
				initial, false, ids -> {
					// Only the first chosen id is used; an empty choice or an id missing from the
					// map does nothing.
					if (ids.isEmpty()) return;
					ItemStack stack = stacks.get(ids.getFirst());
					if (stack == null) return;
					if (acceptStack != null) acceptStack.accept(stack.copyWithCount(1));
					else accept.accept(BuiltInRegistries.ITEM.getKey(stack.getItem()));
				}, () -> {});
	}

	/**
	 * Left empty so nothing is painted behind the modal by this screen.
	 */
	@Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
	@Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		modal.render(graphics, font, width, height, mouseX, mouseY);
	}
	@Override public boolean mouseClicked(double x, double y, int button) {
		// Clicks are always consumed, and the parent screen is restored as soon as the click
		// closed the modal.
		modal.mouseClicked(width, height, x, y, button);
		returnIfClosed();
		return true;
	}
	@Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
		// The modal receives only the vertical position of a drag.
		return modal.mouseDragged(width, height, y, button);
	}
	@Override public boolean mouseReleased(double x, double y, int button) {
		return modal.mouseReleased();
	}
	@Override public boolean mouseScrolled(double x, double y, double sx, double sy) { return modal.mouseScrolled(sy); }
	@Override public boolean charTyped(char ch, int modifiers) { return modal.charTyped(ch, modifiers); }
	@Override public boolean keyPressed(int key, int scan, int modifiers) {
		modal.keyPressed(key, scan, modifiers);
		returnIfClosed();
		return true;
	}

	/**
	 * Closes the modal before restoring the parent; removed also closes it when the screen is
	 * replaced some other way.
	 */
	@Override public void onClose() {
		if (modal != null) modal.close();
		minecraft.setScreen(parent);
	}

	@Override public void removed() {
		if (modal != null) modal.close();
		super.removed();
	}

	/**
	 * Returning false tells the game not to pause while the picker is shown.
	 */
	@Override public boolean isPauseScreen() { return false; }

	/**
	 * Called after input, because clicks and keys are what can close the modal.
	 */
	private void returnIfClosed() { if (!modal.isOpen()) minecraft.setScreen(parent); }
}
