package com.solraro.gadgetsandgizmos.lib.geometry;

import org.joml.Matrix4fc;
import org.joml.Vector4f;

/** Frustum culling of axis-aligned boxes on the CPU, against a full clip matrix (projection x model-view x pose). */
public final class ClipBounds {
    private ClipBounds() {
    }

    /**
     * False only when the whole box lies outside one clip plane (all eight corners beyond the same
     * side of -w..w in x, y or z); a box that may show is kept.
     */
    public static boolean intersects(Matrix4fc clip, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        int outside = 0b111111;
        Vector4f corner = new Vector4f();
        for (int i = 0; i < 8; i++) {
            clip.transform((float) ((i & 1) == 0 ? minX : maxX), (float) ((i & 2) == 0 ? minY : maxY), (float) ((i & 4) == 0 ? minZ : maxZ), 1f, corner);
            int planes = 0;
            if (corner.x < -corner.w) planes |= 1;
            if (corner.x > corner.w) planes |= 2;
            if (corner.y < -corner.w) planes |= 4;
            if (corner.y > corner.w) planes |= 8;
            if (corner.z < -corner.w) planes |= 16;
            if (corner.z > corner.w) planes |= 32;
            outside &= planes;
            if (outside == 0) return true;
        }
        return false;
    }
}
