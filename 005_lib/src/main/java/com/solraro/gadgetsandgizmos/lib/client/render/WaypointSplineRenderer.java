/*
 * Draws waypoint routes in the world for WaypointSplineEditor: each route's curve as a line strip
 * sampled along its arc length, and each waypoint as a small three-axis cross. A waypoint takes
 * the selected colour when it is the route's selected index, else its own colour when the route
 * gives one, else the endpoint colour at either end and the waypoint colour between. The lines
 * are drawn relative to the camera and submitted at the end of the call.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solraro.gadgetsandgizmos.lib.navigation.WaypointSpline;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

/** World lines for waypoint splines. */
public final class WaypointSplineRenderer {
    /** Blocks between curve samples, and the most samples one route draws. */
    private static final double CURVE_STEP = 0.25;
    private static final int MAX_CURVE_POINTS = 1024;
    private static final float MARKER = 0.18f;
    private static final float SELECTED_MARKER = 0.3f;

    private WaypointSplineRenderer() {}

    /**
     * One route to draw; colors holds a per-waypoint ARGB colour or null, and selectedWaypoint is
     * the highlighted index or -1.
     */
    public record RouteVisual(WaypointSpline spline, int curveColor, int waypointColor, int endpointColor,
            int selectedColor, int selectedWaypoint, List<Integer> colors) {}

    public static void render(PoseStack pose, Vec3 camera, MultiBufferSource.BufferSource buffers, List<RouteVisual> routes) {
        if (routes.isEmpty()) return;
        pose.pushPose();
        try {
            pose.translate(-camera.x, -camera.y, -camera.z);
            PoseStack.Pose last = pose.last();
            VertexConsumer lines = buffers.getBuffer(RenderType.lines());
            for (RouteVisual route : routes) {
                List<Vec3> curve = route.spline().sample(CURVE_STEP, MAX_CURVE_POINTS);
                for (int i = 0; i + 1 < curve.size(); i++) line(lines, last, curve.get(i), curve.get(i + 1), route.curveColor());
                List<Vec3> points = route.spline().waypoints();
                for (int i = 0; i < points.size(); i++) {
                    float size = i == route.selectedWaypoint() ? SELECTED_MARKER : MARKER;
                    Vec3 p = points.get(i);
                    int color = color(route, i);
                    line(lines, last, p.add(-size, 0, 0), p.add(size, 0, 0), color);
                    line(lines, last, p.add(0, -size, 0), p.add(0, size, 0), color);
                    line(lines, last, p.add(0, 0, -size), p.add(0, 0, size), color);
                }
            }
        } finally {
            pose.popPose();
            buffers.endBatch(RenderType.lines());
        }
    }

    /** The colour a waypoint is drawn in under the rule above. */
    private static int color(RouteVisual route, int index) {
        if (index == route.selectedWaypoint()) return route.selectedColor();
        Integer own = route.colors() == null || index >= route.colors().size() ? null : route.colors().get(index);
        if (own != null) return own;
        return index == 0 || index == route.spline().waypoints().size() - 1 ? route.endpointColor() : route.waypointColor();
    }

    private static void line(VertexConsumer lines, PoseStack.Pose pose, Vec3 from, Vec3 to, int color) {
        Vec3 normal = to.subtract(from);
        if (normal.lengthSqr() < 1.0E-12) return;
        normal = normal.normalize();
        lines.addVertex(pose, (float) from.x, (float) from.y, (float) from.z).setColor(color)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
        lines.addVertex(pose, (float) to.x, (float) to.y, (float) to.z).setColor(color)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }
}
