/*
 * Reads an element's stored position, size, scale and rotation into an Element that maps between
 * canvas and element-local coordinates. With constrain set, resolve passes the bounds through
 * DisplayWidgetProjection.fit and lowers the scale to maximumScale's result for that canvas when
 * that result is smaller.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import net.minecraft.nbt.CompoundTag;

/** Resolves an element's bounds, scale and rotation from its tag data. */
public final class WidgetElementLayout {
    private WidgetElementLayout() {}

    public record Element(DisplayWidgetProjection.Bounds bounds, double scale, double rotation) {
        /** Maps a canvas coordinate into element-local coordinates. */
        public DisplayWidgetProjection.Point unproject(double x, double y) {
            return DisplayWidgetProjection.unproject(bounds, x, y, scale, rotation);
        }

        /** Projects an element-local coordinate using the same transform as hit testing. */
        public DisplayWidgetProjection.Point project(double x, double y) {
            // Scales about the element centre and rotates by rotation degrees, the same steps
            // Layout.project applies to a whole canvas.
            double dx = (x - bounds.width() * 0.5) * scale;
            double dy = (y - bounds.height() * 0.5) * scale;
            double radians = Math.toRadians(rotation);
            return new DisplayWidgetProjection.Point(bounds.x() + bounds.width() * 0.5 + dx * Math.cos(radians) - dy * Math.sin(radians),
                    bounds.y() + bounds.height() * 0.5 + dx * Math.sin(radians) + dy * Math.cos(radians));
        }
    }

    public static Element resolve(CompoundTag data, int canvasWidth, int canvasHeight, boolean constrain) {
        var bounds = new DisplayWidgetProjection.Bounds(data.getInt("X"), data.getInt("Y"),
                Math.max(1, data.getInt("W")), Math.max(1, data.getInt("H")));
        // A missing Rotation reads as 0, and a non-finite one also becomes 0.
        double rotation = finite(data.getDouble("Rotation"), 0);
        // Checked with contains because a missing key would read as 0. An absent or non-finite
        // Scale becomes 1, and the clamp then keeps the value between 0.01 and 100, so a stored 0
        // becomes 0.01.
        double scale = data.contains("Scale") ? finite(data.getDouble("Scale"), 1) : 1;
        scale = Math.clamp(scale, .01, 100);
        if (constrain) {
            bounds = DisplayWidgetProjection.fit(bounds.x(), bounds.y(), bounds.width(), bounds.height(), canvasWidth, canvasHeight);
            // Cap the scale at the maximum allowed for the rotated bounds within the canvas.
            scale = Math.min(scale, DisplayWidgetProjection.maximumScale(bounds, canvasWidth, canvasHeight, rotation));
        }
        return new Element(bounds, scale, rotation);
    }

    private static double finite(double value, double fallback) { return Double.isFinite(value) ? value : fallback; }
}
