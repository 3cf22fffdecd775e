/*
 * Works out how many of each vanilla dye a preset costs, as an array indexed by DyeColor id. A
 * solid preset needs dyes for its one color, and a gradient needs dyes for each distinct stop
 * color. additional and additionalGlowInkSacs charge only what the next preset needs beyond the
 * current one.
 */
package com.solraro.gadgetsandgizmos.lib.color;

import java.util.HashSet;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class DyeColorRecipe {
    /**
     * Mix ratios are searched in steps of 1 / UNITS.
     */
    private static final int UNITS = 4;

    private DyeColorRecipe() {
    }

    public static @Nullable DyeColor colorOf(ItemStack stack) {
        if (stack.isEmpty()) return null;
        // Besides dye items, any item in a dye color's tag counts as that color; the first
        // matching color in enum order wins.
        if (stack.getItem() instanceof DyeItem dye) return dye.getDyeColor();
        for (DyeColor color : DyeColor.values())
            if (stack.is(color.getTag())) return color;
        return null;
    }

    public static int[] recipe(ColorEffectPreset preset) {
        int[] result = new int[16];
        // An inactive preset costs nothing: the array stays all zero.
        if (!preset.active()) return result;
        if (preset.mode() == ColorEffectPreset.Mode.SOLID) addColor(result, preset.color());
        else {
            HashSet<Integer> seen = new HashSet<>();
            for (ColorEffectPreset.Stop stop : preset.stops())
                if (seen.add(stop.color())) addColor(result, stop.color());
        }
        return result;
    }

    public static int[] additional(ColorEffectPreset current, ColorEffectPreset next) {
        int[] previous = recipe(current), result = recipe(next);
        for (int idx = 0; idx < result.length; idx++)
            result[idx] = Math.max(0, result[idx] - previous[idx]);
        return result;
    }

    public static int additionalGlowInkSacs(ColorEffectPreset current, ColorEffectPreset next) {
        // Charges one glow ink sac only when the next preset turns additive on.
        return next.additive() && !current.additive() ? 1 : 0;
    }

    private static void addColor(int[] result, int rgb) {
        for (DyeColor dye : DyeColor.values())
            if (dye.getTextColor() == rgb) {
                result[dye.getId()]++;
                return;
            }
        // No exact dye: find the closest mix of two dyes in quarter steps
        long best = Long.MAX_VALUE;
        int first = 0, second = 0, amount = 0;
        for (DyeColor a : DyeColor.values())
            for (DyeColor b : DyeColor.values())
                for (int units = 0; units <= UNITS; units++) {
                    int mixed = ColorGradient.blend(a.getTextColor(), b.getTextColor(),
                        units / (float) UNITS);
                    long distance = 0;
                    for (int shift : new int[] { 0, 8, 16 }) {
                        int delta = (mixed >> shift & 255) - (rgb >> shift & 255);
                        distance += (long) delta * delta;
                    }
                    if (distance < best) {
                        best = distance;
                        first = a.getId();
                        second = b.getId();
                        amount = units;
                    }
                }
        // Reduces the ratio. 2 quarters gives 1 of each dye, and 1 quarter gives 3 of the first
        // and 1 of the second. 0 quarters gives gcd 4, so one of the first dye and none of the
        // second.
        int divisor = gcd(UNITS - amount, amount);
        result[first] += (UNITS - amount) / divisor;
        result[second] += amount / divisor;
    }

    private static int gcd(int a, int b) {
        while (b != 0) {
            int next = a % b;
            a = b;
            b = next;
        }
        return a;
    }
}
