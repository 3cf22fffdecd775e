/*
 * Relates three coordinate spaces for a widget canvas: canvas pixels, a layout rectangle measured
 * in surface pixels, and world space. layout builds the rectangle from hologram or surface
 * settings, and Layout.project and unproject convert between canvas and layout space. intersect
 * casts a world ray onto the layout plane and unprojects the hit into canvas coordinates.
 * resizeCanvas rewrites the stored canvas size and rescales its elements in place.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Pure canvas/world transforms for widget canvases. */
public final class WidgetCanvasProjection {
    private WidgetCanvasProjection() {}

    /**
     * A stored size of 0 or 1, or a missing key, falls back to a 320 by 180 canvas.
     */
    public static int canvasWidth(CompoundTag data) { return data.getInt("WidgetWidth") > 1 ? data.getInt("WidgetWidth") : 320; }
    public static int canvasHeight(CompoundTag data) { return data.getInt("WidgetHeight") > 1 ? data.getInt("WidgetHeight") : 180; }

    public record Layout(double x, double y, double z, double width, double height,
            int canvasWidth, int canvasHeight, double rotation) {
        public double scaleX() { return width / canvasWidth; }
        public double scaleY() { return height / canvasHeight; }

        /** Projects canvas coordinates into layout space. */
        public DisplayWidgetProjection.Point project(double x, double y) {
            // Measures the offset from the canvas centre, scales it to layout units, rotates it by
            // rotation degrees, and then moves it to the layout centre.
            double dx = (x - canvasWidth / 2.0) * scaleX();
            double dy = (y - canvasHeight / 2.0) * scaleY();
            double radians = Math.toRadians(rotation);
            return new DisplayWidgetProjection.Point(x() + width / 2.0 + dx * Math.cos(radians) - dy * Math.sin(radians),
                    y() + height / 2.0 + dx * Math.sin(radians) + dy * Math.cos(radians));
        }

        /** Inverts the canvas transform for a pointer position. */
        public DisplayWidgetProjection.Point unproject(double pointerX, double pointerY) {
            // Applies the inverse rotation, then adds half the layout size before dividing by
            // scale; since width divided by scaleX equals canvasWidth, this restores the canvas
            // origin. Example: on a 320-wide canvas in a 160-wide layout with no rotation, x 100
            // projects to 50 and unprojects back to 100.
            double dx = pointerX - x - width / 2.0;
            double dy = pointerY - y - height / 2.0;
            double radians = Math.toRadians(rotation);
            return new DisplayWidgetProjection.Point((dx * Math.cos(radians) + dy * Math.sin(radians) + width / 2.0) / scaleX(),
                    (-dx * Math.sin(radians) + dy * Math.cos(radians) + height / 2.0) / scaleY());
        }
    }

    public record Hit(double distance, double x, double y) {}

    public static Layout layout(boolean hologram, int canvasWidth, int canvasHeight,
            int surfaceWidth, int surfaceHeight, double sizeX, double sizeY,
            double offsetX, double offsetY, double offsetZ, double rotation, int pixelsPerBlock) {
        // Holograms take their size from block units times pixelsPerBlock; for example, sizeX 2 at
        // 16 pixels per block gives width 32. Surfaces use their pixel size, with no offset or
        // rotation.
        double width = hologram ? finite(sizeX, 1.0) * pixelsPerBlock : surfaceWidth;
        double height = hologram ? finite(sizeY, 1.0) * pixelsPerBlock : surfaceHeight;
        return new Layout(hologram ? finite(offsetX, 0.0) * pixelsPerBlock : 0.0,
                hologram ? -finite(offsetY, 0.0) * pixelsPerBlock : 0.0,
                hologram ? -finite(offsetZ, 0.0) * pixelsPerBlock : 0.0, Math.max(1.0, width), Math.max(1.0, height),
                Math.max(1, canvasWidth), Math.max(1, canvasHeight), hologram ? finite(rotation, 0.0) : 0.0);
    }

    /** Intersects a ray with the layout plane; returns the hit in canvas coordinates, or null on a miss. */
    @Nullable
    public static Hit intersect(Vec3 eye, Vec3 direction, double reach, Vec3 topLeft, Vec3 right, Vec3 down,
            Layout layout, int pixelsPerBlock) {
        // The plane normal comes from the right and down edge vectors. The layout's z, stored in
        // pixels, is divided by pixelsPerBlock to shift the plane along that normal in world
        // units.
        Vec3 normal = right.cross(down);
        Vec3 plane = topLeft.add(normal.scale(layout.z() / pixelsPerBlock));
        double denominator = direction.dot(normal);
        // A ray nearly parallel to the plane counts as a miss.
        if (Math.abs(denominator) < 1e-8) return null;
        double distance = plane.subtract(eye).dot(normal) / denominator;
        // Hits behind the eye or beyond reach are rejected. Distance is measured as the ray
        // parameter along direction.
        if (!Double.isFinite(distance) || distance < 0 || distance > reach) return null;
        Vec3 relative = eye.add(direction.scale(distance)).subtract(plane);
        // The hit is expressed along the right and down vectors and converted to layout pixels
        // before unprojecting. The resulting canvas point is not checked against the canvas
        // bounds.
        double x = relative.dot(right) * pixelsPerBlock;
        double y = relative.dot(down) * pixelsPerBlock;
        var point = layout.unproject(x, y);
        return new Hit(distance, point.x(), point.y());
    }

    /** Resizes the canvas, rescaling every element's position and size to match. */
    public static void resizeCanvas(CompoundTag data, int width, int height) {
        // The old size is read through canvasWidth and canvasHeight, so a missing stored size
        // scales from 320 by 180.
        int oldWidth = canvasWidth(data);
        int oldHeight = canvasHeight(data);
        width = Math.max(1, width);
        height = Math.max(1, height);
        if (width == oldWidth && height == oldHeight) return;
        // The element tags are edited in place inside data.
        ListTag elements = data.getList("WidgetElements", Tag.TAG_COMPOUND);
        for (Tag raw : elements) {
            var element = (CompoundTag) raw;
            // Example: growing from 320 to 640 wide maps X 10 to 20 and W 1 to 2. Shrinking
            // rounds, and W and H never drop below 1.
            element.putInt("X", (int) Math.round(element.getInt("X") * (double) width / oldWidth));
            element.putInt("Y", (int) Math.round(element.getInt("Y") * (double) height / oldHeight));
            element.putInt("W", Math.max(1, (int) Math.round(element.getInt("W") * (double) width / oldWidth)));
            element.putInt("H", Math.max(1, (int) Math.round(element.getInt("H") * (double) height / oldHeight)));
        }
        data.putInt("WidgetWidth", width);
        data.putInt("WidgetHeight", height);
    }

    private static double finite(double value, double fallback) { return Double.isFinite(value) ? value : fallback; }
}
