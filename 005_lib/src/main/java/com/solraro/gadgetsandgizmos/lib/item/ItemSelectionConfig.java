/*
 * Lets registered items carry a set of toggleable options, saved as the excluded option IDs under
 * a binding root named after the definition ID. Definitions go once into a global map, and
 * selected and write translate between the chosen set and the stored exclusions. A server edit
 * runs in order: findSlot locates an eligible equipped stack, and begin records a per-player
 * session holding the token and that exact stack. apply then checks token, age, slot, stack
 * identity and IDs before writing and syncing the inventory.
 */
package com.solraro.gadgetsandgizmos.lib.item;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Equipment-gated item behaviour toggles.
 *
 * <p>Persistent option choices are stored by recording the unselected IDs in the
 * item's binding root.  Edit sessions are runtime-only, owned by one server
 * player, limited in age, and token validated.
 */
public final class ItemSelectionConfig {
	/**
	 * Caps both the options of one definition and the size of any submitted selection.
	 */
	public static final int MAX_OPTIONS = 64;
	/** Maximum lifetime, in server ticks, of an edit session. */
	private static final long MAX_EDIT_TICKS = 12_000;
	private static final Map<ResourceLocation, Definition> DEFINITIONS = new ConcurrentHashMap<>();
	/**
	 * One session per player, weakly keyed by the player object; a new begin replaces any earlier
	 * session.
	 */
	private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();

	private ItemSelectionConfig() {
	}

	/** Registers a definition.  Duplicate keys are a programmer error. */
	public static void register(ResourceLocation id, Predicate<ItemStack> item, List<EquipmentSlot> slots,
			List<Option> options) {
		Definition definition = new Definition(id, item, slots, options);
		if (DEFINITIONS.putIfAbsent(id, definition) != null) {
			throw new IllegalStateException("Item selection already registered: " + id);
		}
	}

	public static @Nullable Definition definition(ResourceLocation id) {
		return DEFINITIONS.get(id);
	}

	/**
	 * Returns selected option IDs.  Persisted values record explicitly
	 * unselected IDs, so every option not listed there counts as selected.
	 */
	public static Set<ResourceLocation> selected(ItemStack stack, ResourceLocation id) {
		Definition definition = Objects.requireNonNull(definition(id), "Unknown item selection");
		// Storing exclusions means an item never written counts as fully selected, and so does any
		// option missing from the stored list.
		ListTag ignored = ItemBindingData.read(stack, id.toString()).getList("Excluded", Tag.TAG_STRING);
		LinkedHashSet<String> excluded = new LinkedHashSet<>();
		ignored.forEach(value -> excluded.add(value.getAsString()));
		LinkedHashSet<ResourceLocation> selected = new LinkedHashSet<>();
		for (Option option : definition.options) {
			if (!excluded.contains(option.id.toString())) {
				selected.add(option.id);
			}
		}
		return Set.copyOf(selected);
	}

	/** Stores the unselected option IDs under the selection's binding root. */
	public static void write(ItemStack stack, ResourceLocation id, Collection<ResourceLocation> selected) {
		Definition definition = Objects.requireNonNull(definition(id), "Unknown item selection");
		var known = definition.ids();
		if (selected.size() > MAX_OPTIONS || !known.containsAll(selected)) {
			throw new IllegalArgumentException("Unknown item selection option");
		}
		// Reading the existing binding first keeps any other keys under the same root.
		CompoundTag binding = ItemBindingData.read(stack, id.toString());
		ListTag excluded = new ListTag();
		// The stored list is built by walking the definition's options, so it follows definition
		// order and holds only known IDs whatever the input order.
		for (Option option : definition.options) {
			if (!selected.contains(option.id)) {
				excluded.add(StringTag.valueOf(option.id.toString()));
			}
		}
		binding.put("Excluded", excluded);
		ItemBindingData.write(stack, id.toString(), binding);
	}

