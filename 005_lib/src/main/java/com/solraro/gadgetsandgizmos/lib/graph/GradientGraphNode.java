/*
 * Reads a gradient color preset from node data, forced into non-animated gradient mode. It
 * compiles that preset into a fixed table of sampled colors plus a per-value color lookup.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.color.ColorEffectPreset;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/// Samples a persisted gradient once and exposes both the per-input color and explicit gradient interface.
public final class GradientGraphNode {
    public static final String PRESET = "Gradient";
    public static final int RESOLUTION = 100;

    private GradientGraphNode() {}

    /**
     * Samples RESOLUTION evenly spaced positions from 0 to 1 inclusive: key "0" is position 0 and
     * key "99" is position 1. OR-ing 0xFF000000 forces full alpha, and LinkedHashMap keeps the
     * keys in index order.
     */
    public static Map<String, GraphValue> samples(ColorEffectPreset preset) {
        Map<String, GraphValue> samples = new LinkedHashMap<>();
        for (var index = 0; index < RESOLUTION; index++) {
            var position = index / (float) (RESOLUTION - 1);
            samples.put(Integer.toString(index),
                    GraphValue.number(0xFF000000 | preset.samplePosition(position)));
        }
        return samples;
    }

    public static Map<String, GraphValue> execute(CompoundTag data, double value) {
        return compile(data).execute(value);
    }

    public static Compiled compile(CompoundTag data) {
        return new Compiled(preset(data));
    }

    public static final class Compiled {
        private final ColorEffectPreset preset;
        private final GraphValue gradient;

        private Compiled(ColorEffectPreset preset) {
            this.preset = preset;
            // The sample table is built once per Compiled and reused by every execute call.
            this.gradient = GraphValue.map(samples(preset));
        }

        public int color(double value) {
            // The input uses a 0..RESOLUTION scale, so 50 maps to position 0.5. Values outside the
            // range are clamped, and non-finite values map to 0.
            var position = Double.isFinite(value)
                    ? Math.clamp(value, 0D, RESOLUTION) / RESOLUTION : 0D;
            return 0xFF000000 | preset.samplePosition((float) position);
        }

        public GraphValue gradient() {
            return gradient;
        }

        public Map<String, GraphValue> execute(double value) {
            return Map.of("color", GraphValue.number(color(value)), "gradient", gradient);
        }
    }

    public static ColorEffectPreset preset(CompoundTag data) {
        var preset = ColorEffectPreset.read(data == null ? null : data.getCompound(PRESET));
        // Whatever mode and animation the stored preset had, the node always samples it as a
        // static gradient.
        return preset.withMode(ColorEffectPreset.Mode.GRADIENT).withAnimated(false);
    }
}
