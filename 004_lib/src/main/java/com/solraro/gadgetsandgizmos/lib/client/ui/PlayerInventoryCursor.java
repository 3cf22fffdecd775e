/*
 * Drives PICKUP clicks on the local player's own inventory slots inside the menu that was open
 * when the cursor was created, sending them through the client game mode like a normal mouse
 * click. click() remembers the menu slot an item was first lifted from, and returnCarried() uses
 * that to put the carried stack back there first, then tops up matching stacks, then fills empty
 * slots. Every click is refused once the local player changes or a different menu is open, so a
 * cursor kept past its menu does nothing.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A cursor over the player's inventory slots in the currently open menu. */
public final class PlayerInventoryCursor {
    private final Player player;
    private final AbstractContainerMenu menu;
    /**
     * Menu slot index (not inventory index) of the last pickup made with an empty cursor; -1 until
     * one happens.
     */
    private int source = -1;

    private PlayerInventoryCursor(Player player, AbstractContainerMenu menu) {
        this.player = player;
        this.menu = menu;
    }

    public static PlayerInventoryCursor current() {
        LocalPlayer local = Minecraft.getInstance().player;
        // Null when there is no local player; the menu is captured now and never refreshed.
        return local == null ? null : new PlayerInventoryCursor(local, local.containerMenu);
    }

    /** The item held on the menu's cursor. */
    public ItemStack carried() {
        return menu.getCarried();
    }

    /** Performs the same left/right PICKUP interaction that vanilla sends to the server. */
    public boolean click(int inventorySlot, int button) {
        // Only buttons 0 and 1 are passed on as PICKUP clicks.
        if (button != 0 && button != 1) return false;
        for (var slot : menu.slots) {
            // The argument is matched against the slot's container index, not its position in the
            // menu, and only slots backed by the player's inventory count.
            if (slot.container == player.getInventory() && slot.getContainerSlot() == inventorySlot) {
                // Recorded only when the cursor is empty, so a later click that places or swaps
                // keeps the original source.
                if (carried().isEmpty()) source = slot.index;
                return click(slot, button);
            }
        }
        return false;
    }

    /** Tries to return the carried item to the slot it came from, then to matching stacks, then to empty slots. */
    public boolean returnCarried() {
        if (carried().isEmpty()) return true;
        if (source >= 0 && source < menu.slots.size()) {
            Slot slot = menu.slots.get(source);
            // The source slot is tried whether it holds a matching stack with room or is empty;
            // the result is ignored because the passes below check the cursor again.
            if (accepts(slot, true) || accepts(slot, false)) click(slot, 0);
        }
        // The first pass (false) merges into partial matching stacks, the second (true) fills
        // empty slots, so stacks are topped up before new ones are started.
        for (boolean empty : new boolean[]{false, true}) {
            for (Slot slot : menu.slots) {
                // Read again on each slot because every click can change what the cursor holds.
                if (carried().isEmpty()) return true;
                if (accepts(slot, empty)) click(slot, 0);
            }
        }
        return carried().isEmpty();
    }

    /** Whether the open container screen is showing this cursor's menu. */
    public boolean renderedByHost() {
        return Minecraft.getInstance().screen instanceof AbstractContainerScreen<?> screen
            && screen.getMenu() == menu;
    }

    private boolean accepts(Slot slot, boolean empty) {
        if (slot.container != player.getInventory() || !slot.mayPlace(carried())) return false;
        ItemStack existing = slot.getItem();
        // Empty mode wants an empty slot; otherwise the slot must hold the same item and
        // components and be below the carried item's stack limit for that slot.
        return empty ? existing.isEmpty()
            : !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, carried())
            && existing.getCount() < slot.getMaxStackSize(carried());
    }

    private boolean click(Slot slot, int button) {
        var mc = Minecraft.getInstance();
        if (mc.gameMode == null || mc.player != player || player.containerMenu != menu) return false;
        mc.gameMode.handleInventoryMouseClick(menu.containerId, slot.index, button, ClickType.PICKUP, mc.player);
        return true;
    }
}
