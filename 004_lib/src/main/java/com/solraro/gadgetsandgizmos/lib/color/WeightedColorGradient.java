/*
 * Lays colors out as consecutive bands across 0 to 1, each sized by its amount, and samples a
 * smooth gradient across them. Zero-amount colors are dropped, and sample recomputes the bands on
 * every call.
 */
package com.solraro.gadgetsandgizmos.lib.color;

import java.util.ArrayList;
import java.util.List;

public record WeightedColorGradient(List<Color> colors) {
    public WeightedColorGradient {
        colors = colors.stream().filter(val -> val.amount > 0).toList();
    }

    public List<Band> bands() {
        long total = 0, offset = 0;
        for (Color val : colors) total += val.amount;
        ArrayList<Band> res = new ArrayList<>(colors.size());
        for (Color val : colors) {
            // Amounts 1 and 3 give bands from 0 to .25 and from .25 to 1.
            double start = offset / (double) total;
            offset += val.amount;
            res.add(new Band(start, offset / (double) total, val.color));
        }
        return List.copyOf(res);
    }

    public int sample(double progress) {
        List<Band> bands = bands();
        // With no colors left, every sample is 0.
        if (bands.isEmpty()) return 0;
        double val = Double.isFinite(progress) ? Math.clamp(progress, 0, 1) : 0;
        for (int idx = 0; idx < bands.size(); idx++) {
            Band band = bands.get(idx);
            // The first band whose end reaches val is used, so a boundary value belongs to the
            // earlier band.
            if (val > band.end) continue;
            double middle = (band.start + band.end) * .5;
            // prev and next are halfway blends with the neighbouring bands, or the band's own
            // color at either end. Each band therefore shades from its shared boundary color to
            // its own color at its middle and back out. With amounts 1 and 3, .25 yields the 50/50
            // blend from either side, so the gradient stays continuous.
            int prev = idx == 0 ? band.color
                    : ColorGradient.blend(bands.get(idx - 1).color, band.color, .5F),
                next = idx == bands.size() - 1 ? band.color
                    : ColorGradient.blend(band.color, bands.get(idx + 1).color, .5F);
            return val <= middle
                ? ColorGradient.blend(prev, band.color,
                (float) ((val - band.start) / (middle - band.start)))
                : ColorGradient.blend(band.color, next,
                (float) ((val - middle) / (band.end - middle)));
        }
        return bands.getLast().color;
    }

    public record Band(double start, double end, int color) {
    }

    public record Color(int color, int amount) {
        public Color {
            if (amount < 0) throw new IllegalArgumentException(
                "Color amounts must be non-negative");
            color &= 0xffffff;
        }
    }
}
