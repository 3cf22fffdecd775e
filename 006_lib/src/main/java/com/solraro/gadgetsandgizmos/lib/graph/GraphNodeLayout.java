/*
 * Computes node layout in pixels. frame splits a height into title, body and footer; portRows and
 * rows assign vertical offsets to port names; width fits the widest label within bounds. Null,
 * blank or negative inputs are clamped or skipped rather than rejected.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.ToIntFunction;

public final class GraphNodeLayout {
    private GraphNodeLayout() { }

    /**
     * A non-finite scale becomes 1.0 and a scale below 0.1 is raised to 0.1. The title is at least
     * 1 but never exceeds total, the footer gets at most what remains, and the body takes the
     * rest, so the three always sum to total. Height 40, scale 2, title 12, footer 8 gives 24, 0,
     * 16.
     */
    public static Frame frame(int height, double scale, int titleSourceHeight, int footerSourceHeight) {
        int total = Math.max(0, height);
        double factor = Double.isFinite(scale) ? Math.max(0.1, scale) : 1.0;
        int title = Math.min(total, Math.max(1, (int)Math.round(titleSourceHeight * factor)));
        int footer = Math.min(total - title, Math.max(0, (int)Math.round(footerSourceHeight * factor)));

        return new Frame(title, total - title - footer, footer);
    }

    public record Frame(int titleHeight, int bodyHeight, int footerHeight) { }

    public record Row(String port, int height) { }

    /**
     * Offsets are copied into an unmodifiable ordered map, null becomes empty, and a negative
     * height becomes 0.
     */
    public record PortRows(Map<String, Integer> offsets, int height) {
        public PortRows {
            offsets = Collections.unmodifiableMap(new LinkedHashMap<>(offsets == null ? Map.of() : offsets));
            height = Math.max(0, height);
        }
    }

    /**
     * Null, blank and repeated ports are skipped, and rowHeight below 1 counts as 1. Ports
     * ["a","b","a"] with row height 10 give a=0, b=10, height 20.
     */
    public static PortRows portRows(Collection<String> ports, int rowHeight) {
        Map<String, Integer> offsets = new LinkedHashMap<>();
        int height = 0;
        int step = Math.max(1, rowHeight);
        if (ports != null) for (String port : ports)
            if (port != null && !port.isBlank() && !offsets.containsKey(port)) {
                offsets.put(port, height);
                height += step;
            }

        return new PortRows(offsets, height);
    }

    /**
     * Null rows and rows with non-positive height add nothing. A row with a blank port still takes
     * space but gets no offset. A repeated port skips its whole row, including its height.
     */
    public static PortRows rows(Collection<Row> rows) {
        Map<String, Integer> offsets = new LinkedHashMap<>();
        int height = 0;
        if (rows != null) for (Row row : rows) {
            if (row == null || row.height() <= 0)
                continue;
            if (row.port() != null && !row.port().isBlank()) {
                if (offsets.containsKey(row.port()))
                    continue;
                offsets.put(row.port(), height);
            }
            height += row.height();
        }

        return new PortRows(offsets, height);
    }

    /**
     * min is at least 1, max at least min, and negative padding counts as 0. Labels measuring 30
     * and 50 with padding 8, min 40 and max 100 give 58.
     */
    public static int width(Collection<String> labels, ToIntFunction<String> measure, int minimum, int maximum, int padding) {
        int min = Math.max(1, minimum);
        int max = Math.max(min, maximum);
        if (labels == null || labels.isEmpty() || measure == null) return min;

        int result = min;
        for (String label : labels) if (label != null && !label.isBlank())
            result = Math.max(result, measure.applyAsInt(label) + Math.max(0, padding));

        return Math.clamp(result, min, max);
    }
}
