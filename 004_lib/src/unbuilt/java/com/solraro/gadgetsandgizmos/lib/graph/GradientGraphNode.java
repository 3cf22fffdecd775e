/*
 * Reads a gradient preset from NBT, always forced into static gradient mode, and samples it for
 * graph nodes. execute returns the color at a 0 to 100 position together with a map of 100 evenly
 * spaced samples keyed "0" to "99". Every sampled color is ORed with 0xFF000000, so it is fully
 * opaque.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.color.ColorEffectPreset;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/** Samples authored gradients for graph nodes. */
public final class GradientGraphNode {
    public static final String PRESET = "Gradient";
    public static final int RESOLUTION = 100;

    private GradientGraphNode() {}

    /** Samples the gradient at evenly spaced positions from start to end. */
    public static Map<String, GraphValue> samples(ColorEffectPreset preset) {
        // A LinkedHashMap keeps the keys "0" to "99" in sampling order.
        var values = new LinkedHashMap<String, GraphValue>();
        for (var index = 0; index < RESOLUTION; index++) {
            // Dividing by RESOLUTION - 1 makes the first sample 0 and the last exactly 1; index 33
            // samples about 0.333.
            values.put(
                    Integer.toString(index),
                    GraphValue.number(
                            0xFF000000
                                    | preset.samplePosition((float) index / (RESOLUTION - 1))));
        }
        return values;
    }

    public static Map<String, GraphValue> execute(CompoundTag tag, double position) {
        var preset = preset(tag);
        // The position is a percentage clamped to 0..100 and then scaled to 0..1, so 150 gives 1.0
        // and 25 gives 0.25; NaN or infinity gives 0.
        var clamped = Double.isFinite(position) ? Math.clamp(position, 0D, 100D) / 100D : 0D;
        return Map.of(
                "color",
                GraphValue.number(0xFF000000 | preset.samplePosition((float) clamped)),
                "gradient",
                GraphValue.map(samples(preset)));
    }

    /** Reads authored gradient data as a static gradient fill. */
    public static ColorEffectPreset preset(CompoundTag tag) {
        // The gradient data lives under the "Gradient" key. The mode and animation are overridden
        // whatever the stored preset says.
        return ColorEffectPreset.read(tag == null ? null : tag.getCompound("Gradient"))
                .withMode(ColorEffectPreset.Mode.GRADIENT)
                .withAnimated(false);
    }
}
