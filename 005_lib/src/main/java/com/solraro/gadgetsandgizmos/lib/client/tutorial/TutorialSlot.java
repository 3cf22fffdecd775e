/*
 * A Slot that stands in for an existing slot, drawing at the same position with the same menu
 * index but holding its item in its own storage, by default a one-cell SimpleContainer. Placement
 * rules, stack limits, activity, highlighting and the empty-slot icon are all taken from the
 * wrapped slot.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Moves a local item surrogate through an existing screen's slot predicates. */
public final class TutorialSlot extends Slot {
    private final Slot original;
    private final boolean player;

    public TutorialSlot(Slot original) {
        this(original, new SimpleContainer(1), 0);
    }

    public TutorialSlot(Slot original, Container storage, int containerSlot) {
        super(storage, containerSlot, original.x, original.y);
        this.original = original;
        // A slot is flagged as a player slot when the original belongs to a player Inventory, or
        // when it wraps a TutorialSlot that was already flagged, so the flag survives nested
        // wrapping.
        player = original.container instanceof Inventory
                || (original instanceof TutorialSlot slot && slot.player);
        // The original's index is copied, so lookups by slot index match the slot being replaced.
        this.index = original.index;
    }

    public boolean playerSlot() {
        return player;
    }

    public Slot original() {
        return original;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // If the original throws, placement is refused, whereas a throwing mayPickup allows
        // pickup.
        try {
            return original.mayPlace(stack);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @Override
    public boolean mayPickup(Player player) {
        try {
            return original.mayPickup(player);
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    @Override
    public int getMaxStackSize() {
        return original.getMaxStackSize();
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        // The limit is the wrapped slot's per-stack limit, which by default is the smaller of the
        // slot's limit and the stack's own limit, so a slot limit of 64 holding a 16-max item gives 16.
        return original.getMaxStackSize(stack);
    }

    @Override
    public boolean isActive() {
        return original.isActive();
    }

    @Override
    public boolean isHighlightable() {
        return original.isHighlightable();
    }

    @Override
    public boolean isFake() {
        return original.isFake();
    }

    /** Tutorial slots always allow modification. */
    public boolean allowModification(Player player) {
        return true;
    }

    @Override
    public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
        return original.getNoItemIcon();
    }
}
