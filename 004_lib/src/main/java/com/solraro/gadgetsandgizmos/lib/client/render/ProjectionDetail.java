/*
 * Turns a full clip matrix and viewport size into an estimate of screen pixels per local unit for
 * one cell centred at x = 8, z = 8, erring high by dividing by the cell's nearest depth.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import org.joml.Matrix4fc;

/** Projected screen density of one camera-facing block/tank cell. */
public final class ProjectionDetail {
    private ProjectionDetail() {}

    /**
     * Estimates screen-space pixels per block unit for a 16x16 cell spanning {@code minY..maxY}, using the full clip
     * transform so that oblique views are handled.  Each axis' projected derivative at the cell centre is measured and
     * the largest is returned, divided by the nearest possible depth over the cell.  Returns positive infinity when the
     * cell may reach the eye plane, the viewport is empty, or the result is not finite.
     */
    public static double blockPixels(Matrix4fc clip, double minY, double maxY, int width, int height) {
        double y = (minY + maxY) * 0.5;
        // Clip-space w at the cell centre (8, y, 8); the cell reaches 8 units either side of the
        // centre in x and z.
        double w = clip.m03() * 8.0f + clip.m13() * y + clip.m23() * 8.0f + clip.m33();
        // w is affine over the cell, so this is its lower bound; a small or negative value means the cell may cross
        // the eye plane.
        double nearest = w - Math.abs(clip.m03()) * 8.0f - Math.abs(clip.m13()) * (maxY - minY) * 0.5 - Math.abs(clip.m23()) * 8.0f;
        if (nearest <= 0.01 || width <= 0 || height <= 0) return Double.POSITIVE_INFINITY;
        double x = clip.m00() * 8.0f + clip.m10() * y + clip.m20() * 8.0f + clip.m30();
        double cy = clip.m01() * 8.0f + clip.m11() * y + clip.m21() * 8.0f + clip.m31();
        double res = 0.0;
        for (int axis = 0; axis < 3; axis++) {
            double dx = axis == 0 ? clip.m00() : axis == 1 ? clip.m10() : clip.m20();
            double dy = axis == 0 ? clip.m01() : axis == 1 ? clip.m11() : clip.m21();
            double dw = axis == 0 ? clip.m03() : axis == 1 ? clip.m13() : clip.m23();
            // By the quotient rule the change of x/w along an axis is (dx - x/w·dw)/w, and
            // multiplying by width/2 turns NDC into pixels; for example with m03 = m13 = m23 = 0,
            // m33 = 1, m00 = 0.1, m01 = 0 and width 800, axis 0 gives 0.1·800/2 = 40.
            res = Math.max(res, Math.hypot((dx - x / w * dw) * width, (dy - cy / w * dw) * height) / (2.0 * nearest));
        }
        return Double.isFinite(res) ? res : Double.POSITIVE_INFINITY;
    }
}
