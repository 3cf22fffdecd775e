/*
 * Counts up to 128 of each of the sixteen dyes plus glow ink sacs. Slots 0 to 15 are dye color ids
 * and slot 16 is glow ink. Items enter through insert and leave through extract, while canPay
 * checks a cost and pay deducts it only after passing that same check. read and write move the
 * counts to and from a tag, clamping loaded values into range.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class PaletteDyeStorage {
    public static final int CAPACITY = 128;
    public static final int SLOTS = 17;
    public static final int GLOW_SLOT = 16;

    private int glowInkSacs;
    private final int[] counts = new int[16];

    public int count(int color) {
        return color == GLOW_SLOT ? glowInkSacs : color >= 0 && color < counts.length ? counts[color] : 0;
    }

    public boolean loaded() {
        // Only the sixteen dyes are checked; glow ink sacs are not required.
        for (var count : counts) if (count < 1) return false;
        return true;
    }

    public static Item slotItem(int slot) {
        // Slot 16 gives glow ink, 0 to 15 map through DyeColor ids, and any other slot gives air.
        return slot == GLOW_SLOT ? Items.GLOW_INK_SAC : slot >= 0 && slot < 16 ? DyeItem.byColor(DyeColor.byId(slot)) : Items.AIR;
    }

    public ItemStack insert(int color, ItemStack offered) {
        if (color == GLOW_SLOT) {
            if (!offered.is(Items.GLOW_INK_SAC)) return offered;
            // Takes only what fits and returns the rest as a new stack; for example, 100 stored
            // and 40 offered adds 28 and returns 12.
            var added = Math.min(offered.getCount(), CAPACITY - glowInkSacs);
            glowInkSacs += added;
            return offered.copyWithCount(offered.getCount() - added);
        }
        // Rejects the stack unless it is a dye whose color id equals the slot number.
        if (color < 0 || color >= 16 || !(offered.getItem() instanceof DyeItem dye) || dye.getDyeColor().getId() != color) return offered;
        var added = Math.min(offered.getCount(), CAPACITY - counts[color]);
        counts[color] += added;
        return offered.copyWithCount(offered.getCount() - added);
    }

    public ItemStack extract(int color, int maximum) {
        if (color < 0 || color >= SLOTS || maximum <= 0) return ItemStack.EMPTY;
        if (color == GLOW_SLOT) {
            // At most 64 items leave per call, however large maximum is.
            var amount = Math.min(Math.min(64, maximum), glowInkSacs);
            glowInkSacs -= amount;
            return amount == 0 ? ItemStack.EMPTY : new ItemStack(Items.GLOW_INK_SAC, amount);
        }
        var amount = Math.min(Math.min(64, maximum), counts[color]);
        counts[color] -= amount;
        return amount == 0 ? ItemStack.EMPTY : new ItemStack(DyeItem.byColor(DyeColor.byId(color)), amount);
    }

    // At least one dye of every color must remain after paying.
    public boolean canPay(int[] cost) {
        if (cost.length != 16) return false;
        // Each cost entry must be non-negative and below the stored count, so a cost of 5 needs at
        // least 6 stored.
        for (var idx = 0; idx < 16; idx++) if (cost[idx] < 0 || counts[idx] < cost[idx] + 1) return false;
        return true;
    }

    public boolean pay(int[] cost) {
        if (!canPay(cost)) return false;
        for (var idx = 0; idx < 16; idx++) counts[idx] -= cost[idx];
        return true;
    }

    public boolean canPay(int[] cost, int glowCost) {
        // Unlike dyes, glow ink sacs may be spent down to zero.
        return glowCost >= 0 && glowInkSacs >= glowCost && canPay(cost);
    }

    public boolean pay(int[] cost, int glowCost) {
        if (!canPay(cost, glowCost)) return false;
        pay(cost);
        glowInkSacs -= glowCost;
        return true;
    }

    public void read(CompoundTag tag) {
        // Missing keys read as zero, and a short or absent array leaves the remaining colors at
        // zero; every value is clamped into 0 to 128.
        glowInkSacs = Math.clamp(tag.getInt("GlowInkSacs"), 0, CAPACITY);
        var values = tag.getIntArray("Dyes");
        for (var idx = 0; idx < 16; idx++) counts[idx] = idx < values.length ? Math.clamp(values[idx], 0, CAPACITY) : 0;
    }

    public CompoundTag write() {
        var tag = new CompoundTag();
        // Stores a copy, so later changes to counts do not alter the written tag.
        tag.putIntArray("Dyes", counts.clone());
        tag.putInt("GlowInkSacs", glowInkSacs);
        return tag;
    }
}
