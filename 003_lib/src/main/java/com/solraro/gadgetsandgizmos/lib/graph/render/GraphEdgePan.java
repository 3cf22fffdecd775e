/*
 * Turns a pointer position near the edges of a rectangle into a per-frame pan offset, scaling a
 * speed by the time since the previous sample. The only state is the last sample time. An inactive
 * call or an empty rectangle resets it, so the first sample after any reset returns zero.
 */
package com.solraro.gadgetsandgizmos.lib.graph.render;

public final class GraphEdgePan {
    private static final double MAX_FRAME_SECONDS = 0.1;

    private final double margin;
    private final double pixelsPerSecond;
    private long lastSampleNanos = Long.MIN_VALUE;

    public GraphEdgePan(double margin, double pixelsPerSecond) {
        this.margin = Math.max(0.0, margin);
        this.pixelsPerSecond = Math.max(0.0, pixelsPerSecond);
    }

    public Offset sample(boolean active, double mouseX, double mouseY, double left, double top,
                          double right, double bottom, long nowNanos) {
        if (!active || right <= left || bottom <= top) {
            lastSampleNanos = Long.MIN_VALUE;
            return Offset.ZERO;
        }
        long previous = lastSampleNanos;
        lastSampleNanos = nowNanos;
        if (previous == Long.MIN_VALUE) {
            return Offset.ZERO;
        }
        // Elapsed time is clamped to 0..0.1 s, so a 2 s stall pans no farther than 0.1 s would,
        // and a clock that went backwards gives zero.
        double seconds = Math.min(MAX_FRAME_SECONDS, Math.max(0.0, (nowNanos - previous) / 1_000_000_000.0));
        return new Offset(
                velocity(mouseX, left, right) * seconds,
                velocity(mouseY, top, bottom) * seconds
        );
    }

    // Pan speed grows linearly as the coordinate moves deeper into the edge band.
    private double velocity(double coordinate, double minimum, double maximum) {
        // The band is capped at half the span so the two edge bands never overlap. Example: margin
        // 20, minimum 0, coordinate 5 gives (0+20-5)/20 = 0.75 of full speed, positive near the
        // minimum and negative near the maximum.
        double band = Math.min(this.margin, (maximum - minimum) * 0.5);
        if (band <= 0.0) return 0.0;
        if (coordinate < minimum + band) {
            return this.pixelsPerSecond
                    * Math.clamp((minimum + band - coordinate) / band, 0.0, 1.0);
        }
        if (coordinate > maximum - band) {
            return -this.pixelsPerSecond
                    * Math.clamp((coordinate - maximum + band) / band, 0.0, 1.0);
        }
        return 0.0;
    }

    public record Offset(double x, double y) {
        public static final Offset ZERO = new Offset(0.0, 0.0);
    }
}
