/*
 * Converts a packed ARGB integer into graph values: the raw number, a "#RRGGBB" hex string without
 * alpha, an [r, g, b] list and the alpha channel as 0 to 255. OUTPUTS gives the declared port
 * names and types in order.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Pure color-value conversion for graph colors. */
public final class ColorGraphNode {
    public static final Map<String, String> OUTPUTS = GraphPortOrder.ports(
            "value",
            "color",
            "hex",
            "string",
            "rgb",
            "list",
            "alpha",
            "number");

    private ColorGraphNode() {}

    /** Converts a packed ARGB integer into graph color forms. */
    public static Map<String, GraphValue> execute(int argb) {
        return Map.of(
                "value",
                GraphValue.number(argb),
                "hex",
                GraphValue.string(String.format(Locale.ROOT, "#%06X", argb & 0xFFFFFF)),
                "rgb",
                GraphValue.list(List.of(argb >>> 16 & 255, argb >>> 8 & 255, argb & 255)),
                "alpha",
                GraphValue.number(argb >>> 24 & 255));
    }
}
