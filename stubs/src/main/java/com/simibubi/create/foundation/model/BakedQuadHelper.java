// Stand-in for Create: reads and writes the packed vertex data of baked quads (block format: 8 ints per vertex), written from this project's calls; not the real API.
package com.simibubi.create.foundation.model;

import net.minecraft.world.phys.Vec3;

/**
 * Reads and writes vertex positions and UVs in a quad's packed int array, storing each float as
 * raw bits, with VERTEX_STRIDE ints per vertex.
 */
public final class BakedQuadHelper {
    public static final int VERTEX_STRIDE = 8;
    public static final int X_OFFSET = 0;
    public static final int Y_OFFSET = 1;
    public static final int Z_OFFSET = 2;
    public static final int COLOR_OFFSET = 3;
    public static final int U_OFFSET = 4;
    public static final int V_OFFSET = 5;
    public static final int LIGHT_OFFSET = 6;
    public static final int NORMAL_OFFSET = 7;

    private BakedQuadHelper() {
    }

    public static Vec3 getXYZ(int[] data, int vertex) {
        int base = vertex * VERTEX_STRIDE;
        return new Vec3(Float.intBitsToFloat(data[base + X_OFFSET]), Float.intBitsToFloat(data[base + Y_OFFSET]),
            Float.intBitsToFloat(data[base + Z_OFFSET]));
    }

    public static void setXYZ(int[] data, int vertex, Vec3 xyz) {
        int base = vertex * VERTEX_STRIDE;
        data[base + X_OFFSET] = Float.floatToRawIntBits((float) xyz.x);
        data[base + Y_OFFSET] = Float.floatToRawIntBits((float) xyz.y);
        data[base + Z_OFFSET] = Float.floatToRawIntBits((float) xyz.z);
    }

    public static float getU(int[] data, int vertex) {
        return Float.intBitsToFloat(data[vertex * VERTEX_STRIDE + U_OFFSET]);
    }

    public static float getV(int[] data, int vertex) {
        return Float.intBitsToFloat(data[vertex * VERTEX_STRIDE + V_OFFSET]);
    }

    public static void setU(int[] data, int vertex, float u) {
        data[vertex * VERTEX_STRIDE + U_OFFSET] = Float.floatToRawIntBits(u);
    }

    public static void setV(int[] data, int vertex, float v) {
        data[vertex * VERTEX_STRIDE + V_OFFSET] = Float.floatToRawIntBits(v);
    }
}
