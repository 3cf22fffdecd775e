/*
 * During a refresh, hands the draw callback a MultiBufferSource whose buffers capture each vertex
 * into float arrays grouped by render type, then replays them into the real buffers through the
 * current pose. Later calls without a refresh replay the same vertices. Ordered caches follow the
 * callback's request sequence; unordered ones group by type. Nothing is drawn before the first
 * refresh.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Vector3f;

/** Records vertices per render type and replays them, transformed by the current pose, on later frames. */
public final class RenderGeometryCache {
    /**
     * Unordered mode keeps one recorder per render type across refreshes, and LinkedHashMap
     * replays them in first-request order.
     */
    private final Map<RenderType, Vertices> batches = new LinkedHashMap<>();
    /**
     * Ordered mode keeps batches in request order, reusing entries by position.
     */
    private final List<Batch> sequence = new ArrayList<>();
    private final boolean ordered;

    public RenderGeometryCache() {
        this(false);
    }

    /**
     * Creates a cache that, when {@code ordered}, keeps batches in stream order and only merges adjacent identical
     * render types; otherwise all vertices of one render type share a single batch.
     */
    public RenderGeometryCache(boolean ordered) {
        this.ordered = ordered;
    }

    public void clear() {
        batches.clear();
        sequence.clear();
    }

    public void render(PoseStack poses, MultiBufferSource buffers, boolean refresh, Consumer<MultiBufferSource> draw) {
        if (ordered) {
            renderOrdered(poses, buffers, refresh, draw);
            return;
        }
        if (refresh) {
            // Counts are reset rather than recorders replaced, so arrays are reused; types not
            // requested this time stay at zero and are removed below.
            batches.values().forEach(vertices -> vertices.count = 0);
            draw.accept(type -> batches.computeIfAbsent(type, ignored -> new Vertices()));
            batches.values().removeIf(vertices -> vertices.count == 0);
        }
        // Replays without a refresh draw into the untracked variant of each render type.
        batches.forEach((type, vertices) -> vertices.draw(poses, buffers.getBuffer(refresh ? type : RenderSurfaceVisibility.untracked(type))));
    }

    private void renderOrdered(PoseStack poses, MultiBufferSource buffers, boolean refresh, Consumer<MultiBufferSource> draw) {
        if (refresh) {
            int[] cursor = {0};
            draw.accept(type -> {
                int idx = cursor[0];
                // Consecutive requests for the same type (by identity) append to one batch, so A,
                // A, B, A records three batches: A, B, A.
                if (idx > 0 && sequence.get(idx - 1).type == type) return sequence.get(idx - 1).vertices;
                // A Batch is added only when the position runs past the list; otherwise the
                // earlier one and its array are overwritten.
                if (idx == sequence.size()) sequence.add(new Batch());
                Batch batch = sequence.get(idx);
                batch.type = type;
                batch.vertices.count = 0;
                cursor[0]++;
                return batch.vertices;
            });
            // A shorter hologram replay must not resurrect geometry recorded for a previous state.
            sequence.subList(cursor[0], sequence.size()).clear();
        }
        // Batches that were requested but received no vertex are skipped.
        for (Batch batch : sequence) if (batch.vertices.count > 0) {
            batch.vertices.draw(poses, buffers.getBuffer(refresh ? batch.type : RenderSurfaceVisibility.untracked(batch.type)));
        }
    }

    private static final class Batch {
        private RenderType type;
        private final Vertices vertices = new Vertices();
    }

    private static final class Vertices implements VertexConsumer {
        /**
         * Each vertex takes 14 floats: position 0-2, packed ARGB colour 3, UV 4-5, overlay 6-7,
         * light 8-9, normal 10-12.
         */
        private static final int STRIDE = 14;
        private float[] data = new float[64 * STRIDE];
        private int count;
        private int idx;

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            // idx marks the latest vertex, which every setter writes into; the array starts at 64
            // vertices and doubles when full.
            idx = count++ * STRIDE;
            if (idx + STRIDE > data.length) data = Arrays.copyOf(data, data.length * 2);
            // Zeroing stops a reused array leaking old attributes when a setter is skipped; colour
            // defaults to all bits set, 255 in every channel as setColor packs it.
            Arrays.fill(data, idx, idx + STRIDE, 0f);
            data[idx] = x;
            data[idx + 1] = y;
            data[idx + 2] = z;
            data[idx + 3] = Float.intBitsToFloat(0xffffffff);
            return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            data[idx + 3] = Float.intBitsToFloat((a << 24) | (r << 16) | (g << 8) | b);
            return this;
        }

        @Override public VertexConsumer setUv(float u, float v) {
            data[idx + 4] = u;
            data[idx + 5] = v;
            return this;
        }

        @Override public VertexConsumer setUv1(int u, int v) {
            data[idx + 6] = u;
            data[idx + 7] = v;
            return this;
        }

        @Override public VertexConsumer setUv2(int u, int v) {
            data[idx + 8] = u;
            data[idx + 9] = v;
            return this;
        }

        @Override public VertexConsumer setNormal(float x, float y, float z) {
            data[idx + 10] = x;
            data[idx + 11] = y;
            data[idx + 12] = z;
            return this;
        }

        private void draw(PoseStack poses, VertexConsumer target) {
            PoseStack.Pose pose = poses.last();
            Vector3f pos = new Vector3f();
            Vector3f normal = new Vector3f();
            for (int i = 0; i < count * STRIDE; i += STRIDE) {
                // Positions go through the pose matrix and normals through the pose's normal
                // transform, so recorded geometry follows the pose current at replay.
                pose.pose().transformPosition(data[i], data[i + 1], data[i + 2], pos);
                pose.transformNormal(data[i + 10], data[i + 11], data[i + 12], normal);
                int overlayU = (int) data[i + 6];
                int overlayV = (int) data[i + 7];
                int lightU = (int) data[i + 8];
                int lightV = (int) data[i + 9];
                // The packed call puts each pair into 16-bit halves, so any value with higher bits
                // set, negatives included, is passed attribute by attribute instead.
                if (((overlayU | overlayV | lightU | lightV) & ~0xffff) != 0) {
                    target.addVertex(pos.x, pos.y, pos.z)
                        .setColor(Float.floatToRawIntBits(data[i + 3]))
                        .setUv(data[i + 4], data[i + 5])
                        .setUv1(overlayU, overlayV)
                        .setUv2(lightU, lightV)
                        .setNormal(normal.x, normal.y, normal.z);
                } else {
                    int overlay = overlayU | (overlayV << 16);
                    // For example lightU = 240 and lightV = 240 pack to 0x00F000F0.
                    int light = lightU | (lightV << 16);
                    target.addVertex(pos.x, pos.y, pos.z, Float.floatToRawIntBits(data[i + 3]), data[i + 4], data[i + 5], overlay, light, normal.x, normal.y, normal.z);
                }
            }
        }
    }
}
