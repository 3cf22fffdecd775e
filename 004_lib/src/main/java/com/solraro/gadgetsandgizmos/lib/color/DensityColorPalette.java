/*
 * Orders fluid layers from densest to lightest and derives preview colors from them: a weighted
 * gradient in that order, a per-color mobility factor, and a color blended with the adjacent
 * layers. Colors are compared on their low 24 bits only.
 */
package com.solraro.gadgetsandgizmos.lib.color;

import java.util.Comparator;
import java.util.List;

public record DensityColorPalette(List<Layer> layers) {
    public DensityColorPalette {
        // The sixteen-layer limit applies before empty layers are dropped. Distinct colors are
        // checked after, so zero-amount layers may repeat a color.
        if (layers.size() > 16) throw new IllegalArgumentException(
            "A fluid preview accepts at most sixteen layers");
        layers = layers.stream().filter(val -> val.amount > 0)
            .sorted(Comparator.comparingDouble(Layer::density).reversed()).toList();
        if (layers.stream().map(Layer::color).distinct().count() != layers.size())
            throw new IllegalArgumentException("Fluid layers must have distinct colours");
    }

    public WeightedColorGradient gradient() {
        return new WeightedColorGradient(
            layers.stream().map(val -> new WeightedColorGradient.Color(val.color, val.amount))
                .toList());
    }

    public float mobility(int color) {
        if (layers.size() < 2) return 1;
        // After sorting, getFirst is the densest layer and getLast the lightest. With densities 3
        // and 1, the densest layer gets 1 - .55 * 2 / 2 = .45 and the lightest gets 1. Equal
        // densities give 1.
        double low = layers.getLast().density, range = layers.getFirst().density - low;
        for (Layer layer : layers)
            if (layer.color == (color & 0xffffff)) return range > 0
                ? (float) (1 - .55 * (layer.density - low) / range)
                : 1;
        // An unknown color gives 1, as does a palette of fewer than two layers.
        return 1;
    }

    public record Layer(int color, int amount, float density) {
        public Layer {
            if (amount < 0 || !Float.isFinite(density))
                throw new IllegalArgumentException(
                    "Fluid amounts must be non-negative and density finite");
            color &= 0xffffff;
        }
    }

    public int mixedColor(int color) {
        for (int idx = 0; idx < layers.size(); idx++) {
            if (layers.get(idx).color != (color & 0xffffff)) continue;
            // Amount-weighted average of the layer and its direct neighbours
            long red = 0, green = 0, blue = 0, total = 0;
            for (int neighbor = Math.max(0, idx - 1); neighbor <= Math.min(layers.size() - 1,
                idx + 1); neighbor++) {
                Layer val = layers.get(neighbor);
                red += (long) (val.color >> 16 & 255) * val.amount;
                green += (long) (val.color >> 8 & 255) * val.amount;
                blue += (long) (val.color & 255) * val.amount;
                total += val.amount;
            }
            return ((int) (red / total) << 16) | ((int) (green / total) << 8)
                | (int) (blue / total);
        }
        // Colors not in the palette come back unchanged apart from losing their top byte.
        return color & 0xffffff;
    }
}
