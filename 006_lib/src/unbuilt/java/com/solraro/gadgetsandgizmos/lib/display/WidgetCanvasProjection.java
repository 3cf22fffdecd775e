/*
 * Places a widget canvas in pixel space, casts a view ray onto it to find the canvas point it
 * hits, and rescales stored element bounds when the canvas is resized. intersect uses the Layout z
 * offset to position the plane and Layout.unproject to undo offset, rotation and scale.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class WidgetCanvasProjection {
    private WidgetCanvasProjection() {
    }

    public static Layout layout(boolean hologram, int canvasWidth, int canvasHeight,
                                int surfaceWidth, int surfaceHeight, double blockWidth,
                                double blockHeight, double centerX, double centerY,
                                double centerZ, double rotation, int pixelsPerBlock) {
        // Holograms size from blocks times pixelsPerBlock, so 2 blocks at 16 gives 32; flat
        // surfaces use their pixel size with zero offset and rotation, and non-finite inputs fall
        // back to 1 for sizes and 0 for offsets.
        double projectedWidth = hologram ? finite(blockWidth, 1) * pixelsPerBlock : surfaceWidth;
        double projectedHeight = hologram ? finite(blockHeight, 1) * pixelsPerBlock : surfaceHeight;
        // Y and Z are negated into pixel space, and every size is at least 1, so scaleX and scaleY
        // never divide by zero.
        return new Layout(hologram ? finite(centerX, 0) * pixelsPerBlock : 0.0,
                hologram ? -finite(centerY, 0) * pixelsPerBlock : 0.0,
                hologram ? -finite(centerZ, 0) * pixelsPerBlock : 0.0,
                Math.max(1, projectedWidth), Math.max(1, projectedHeight),
                Math.max(1, canvasWidth), Math.max(1, canvasHeight),
                hologram ? finite(rotation, 0) : 0);
    }

    @Nullable
    public static Hit intersect(Vec3 eye, Vec3 direction, double maximumDistance,
                                Vec3 origin, Vec3 xAxis, Vec3 yAxis,
                                Layout layout, int pixelsPerBlock) {
        Vec3 normal = xAxis.cross(yAxis);
        // The plane sits at the origin pushed along the axis cross product by the layout z
        // converted back to blocks.
        Vec3 plane = origin.add(normal.scale(layout.z() / pixelsPerBlock));
        double denominator = direction.dot(normal);
        // Rays nearly parallel to the plane return null rather than dividing by a near-zero dot
        // product.
        if (Math.abs(denominator) < 1.0E-8) return null;
        double distance = plane.subtract(eye).dot(normal) / denominator;
        // Hits behind the eye or past maximumDistance are rejected; distance is measured in
        // multiples of the direction vector.
        if (!Double.isFinite(distance) || distance < 0 || distance > maximumDistance) return null;
        Vec3 delta = eye.add(direction.scale(distance)).subtract(plane);
        // The hit offset is projected onto each axis and scaled to pixels before unprojecting into
        // canvas coordinates.
        DisplayWidgetProjection.Point point = layout.unproject(delta.dot(xAxis) * pixelsPerBlock,
                delta.dot(yAxis) * pixelsPerBlock);
        return new Hit(distance, point.x(), point.y());
    }

    public static void resizeCanvas(CompoundTag backplate, int width, int height) {
        int oldWidth = Math.max(1, backplate.getInt("WidgetWidth"));
        int oldHeight = Math.max(1, backplate.getInt("WidgetHeight"));
        width = Math.max(1, width);
        height = Math.max(1, height);
        // Stored sizes of zero or missing read as 1, and nothing changes when the clamped size is
        // unchanged.
        if (width == oldWidth && height == oldHeight) return;
        ListTag elements = backplate.getList("WidgetElements", Tag.TAG_COMPOUND);
        for (Tag tag : elements) {
            CompoundTag element = (CompoundTag) tag;
            // Elements scale proportionally and round: X 50 on a 100-wide canvas resized to 150
            // becomes 75, and W and H never drop below 1.
            element.putInt("X", (int) Math.round(element.getInt("X") * (double) width / oldWidth));
            element.putInt("Y", (int) Math.round(element.getInt("Y") * (double) height / oldHeight));
            element.putInt("W", Math.max(1, (int) Math.round(
                    element.getInt("W") * (double) width / oldWidth)));
            element.putInt("H", Math.max(1, (int) Math.round(
                    element.getInt("H") * (double) height / oldHeight)));
        }
        backplate.putInt("WidgetWidth", width);
        backplate.putInt("WidgetHeight", height);
    }

    private static double finite(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    public record Layout(double x, double y, double z, double width, double height,
                         int canvasWidth, int canvasHeight, double rotation) {
        public double scaleX() {
            return width / canvasWidth;
        }

        public double scaleY() {
            return height / canvasHeight;
        }

        public DisplayWidgetProjection.Point unproject(double mouseX, double mouseY) {
            // Shifts the point so the box centre is the origin, letting rotation turn about the
            // centre.
            double boxX = mouseX - x - width / 2.0;
            double boxY = mouseY - y - height / 2.0;
            double radians = Math.toRadians(rotation);
            double rotatedX = boxX * Math.cos(radians) + boxY * Math.sin(radians);
            double rotatedY = -boxX * Math.sin(radians) + boxY * Math.cos(radians);
            // After rotating, shifts back and divides by scale: 32 px over a 64-wide canvas gives
            // scaleX 0.5, so 16 px maps to canvas x 32.
            return new DisplayWidgetProjection.Point((rotatedX + width / 2.0) / scaleX(),
                    (rotatedY + height / 2.0) / scaleY());
        }
    }

    public record Hit(double distance, double x, double y) {
    }
}