	/** Finds the first equipped stack that currently passes this definition's predicate. */
	public static int findSlot(Player player, ResourceLocation id) {
		Definition definition = definition(id);
		if (definition == null) {
			return -1;
		}
		// Slots are tried in the definition's order; -1 means no definition or no matching
		// equipped stack.
		for (EquipmentSlot slot : definition.slots) {
			int index = inventorySlot(player, slot);
			if (index >= 0 && definition.item.test(player.getInventory().getItem(index))) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Starts a server-owned edit session.  This revalidates the slot and
	 * predicate immediately and binds a token to that exact stack.
	 */
	public static @Nullable Edit begin(ServerPlayer player, ResourceLocation id, int slot, UUID token) {
		Definition definition = definition(id);
		if (!eligible(player, definition, slot)) {
			return null;
		}
		ItemStack stack = player.getInventory().getItem(slot);
		// The stack reference is kept so apply can reject the edit if the slot now holds a
		// different stack object.
		SESSIONS.put(player, new Session(id, slot, token, stack, player.tickCount));
		return new Edit(id, token, List.copyOf(selected(stack, id)));
	}

	/**
	 * Applies confirmed IDs only to the stack bound to the session.  Every
	 * ID must belong to the registered definition.
	 */
	public static boolean apply(ServerPlayer player, UUID token, Collection<ResourceLocation> selected) {
		Session session = SESSIONS.get(player);
		if (session == null || !session.token.equals(token)) {
			return false;
		}
		Definition definition = definition(session.id);
		long age = (long) player.tickCount - session.started;
		// Any failed check returns false but leaves the session stored, so a later valid call with
		// the same token can still succeed until the age limit passes.
		if (age < 0 || age > MAX_EDIT_TICKS || !eligible(player, definition, session.slot)
				|| player.getInventory().getItem(session.slot) != session.stack
				|| selected.size() > MAX_OPTIONS || !definition.ids().containsAll(selected)) {
			return false;
		}
		// The session is removed before writing, so a token allows only one successful apply.
		SESSIONS.remove(player);
		write(session.stack, session.id, selected);
		// Marking the inventory changed and broadcasting the menu sends the rewritten stack to the
		// client.
		player.getInventory().setChanged();
		player.inventoryMenu.broadcastChanges();
		return true;
	}

	private static boolean eligible(Player player, @Nullable Definition definition, int slot) {
		// The slot must currently be the inventory index of one of the definition's equipment
		// slots; for the main hand that is the selected hotbar index, so switching hotbar slots
		// invalidates a main-hand session.
		return definition != null && slot >= 0 && slot < player.getInventory().getContainerSize()
				&& definition.slots.stream().anyMatch(equipment -> inventorySlot(player, equipment) == slot)
				&& definition.item.test(player.getInventory().getItem(slot));
	}

	private static int inventorySlot(Player player, EquipmentSlot slot) {
		// Main hand maps to the selected hotbar index and offhand to 40. Humanoid armor maps to 36
		// plus its slot index, so index 3 gives 39, and any other type gives -1.
		if (slot == EquipmentSlot.MAINHAND) {
			return player.getInventory().selected;
		}
		if (slot == EquipmentSlot.OFFHAND) {
			return 40;
		}
		return slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR ? 36 + slot.getIndex() : -1;
	}

	/** Static item definition.  Its option order is also the stored ordering. */
	public record Definition(ResourceLocation id, Predicate<ItemStack> item, List<EquipmentSlot> slots,
			List<Option> options) {
		public Definition {
			Objects.requireNonNull(id);
			Objects.requireNonNull(item);
			slots = List.copyOf(slots);
			options = List.copyOf(options);
			// Distinct IDs are counted on the copied list, so two options sharing an ID are
			// rejected.
			if (slots.isEmpty() || options.isEmpty() || options.size() > MAX_OPTIONS
					|| options.stream().map(Option::id).distinct().count() != options.size()) {
				throw new IllegalArgumentException("Item selections need distinct options and eligible equipment slots");
			}
		}

		public Set<ResourceLocation> ids() {
			return options.stream().map(Option::id).collect(Collectors.toUnmodifiableSet());
		}
	}

	/** Selectable option with its display label. */
	public record Option(ResourceLocation id, Component label) {
		public Option {
			Objects.requireNonNull(id);
			// The label is copied, so later changes to the caller's component do not alter the
			// option.
			label = Objects.requireNonNull(label).copy();
		}
	}

	/** Active server-owned edit identity and its current snapshot. */
	public record Edit(ResourceLocation id, UUID token, List<ResourceLocation> selected) {
		public Edit {
			selected = List.copyOf(selected);
		}
	}

	private record Session(ResourceLocation id, int slot, UUID token, ItemStack stack, int started) {
	}
}
