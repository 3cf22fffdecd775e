/*
 * Turns a wire path into a strip of screen-space quads, and picks a wire's colour for its hover
 * state. add walks the points in order, merges near-duplicate points, and asks join for a left and
 * right edge point at each point that remains. Each pair of consecutive joins becomes one
 * four-vertex quad. join mitres the corner from the incoming and outgoing directions, and pushes
 * the first and last points outward by half the width so both ends are squared off.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solraro.gadgetsandgizmos.lib.graph.render.GraphViewport;
import com.solraro.gadgetsandgizmos.lib.graph.render.GraphWireGeometry;

import java.util.List;

import org.joml.Matrix4f;

public final class GraphWireRenderer {
    private static final double DUPLICATE_POINT = 1e-08;

    private GraphWireRenderer() {}

    /**
     * hovered wins and gives opaque white. Otherwise, with wireHovered set, the RGB is kept and
     * the alpha drops to 40%: for example, alpha 0xFF becomes round(102.0) = 102.
     */
    public static int hoverColor(int color,boolean hovered,boolean wireHovered) {
        if (hovered) {
            return 0xFFFFFFFF;
        } else if (!wireHovered) {
            return color;
        }
        int alpha = Math.round((color >>> 24)*0.4F);
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * A zero or negative width draws nothing. The path needs at least one point, because getFirst
     * throws on an empty list. With n distinct points this writes n-1 quads, in screen units of
     * lineWidth.
     */
    public static void add(VertexConsumer vertices,Matrix4f pose,GraphWireGeometry.Path path,GraphViewport viewport,double lineWidth,int color) {
        if (lineWidth <= 0.0) {
            return;
        }

        List<GraphWireGeometry.Point> points = path.points();
        GraphWireGeometry.Point previous = null;
        GraphWireGeometry.Point current = points.getFirst();
        Join previousJoin = null;
        int currentIndex = 0;
        while (true) {
            int nextIndex = currentIndex+1;
            // Skipping points within DUPLICATE_POINT of the current one keeps every segment long
            // enough that join never divides by a zero length.
            while (
                nextIndex < points.size() &&
                Math.hypot(
                    points.get(nextIndex).x()-current.x(),
                    points.get(nextIndex).y()-current.y()
                ) < DUPLICATE_POINT
            ) {
                nextIndex++;
            }
            GraphWireGeometry.Point next = nextIndex < points.size() ? points.get(nextIndex) : null;

            // Reached only when every point coincides with the first, so nothing is drawn.
            if (previous == null && next == null) {
                // A path should have at least one segment, so this is a defensive guard.
                return;
            }

            Join join = join(previous,current,next,viewport,lineWidth/2.0);
            // The vertex order is previous right, previous left, current left, current right, so
            // every quad winds around its segment the same way.
            if (previousJoin != null) {
                vertices.addVertex(pose,previousJoin.rightX(),previousJoin.rightY(),0.0F).setColor(color);
                vertices.addVertex(pose,previousJoin.leftX(),previousJoin.leftY(),0.0F).setColor(color);
                vertices.addVertex(pose,join.leftX(),join.leftY(),0.0F).setColor(color);
                vertices.addVertex(pose,join.rightX(),join.rightY(),0.0F).setColor(color);
            }
            if (next == null) {
                return;
            }

            previous = current;
            current = next;
            currentIndex = nextIndex;
            previousJoin = join;
        }
    }

    private static Join join(
        GraphWireGeometry.Point previous,
        GraphWireGeometry.Point current,
        GraphWireGeometry.Point next,
        GraphViewport viewport,
        double halfWidth
    ) {
        // The first point has no incoming segment, so the outgoing one stands in for it; at the
        // last point, the incoming one stands in for the outgoing one.
        double inVectorX = previous == null ? next.x()-current.x() : current.x()-previous.x();
        double inVectorY = previous == null ? next.y()-current.y() : current.y()-previous.y();
        double outVectorX = next == null ? inVectorX : next.x()-current.x();
        double outVectorY = next == null ? inVectorY : next.y()-current.y();
        double inLength = Math.hypot(inVectorX,inVectorY);
        double outLength = Math.hypot(outVectorX,outVectorY);
        inVectorX /= inLength;
        inVectorY /= inLength;
        outVectorX /= outLength;
        outVectorY /= outLength;

        // The sum of the two unit left normals bisects the corner. When the directions are
        // opposite, as on a path that doubles back, the sum cancels and the outgoing normal is
        // used instead.
        double miterX = -inVectorY-outVectorY;
        double miterY = inVectorX+outVectorX;
        double miterLength = Math.hypot(miterX,miterY);
        if (miterLength < DUPLICATE_POINT) {
            miterX = -outVectorY;
            miterY = outVectorX;
        } else {
            miterX /= miterLength;
            miterY /= miterLength;
        }
        // Dividing by the miter's projection onto the outgoing normal keeps both edges halfWidth
        // from the segment. A straight run gives 1. A 90° corner gives about 0.707, so the offset
        // is about 1.41 times halfWidth. The 0.25 floor limits sharp corners to four times
        // halfWidth.
        double miterScale = halfWidth/Math.max(0.25,miterX*-outVectorY+miterY*outVectorX);

        double x = viewport.screenX(current.x());
        double y = viewport.screenY(current.y());
        if (previous == null) {
            x -= outVectorX*halfWidth;
            y -= outVectorY*halfWidth;
        }
        if (next == null) {
            x += inVectorX*halfWidth;
            y += inVectorY*halfWidth;
        }
        return new Join(
            (float)(x+miterX*miterScale),
            (float)(y+miterY*miterScale),
            (float)(x-miterX*miterScale),
            (float)(y-miterY*miterScale)
        );
    }

    private record Join(float leftX,float leftY,float rightX,float rightY) {}
}
