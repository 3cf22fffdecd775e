/*
 * Turns a graph wire path into a strip of screen-space quads. add walks the path's render points
 * and skips coincident ones. It asks join for the left and right offsets of each kept point, then
 * emits one four-vertex quad between each pair of consecutive joins. Directions come from graph
 * coordinates, while offsets are applied after the viewport converts each point to screen
 * coordinates.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solraro.gadgetsandgizmos.lib.graph.render.GraphViewport;
import com.solraro.gadgetsandgizmos.lib.graph.render.GraphWireGeometry;

import java.util.List;

import org.joml.Matrix4f;

/**
 * Converts graph paths into GUI-space quad strips along their render points.
 */
public final class GraphWireRenderer {
    private GraphWireRenderer() {}

    /**
     * White when hovered; otherwise fades the alpha to 40% while the wire is hovered.
     */
    public static int hoverColor(int color, boolean hovered, boolean wireHovered) {
        if (hovered) return 0xFFFFFFFF;
        if (!wireHovered) return color;
        // Keeps the RGB bits and scales only the alpha byte: alpha 0xFF becomes round(255 * 0.4) =
        // 102, so 0xFF336699 turns into 0x66336699.
        return (color & 0x00FFFFFF) | (Math.round((color >>> 24) * 0.4f) << 24);
    }

    /**
     * Emits a quad ribbon through the path's joined render points.
     */
    public static void add(
            VertexConsumer vertices, Matrix4f pose, GraphWireGeometry.Path path,
            GraphViewport viewport, double width, int color
    ) { add(vertices, pose, path, viewport, width, color, 0.0); }

    /**
     * A non-positive width draws nothing. An empty point list makes getFirst throw. A path whose
     * points all coincide returns before emitting anything, because there is then neither a
     * previous nor a next point.
     */
    public static void add(
            VertexConsumer vertices, Matrix4f pose, GraphWireGeometry.Path path,
            GraphViewport viewport, double width, int color, double tolerance
    ) {
        if (width <= 0.0) return;
        List<GraphWireGeometry.Point> points = path.renderPoints(tolerance);
        GraphWireGeometry.Point prev = null, point = points.getFirst();
        Join prevJoin = null;
        for (int idx = 0; ; ) {
            // Skip points that coincide with the current one.
            int nextIdx = idx + 1;
            while (nextIdx < points.size()
                    && Math.hypot(points.get(nextIdx).x() - point.x(), points.get(nextIdx).y() - point.y()) < 1e-8)
                nextIdx++;
            GraphWireGeometry.Point next = nextIdx < points.size() ? points.get(nextIdx) : null;
            if (prev == null && next == null) return;
            Join current = join(prev, point, next, viewport, width / 2.0);
            // A quad is emitted only once a previous join exists, so n distinct points give n - 1
            // quads, wound right, left, left, right.
            if (prevJoin != null) {
                vertices.addVertex(pose, prevJoin.rightX, prevJoin.rightY, 0f).setColor(color);
                vertices.addVertex(pose, prevJoin.leftX, prevJoin.leftY, 0f).setColor(color);
                vertices.addVertex(pose, current.leftX, current.leftY, 0f).setColor(color);
                vertices.addVertex(pose, current.rightX, current.rightY, 0f).setColor(color);
            }
            if (next == null) return;
            prev = point;
            point = next;
            idx = nextIdx;
            prevJoin = current;
        }
    }

    /** Mitered offsets at a point, with square caps extended at the path ends. */
    private static Join join(
            GraphWireGeometry.Point prev, GraphWireGeometry.Point point, GraphWireGeometry.Point next,
            GraphViewport viewport, double half
    ) {
        // At an end, the missing direction is copied from the other side, so an endpoint's offset
        // is perpendicular to its single segment.
        double inX = prev == null ? next.x() - point.x() : point.x() - prev.x();
        double inY = prev == null ? next.y() - point.y() : point.y() - prev.y();
        double outX = next == null ? inX : next.x() - point.x();
        double outY = next == null ? inY : next.y() - point.y();
        double inLength = Math.hypot(inX, inY), outLength = Math.hypot(outX, outY);
        inX /= inLength; inY /= inLength; outX /= outLength; outY /= outLength;
        // Sums the left-hand normals of both segments to get the corner's bisector. When the path
        // doubles straight back these cancel, and the outgoing normal is used instead.
        double miterX = -inY - outY, miterY = inX + outX;
        double miterLength = Math.hypot(miterX, miterY);
        if (miterLength < 1e-8) { miterX = -outY; miterY = outX; }
        else { miterX /= miterLength; miterY /= miterLength; }
        // Cosine between the bisector and the outgoing normal; dividing half by it keeps the width
        // constant through a bend. For a right angle the cosine is about 0.707, so the offset is
        // about 1.414 times half. The 0.25 floor caps the offset at four times half.
        double dot = Math.max(0.25, -miterX * outY + miterY * outX);
        double offset = half / dot;
        double x = viewport.screenX(point.x()), y = viewport.screenY(point.y());
        // Square caps: the first point moves back and the last moves forward by half the width.
        if (prev == null) { x -= outX * half; y -= outY * half; }
        if (next == null) { x += inX * half; y += inY * half; }
        return new Join((float) (x + miterX * offset), (float) (y + miterY * offset),
                (float) (x - miterX * offset), (float) (y - miterY * offset));
    }

    private record Join(float leftX, float leftY, float rightX, float rightY) {}
}
