/*
 * Base menu whose ghost slots hold one-item filter copies rather than real stacks. Clicking a
 * ghost slot with a carried item stores a copy without consuming the carried stack; clicking
 * empty-handed, throwing or shift-clicking clears the slot. Both constructors go through init,
 * which sets the fields, creates the ghost inventory and then adds slots, so addSlots can rely on
 * ghostInventory. Subclasses build the content from the buffer on the client and save the ghost
 * contents when the server menu closes.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import com.solraro.gadgetsandgizmos.lib.blockentity.SyncedBlockEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

public abstract class GhostInventoryMenu<T> extends AbstractContainerMenu {
	public Player player;
	public Inventory playerInventory;
	/**
	 * Checked by stillValid and passed to saveData when the menu closes.
	 */
	public T contentHolder;
	public ItemStackHandler ghostInventory;

	// Client-side constructor
	protected GhostInventoryMenu(MenuType<?> type, int id, Inventory inv, RegistryFriendlyByteBuf data) {
		super(type, id);
		this.player = inv.player;
		this.playerInventory = inv;

		// createOnClient and addSlots run inside the superclass constructor, before subclass field
		// initializers, so they must not depend on subclass instance fields.
		init(inv, createOnClient(data));
	}

	// Server-side constructor
	protected GhostInventoryMenu(MenuType<?> type, int id, Inventory inv, T content) {
		super(type, id);
		init(inv, content);
	}

	protected void init(Inventory inv, T content) {
		this.player = inv.player;
		this.playerInventory = inv;
		contentHolder = content;

		initAndReadInventory(content);
		addSlots();
	}

	// Sets up the ghost inventory for the given content
	protected void initAndReadInventory(T content) {
		// The default ignores content; overrides can also load saved entries from it.
		ghostInventory = createGhostInventory();
	}

	// Helper method to create the content handler on client side
	protected abstract T createOnClient(RegistryFriendlyByteBuf buffer);

	// Creates the ghost inventory
	protected abstract ItemStackHandler createGhostInventory();

	/**
	 * When false, an item with the same components may occupy only one ghost slot.
	 */
	protected abstract boolean allowRepeats();

	protected abstract void addSlots();

	protected abstract void saveData(T contentHolder);

	// Add player inventory slots
	protected void addPlayerSlots(int startX, int startY) {
		// Player main inventory (3 rows of 9)
		for (int row = 0; row < 3; ++row) {
			for (int col = 0; col < 9; ++col) {
				// Row 1, column 2 gives inventory index 2 + 9 + 9 = 20, drawn at startX + 36,
				// startY + 18.
				int slotIndex = col + row * 9 + 9; // Indices 9-35 in player inventory
				int x = startX + col * 18;
				int y = startY + row * 18;
				this.addSlot(createPlayerSlot(playerInventory, slotIndex, x, y));
			}
		}

		// Player hotbar (1 row of 9)
		for (int col = 0; col < 9; ++col) {
			int slotIndex = col; // Indices 0–8 in player inventory
			int x = startX + col * 18;
			// The hotbar sits 58 pixels below startY, 4 pixels below the third main row.
			int y = startY + 3 * 18 + 4; // Standard spacing between main inventory and hotbar
			this.addSlot(createPlayerSlot(playerInventory, slotIndex, x, y));
		}

	}

	protected Slot createPlayerSlot(Inventory playerInventory, int index, int x, int y) {
		return new Slot(playerInventory, index, x, y);
	}

	private boolean ghost(Slot slot) {
		// A slot is a ghost slot only if it is a SlotItemHandler backed by this exact
		// ghostInventory instance.
		return slot instanceof SlotItemHandler itemSlot && itemSlot.getItemHandler() == ghostInventory;
	}

	@Override
	public void clicked(int slotId, int button, ClickType clickType, Player player) {
		// Out-of-range ids and non-ghost slots get normal vanilla click handling.
		if (slotId < 0 || slotId >= this.slots.size() || !ghost(this.slots.get(slotId))) {
			super.clicked(slotId, button, clickType, player);
			return;
		}
		Slot slot = this.slots.get(slotId);
		// && binds tighter than ||, so the click is handled on the server with a non-null player,
		// or whenever the slot is active.
		if (player != null && !player.level().isClientSide || slot.isActive()) {
			ItemStack carried = getCarried();
			// Throwing, shift-clicking or clicking with an empty hand clears the ghost slot.
			if (clickType == ClickType.THROW || clickType == ClickType.QUICK_MOVE || carried.isEmpty()) {
				slot.set(ItemStack.EMPTY);
				return;
			}
			// Accepts pickup, clone and the per-slot step of a drag, which is quick-craft header
			// 1.
			if (clickType == ClickType.PICKUP || clickType == ClickType.CLONE || clickType == ClickType.QUICK_CRAFT
					&& getQuickcraftHeader(button) == 1) {
				if (!slot.mayPlace(carried)) return;
				if (!allowRepeats()) {
					for (int i = 0; i < ghostInventory.getSlots(); i++) {
						// The duplicate scan skips the target slot, so setting a slot to the item
						// it already holds is allowed.
						if (i != slot.getSlotIndex()
								&& ItemStack.isSameItemSameComponents(ghostInventory.getStackInSlot(i), carried))
							return;
					}
				}
				ItemStack copy = carried.copyWithCount(1);
				slot.set(copy);
			}
		}
	}

	public void clearContents() {
		for (int i = 0; i < ghostInventory.getSlots(); ++i) {
			ghostInventory.setStackInSlot(i, ItemStack.EMPTY);
		}
	}

	@Override
	public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
		return !ghost(slot) && super.canTakeItemForPickAll(stack, slot);
	}

	@Override
	public boolean canDragTo(Slot slot) {
		// Drags may always enter ghost slots.
		return ghost(slot) || super.canDragTo(slot);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// Shift-click transfer is disabled for every slot; returning EMPTY ends the vanilla move
		// loop.
		return ItemStack.EMPTY;
	}

	@Override
	public void removed(Player player) {
		// Save data when menu closes (on server side)
		if (!player.level().isClientSide) {
			// Only the server side persists the ghost contents.
			saveData(contentHolder);
		}
		super.removed(player);
	}

	@Override
	public boolean stillValid(Player player) {
		// A null holder closes the menu. A SyncedBlockEntity decides for itself. Any other block
		// entity must not be removed and must be within 8 blocks, 64 squared, of its center. Any
		// other holder is always valid.
		if (contentHolder == null)
			return false;

		if (contentHolder instanceof SyncedBlockEntity syncedBE) {
			return syncedBE.canPlayerUse(player);
		}

		if (contentHolder instanceof BlockEntity be) {
			return !be.isRemoved() && player.distanceToSqr(be.getBlockPos().getCenter()) <= 64.0;
		}

		return true;
	}
}
