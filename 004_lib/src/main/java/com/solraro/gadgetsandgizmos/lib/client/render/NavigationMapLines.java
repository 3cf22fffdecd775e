/*
 * Draws a polyline onto a navigation map: each consecutive pair of points is clipped by the
 * projection, then drawn as a rotated strip, a dark three-pixel outline under a one-pixel line in
 * the given color. Lists with fewer than two points draw nothing.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.solraro.gadgetsandgizmos.lib.navigation.NavigationMapProjection;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Draws outlined navigation path lines clipped to a map projection. */
public final class NavigationMapLines {
    private NavigationMapLines() {}

    public static void draw(GuiGraphics graphics, NavigationMapProjection frame,
            List<Vec3> points, int x, int y, int color) {
        for (int index = 1; index < points.size(); index++) {
            Optional<NavigationMapProjection.Segment> clipped =
                    frame.clip(points.get(index - 1), points.get(index));
            if (clipped.isEmpty()) {
                continue;
            }

            NavigationMapProjection.Segment segment = clipped.get();
            double dx = segment.to().x() - segment.from().x();
            double dy = segment.to().y() - segment.from().y();
            double length = Math.hypot(dx, dy);
            // Clipped pieces shorter than 0.05 pixels are dropped before their angle is computed.
            if (length < 0.05D) {
                continue;
            }

            graphics.pose().pushPose();
            try {
                graphics.pose().translate(
                        x + segment.from().x(), y + segment.from().y(), 1.0);
                // The strip is drawn along the local x axis, so rotating by atan2(dy, dx) aligns
                // it with the segment.
                graphics.pose().mulPose(new Quaternionf().rotationZ((float) Math.atan2(dy, dx)));
                // The outline spans y -1 to 2 and the colored line y 0 to 1, leaving one outline
                // pixel on each side; length is rounded up.
                graphics.fill(0, -1, (int) Math.ceil(length), 2, 0xCC123237);
                graphics.fill(0, 0, (int) Math.ceil(length), 1, color);
            } finally {
                graphics.pose().popPose();
            }
        }
    }
}
