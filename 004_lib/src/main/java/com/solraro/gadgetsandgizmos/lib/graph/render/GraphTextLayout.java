/*
 * Text fitting for graph and UI labels measured by a caller-given width function.
 */
package com.solraro.gadgetsandgizmos.lib.graph.render;

import java.util.function.ToIntFunction;

public final class GraphTextLayout {
    private static final String ELLIPSIS = "...";

    private GraphTextLayout() {
    }

    /** The text as it is when it fits the width, else its longest prefix that fits with "..." after it. */
    public static String ellipsize(String text, ToIntFunction<String> measure, int width) {
        if (text == null) return "";
        if (measure.applyAsInt(text) <= width) return text;
        int end = text.length();
        while (end > 0 && measure.applyAsInt(text.substring(0, end) + ELLIPSIS) > width) end--;
        return end == 0 ? (measure.applyAsInt(ELLIPSIS) <= width ? ELLIPSIS : "") : text.substring(0, end) + ELLIPSIS;
    }
}
