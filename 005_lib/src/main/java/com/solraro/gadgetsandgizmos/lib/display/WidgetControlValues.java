/*
 * Maps a 0..1 control position onto an element's Min/Max range, snapping to Step when one is set.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import net.minecraft.nbt.CompoundTag;

public final class WidgetControlValues {
    private WidgetControlValues() {
    }

    public static double slider(CompoundTag element, double fraction) {
        double min = element.getDouble("Min");
        double max = element.getDouble("Max");
        double step = element.getDouble("Step");
        if (!Double.isFinite(min)) {
            min = 0.0;
        }
        // An empty or inverted range becomes one unit wide, so Min 5 and Max 5 give 5..6.
        if (!Double.isFinite(max) || max <= min) {
            max = min + 1.0;
        }
        double clamped = Math.clamp(Double.isFinite(fraction) ? fraction : 0.0, 0.0, 1.0);
        double value = min + (max - min) * clamped;
        if (Double.isFinite(step) && step > 0.0) {
            // Steps anchor at the range start, so arbitrary finite minimums still produce exact increments.
            value = min + Math.round((value - min) / step) * step;
        }
        // Snapping can overshoot; Min 0, Max 10, Step 4, fraction 1 gives round(2.5)=3, so 12,
        // clamped to 10.
        return Math.clamp(value, min, max);
    }
}
