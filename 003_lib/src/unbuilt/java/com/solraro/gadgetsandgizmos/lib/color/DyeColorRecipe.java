/*
 * Turns color presets into dye requirements, with counts indexed by DyeColor id, and identifies
 * dye items. recipe approximates each color a preset shows as a mix of two dyes. additional
 * subtracts what the current preset already needs, so switching presets costs only the new dyes.
 */
package com.solraro.gadgetsandgizmos.lib.color;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class DyeColorRecipe {
    private static final int UNITS = 4;

    private DyeColorRecipe() {}

    public static @Nullable DyeColor colorOf(ItemStack stack) {
        // Dye items answer directly, and other stacks match the first dye tag in enum order or
        // give null.
        if (stack.isEmpty()) return null;
        if (stack.getItem() instanceof DyeItem dye) return dye.getDyeColor();
        for (var color : DyeColor.values()) if (stack.is(color.getTag())) return color;
        return null;
    }

    public static int[] recipe(ColorEffectPreset preset) {
        int[] counts = new int[16];
        if (!preset.active()) return counts;
        // DEFAULT needs no dye, SOLID mixes its one color, and the stop modes mix every stop, so a
        // repeated color is counted again.
        if (preset.mode() == ColorEffectPreset.Mode.SOLID) addColor(counts, preset.color());
        else for (ColorEffectPreset.Stop stop : preset.stops()) addColor(counts, stop.color());
        return counts;
    }

    public static int[] additional(ColorEffectPreset current, ColorEffectPreset next) {
        int[] owned = recipe(current);
        int[] required = recipe(next);
        // Dyes the current preset already covers are not charged again, and surplus dyes give no
        // refund.
        for (int i = 0; i < required.length; i++) required[i] = Math.max(0, required[i] - owned[i]);
        return required;
    }

    public static int additionalGlowInkSacs(ColorEffectPreset current, ColorEffectPreset next) {
        // Only switching additive on costs a glow ink sac.
        return next.additive() && !current.additive() ? 1 : 0;
    }

    private static void addColor(int[] counts, int color) {
        long best = Long.MAX_VALUE;
        int firstId = 0;
        int secondId = 0;
        int ratio = 0;
        // Tries every ordered pair of dyes at each of five mix ratios and keeps the blend of their
        // text colors that is nearest by squared RGB distance. The strict less-than keeps the
        // first best match.
        for (var first : DyeColor.values()) {
            for (var second : DyeColor.values()) {
                for (int candidate = 0; candidate <= UNITS; candidate++) {
                    int mixed = ColorGradient.blend(first.getTextColor(), second.getTextColor(), candidate / (float) UNITS);
                    long distance = 0;
                    for (int shift : new int[] {16, 8, 0}) {
                        int delta = (mixed >> shift & 255) - (color >> shift & 255);
                        distance += (long) delta * delta;
                    }
                    if (distance < best) { best = distance; firstId = first.getId(); secondId = second.getId(); ratio = candidate; }
                }
            }
        }
        // Each color costs four units in total, so ratio 1 takes three units of the first dye and
        // one of the second.
        counts[firstId] += UNITS - ratio;
        counts[secondId] += ratio;
    }
}
