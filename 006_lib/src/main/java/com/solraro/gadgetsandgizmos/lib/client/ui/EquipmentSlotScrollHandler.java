/*
 * Turns a mouse-wheel event over a container screen into one step in one direction. The event must
 * target one of the player's own armor slots that holds an eligible item. handle runs the event
 * checks, then leaves the slot test to matchesSlot.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ScreenEvent;

public final class EquipmentSlotScrollHandler {

    private EquipmentSlotScrollHandler() {}

    /**
     * Only HUMANOID_ARMOR types match, and the slot must be active, backed by the player's
     * inventory, and sit at index 36 plus the slot type's index, so index 2 requires slot 38.
     */
    public static boolean matchesSlot(Slot slot, Player player, EquipmentSlot slotType) {
        return slot != null && player != null && slotType != null
                && slotType.getType() == EquipmentSlot.Type.HUMANOID_ARMOR
                && slot.isActive()
                && slot.container == player.getInventory()
                && slot.getSlotIndex() == 36 + slotType.getIndex();
    }

    public static boolean handle(ScreenEvent.MouseScrolled.Pre event, Player player, EquipmentSlot slotType, Predicate<ItemStack> eligible, IntConsumer scroll) {
        double scrollY = event.getScrollDeltaY();
        if(!Double.isFinite(scrollY) || scrollY == 0 || !(event.getScreen() instanceof AbstractContainerScreen<?> screen)) return false;
        Slot hovered = screen.getSlotUnderMouse();
        if(!matchesSlot(hovered, player, slotType)) return false;
        // Skipped while the cursor holds a stack.
        if(!screen.getMenu().getCarried().isEmpty() || !eligible.test(hovered.getItem())) return false;
        // Only the sign is passed on, so a delta of 3.0 becomes 1 and -0.5 becomes -1.
        scroll.accept(scrollY > 0 ? 1 : -1);
        event.setCanceled(true);
        return true;
    }

}
