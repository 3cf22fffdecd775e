/*
 * Pairs a color effect preset with per-slot dye counts as a tooltip component; fromPalette reads
 * the counts from a palette storage, and animationActive tells the renderer whether the preset
 * animates.
 */
package com.solraro.gadgetsandgizmos.lib.tooltip;

import com.solraro.gadgetsandgizmos.lib.color.ColorEffectPreset;
import com.solraro.gadgetsandgizmos.lib.inventory.PaletteDyeStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;

/** Color effect preset summary shown in tooltips. */
public record ColorEffectTooltip(ColorEffectPreset preset, List<ColorEffectTooltip.StoredItem> ingredients) implements TooltipComponent {
    public record StoredItem(Item item, int count) {
        public StoredItem {
            Objects.requireNonNull(item);
            // Negative counts are clamped to zero.
            count = Math.max(0, count);
        }
    }

    public ColorEffectTooltip {
        Objects.requireNonNull(preset);
        // List.copyOf gives an unmodifiable list and throws on a null list or null elements.
        ingredients = List.copyOf(ingredients);
    }

    public static ColorEffectTooltip fromPalette(ColorEffectPreset preset, PaletteDyeStorage storage) {
        // Reads slots 0 to 16 in order, so each ingredient's index equals its palette slot and the
        // list always has 17 entries.
        ArrayList<StoredItem> ingredients = new ArrayList<>(17);
        for (int slot = 0; slot < 17; slot++) {
            ingredients.add(new StoredItem(PaletteDyeStorage.slotItem(slot), storage.count(slot)));
        }
        return new ColorEffectTooltip(preset, ingredients);
    }

    public boolean animationActive() {
        // Cycle mode always animates, gradient mode only with its animated flag set, and other
        // modes never do; && binds tighter than ||.
        return preset.mode() == ColorEffectPreset.Mode.CYCLE
            || preset.mode() == ColorEffectPreset.Mode.GRADIENT && preset.animated();
    }
}
