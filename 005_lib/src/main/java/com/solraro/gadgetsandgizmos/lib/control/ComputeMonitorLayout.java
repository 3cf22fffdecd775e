/*
 * Computes pixel geometry for the usage gauges on compute monitors and quantized gauge colors. A
 * single column stacks horizontal bars in rows with labels to their left, and wider monitors place
 * vertical bars side by side with labels beside each bar.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.solraro.gadgetsandgizmos.lib.color.ColorRamp;

import java.util.ArrayList;
import java.util.List;

/** Geometry of the usage gauges and their labels on compute monitors. */
public final class ComputeMonitorLayout {
    public static final int PIXELS_PER_BLOCK = 192;
    public static final int BORDER = 24;
    public static final int HEIGHT = 48;
    private static final ColorRamp USAGE = new ColorRamp(List.of(0xFF44E060, 0xFFB8DE40,
            0xFFFFD740, 0xFFFFA020, 0xFFFF3838));

    private ComputeMonitorLayout() {
    }

    public static int width(int columns) {
        // Three columns give 3 * 192 - 48 = 528; a column count below 1 is treated as 1.
        return Math.max(1, columns) * PIXELS_PER_BLOCK - BORDER * 2;
    }

    /** Usage is quantized to twenty steps before sampling the ramp. */
    public static int usageColor(double amount) {
        // NaN and infinite amounts read as empty.
        double clamped = Double.isFinite(amount) ? Math.clamp(amount, 0.0D, 1.0D) : 0.0D;
        // An amount of 0.57 becomes floor(11.4) / 20 = 0.55.
        return USAGE.sample(Math.floor(clamped * 20.0D) / 20.0D);
    }

    public record Bar(double x, double y, double width, double height) {
    }

    public record Gauge(Bar bar, double labelX, double labelY, double labelWidth, boolean vertical) {
    }

    public static List<Gauge> gauges(int columns, int count) {
        return gauges(columns, count, width(columns), HEIGHT);
    }

    public static List<Gauge> gauges(int columns, int count, int canvasWidth, int canvasHeight) {
        if (count < 1) {
            return List.of();
        }
        ArrayList<Gauge> result = new ArrayList<>();
        double width = canvasWidth;
        // Reserve a strip at the top above the gauges.
        double top = 12.0D;
        // The gauge area is at least 24 pixels tall, even when the canvas is shorter.
        double available = Math.max(24.0D, canvasHeight - top);
        for (int index = 0; index < count; index++) {
            // The layout depends on the columns argument, not on the canvas width.
            if (columns <= 1) {
                // With a canvas height of 48 and 2 gauges, the available 36 gives 18-pixel rows,
                // and each 10-pixel bar starts 4 pixels into its row, below the 8-pixel label
                // centered in the same row.
                double row = available / count;
                double height = Math.min(10.0D, row - 3.0D);
                result.add(new Gauge(new Bar(72.0D, top + index * row + (row - height) / 2.0D,
                        width - 72.0D, height), 0.0D, top + index * row + (row - 8.0D) / 2.0D, 68.0D, false));
            } else {
                // A width of 528 with 4 gauges gives 132-pixel cells: an 8-pixel bar at x offset 2
                // and a label from offset 16 that is 112 pixels wide.
                double cell = width / count;
                result.add(new Gauge(new Bar(index * cell + 2.0D, top, 8.0D, available),
                        index * cell + 16.0D, top + (available - 8.0D) / 2.0D, cell - 20.0D, true));
            }
        }
        return List.copyOf(result);
    }
}
