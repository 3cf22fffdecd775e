/*
 * Holds a count for each ordinary dye color, indexed by dye id, plus a separate glow ink sac
 * count, each capped at CAPACITY. insert and extract move items in and out of one slot at a time.
 * The gradient and palette builders weight dye colors by their stored counts. canPay checks a
 * recipe cost and pay subtracts it only after the whole cost passes the check. read and write
 * round-trip the counts through NBT, clamping whatever is read.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import com.solraro.gadgetsandgizmos.lib.color.DensityColorPalette;
import com.solraro.gadgetsandgizmos.lib.color.WeightedColorGradient;

import java.util.ArrayList;
import java.util.function.IntUnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Fixed-slot dye and glow ink sac storage for a color palette. */
public final class PaletteDyeStorage {
    /** Maximum logical stack quantity per represented color. */
    public static final int CAPACITY = 128;
    /** Stable glowing-ink slot following the ordinary dye block. */
    public static final int GLOW_SLOT = 16;
    /** Ordinary dye blocks followed by glowing ink. */
    public static final int SLOTS = 17;
    private int glowInkSacs;
    /**
     * Indexed by DyeColor id 0 to 15; glow ink is kept separately in glowInkSacs.
     */
    private final int[] counts = new int[16];

    /**
     * Any slot outside 0 to 16 reads as empty.
     */
    public int count(int color) { return color == GLOW_SLOT ? this.glowInkSacs : color >= 0 && color < 16 ? this.counts[color] : 0; }

    public WeightedColorGradient gradient() {
        ArrayList<WeightedColorGradient.Color> colors = new ArrayList<>();
        for (int color = 0; color < this.counts.length; color++) {
            // Only colors in stock contribute, each weighted by how many are stored; an empty
            // store yields a gradient with no colors.
            if (this.counts[color] > 0) colors.add(new WeightedColorGradient.Color(DyeColor.byId(color).getTextureDiffuseColor(), this.counts[color]));
        }
        return new WeightedColorGradient(colors);
    }

    public DensityColorPalette densityPalette() {
        ArrayList<DensityColorPalette.Layer> layers = new ArrayList<>();
        for (int color = 0; color < this.counts.length; color++) if (this.counts[color] > 0)
            layers.add(new DensityColorPalette.Layer(DyeColor.byId(color).getTextureDiffuseColor(), this.counts[color], color));
        return new DensityColorPalette(layers);
    }

    public boolean loaded() {
        // True only when every ordinary dye has at least one item; glow ink is not required.
        for (int count : this.counts) if (count < 1) return false;
        return true;
    }

    /**
     * Slots out of range map to air.
     */
    public static Item slotItem(int slot) { return slot == GLOW_SLOT ? Items.GLOW_INK_SAC : slot >= 0 && slot < 16 ? DyeItem.byColor(DyeColor.byId(slot)) : Items.AIR; }

    public ItemStack insert(int slot, ItemStack stack) {
        if (slot == GLOW_SLOT) {
            if (!stack.is(Items.GLOW_INK_SAC)) return stack;
            int taken = Math.min(stack.getCount(), CAPACITY - this.glowInkSacs);
            this.glowInkSacs += taken;
            return stack.copyWithCount(stack.getCount() - taken);
        }
        // A stack is accepted only by the slot that matches its dye color; otherwise the same
        // stack instance comes back untouched.
        if (slot < 0 || slot >= 16 || !(stack.getItem() instanceof DyeItem dye) || dye.getDyeColor().getId() != slot) return stack;
        // Takes only the room left. With 100 stored, a stack of 64 adds 28 and a stack of 36 is
        // returned.
        int taken = Math.min(stack.getCount(), CAPACITY - this.counts[slot]);
        this.counts[slot] += taken;
        return stack.copyWithCount(stack.getCount() - taken);
    }

    public ItemStack extract(int slot, int amount) {
        if (slot < 0 || slot >= SLOTS || amount <= 0) return ItemStack.EMPTY;
        if (slot == GLOW_SLOT) {
            // Gives at most 64 per call, whatever amount asks for, so draining a full slot of 128
            // takes two calls.
            int taken = Math.min(Math.min(64, amount), this.glowInkSacs);
            this.glowInkSacs -= taken;
            return taken == 0 ? ItemStack.EMPTY : new ItemStack(Items.GLOW_INK_SAC, taken);
        }
        int taken = Math.min(Math.min(64, amount), this.counts[slot]);
        this.counts[slot] -= taken;
        return taken == 0 ? ItemStack.EMPTY : new ItemStack(DyeItem.byColor(DyeColor.byId(slot)), taken);
    }

    /** Tests whether the ordinary-dye palette can cover the given cost. */
    public boolean canPay(int[] required) {
        // Passing zero glow ink means only the sixteen dye counts matter.
        return canPay(required, 0, this::count);
    }

    /** Atomically consumes the ordinary-dye cost after validating it. */
    public boolean pay(int[] required) {
        if (!canPay(required)) return false;
        // No count can go below zero here, because canPay confirmed that each stored count covers
        // its entry.
        for (int slot = 0; slot < 16; slot++) this.counts[slot] -= required[slot];
        return true;
    }

    /** Tests whether the palette can cover the given dye and glow ink sac cost. */
    public boolean canPay(int[] required, int glowRequired) {
        return canPay(required, glowRequired, this::count);
    }

    /** Tests non-mutating availability against an already-decoded storage view. */
    public static boolean canPay(int[] required, int glowRequired, IntUnaryOperator available) {
        // The cost array must have exactly sixteen entries and no negative values. available is
        // queried for slots 0 to 16, with GLOW_SLOT standing for glow ink.
        if (required.length != 16 || glowRequired < 0 || available.applyAsInt(GLOW_SLOT) < glowRequired) return false;
        for (int slot = 0; slot < 16; slot++) if (required[slot] < 0 || available.applyAsInt(slot) < required[slot]) return false;
        return true;
    }

    /** Consumes ordinary dyes and, only after validation of the whole formula, glowing pigment. */
    public boolean pay(int[] required, int glowRequired) {
        if (!canPay(required, glowRequired)) return false;
        // The dye-only pay repeats its own check, which passes because the full check above
        // already succeeded, so either everything is deducted or nothing is.
        pay(required);
        this.glowInkSacs -= glowRequired;
        return true;
    }

    public void read(CompoundTag tag) {
        // Missing keys read as 0, and stored values are clamped to 0 to CAPACITY. A short Dyes
        // array leaves the remaining colors at zero.
        this.glowInkSacs = Math.clamp(tag.getInt("GlowInkSacs"), 0, CAPACITY);
        int[] values = tag.getIntArray("Dyes");
        for (int slot = 0; slot < 16; slot++) this.counts[slot] = slot < values.length ? Math.clamp(values[slot], 0, CAPACITY) : 0;
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        // Stores a copy of the array, so later changes to counts do not alter the tag.
        tag.putIntArray("Dyes", this.counts.clone());
        tag.putInt("GlowInkSacs", this.glowInkSacs);
        return tag;
    }
}
