/*
 * Records the geometry that a draw callback writes to a buffer source, and replays it on later
 * calls without running the callback again. When rebuild is true, each render type's stored vertex
 * count is reset and the callback writes into per-type float arrays. Types that received no
 * vertices are then dropped, and the fresh data is replayed through the given types. Otherwise the
 * stored arrays are replayed as they are, after any RenderSurfaceVisibility tracking wrapper has
 * been removed from the type. The map's insertion order fixes the order in which types are
 * replayed.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

public final class RenderGeometryCache {
    private final Map<RenderType, Vertices> batches = new LinkedHashMap<>();

    public void render(
            PoseStack poses,
            MultiBufferSource buffers,
            boolean rebuild,
            Consumer<MultiBufferSource> draw
    ) {
        if (rebuild) {
            batches.values().forEach(vertices -> vertices.count = 0);
            draw.accept(type -> batches.computeIfAbsent(type, ignored -> new Vertices()));
            // Dropping empty batches keeps types that were not drawn during this rebuild from
            // being replayed.
            batches.values().removeIf(vertices -> vertices.count == 0);
        }
        batches.forEach((type, vertices) -> vertices.draw(
                poses,
                buffers.getBuffer(rebuild ? type : RenderSurfaceVisibility.untracked(type))
        ));
    }

    private static final class Vertices implements VertexConsumer {
        /**
         * Per vertex: position in 0-2, ARGB colour bits in 3, UV in 4-5, UV1 in 6-7, UV2 in 8-9
         * and the normal in 10-12; slot 13 stays zero.
         */
        private static final int STRIDE = 14;

        private float[] data = new float[STRIDE * 64];
        private int count;
        private int idx;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Setters called after this write into the slot of the vertex added most recently.
            idx = count++ * STRIDE;
            if (idx + STRIDE > data.length) {
                // Doubling always frees at least one more vertex slot, since the array starts with
                // room for 64 vertices.
                data = Arrays.copyOf(data, data.length * 2);
            }
            Arrays.fill(data, idx, idx + STRIDE, 0.0f);
            data[idx] = x;
            data[idx + 1] = y;
            data[idx + 2] = z;
            // The colour defaults to opaque white when the caller never sets one.
            data[idx + 3] = Float.intBitsToFloat(0xFFFFFFFF);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Channels are expected in 0-255; they are packed as ARGB and stored as raw float
            // bits.
            data[idx + 3] = Float.intBitsToFloat((a << 24) | (r << 16) | (g << 8) | b);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            data[idx + 4] = u;
            data[idx + 5] = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            data[idx + 6] = u;
            data[idx + 7] = v;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            data[idx + 8] = u;
            data[idx + 9] = v;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            data[idx + 10] = x;
            data[idx + 11] = y;
            data[idx + 12] = z;
            return this;
        }

        private void draw(PoseStack poses, VertexConsumer target) {
            // Positions and normals are transformed by the pose on top of the stack at replay
            // time, not at recording time, and the stored integer UV pairs are cast back from
            // float.
            for (int i = 0; i < count * STRIDE; i += STRIDE) {
                target.addVertex(poses.last().pose(), data[i], data[i + 1], data[i + 2])
                        .setColor(Float.floatToRawIntBits(data[i + 3]))
                        .setUv(data[i + 4], data[i + 5])
                        .setUv1((int) data[i + 6], (int) data[i + 7])
                        .setUv2((int) data[i + 8], (int) data[i + 9])
                        .setNormal(poses.last(), data[i + 10], data[i + 11], data[i + 12]);
            }
        }
    }
}
