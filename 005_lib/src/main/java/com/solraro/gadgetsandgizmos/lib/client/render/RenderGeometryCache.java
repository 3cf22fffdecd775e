/*
 * Records vertices once into float arrays, one per render type, and replays them later under the
 * current pose, so geometry need not be rebuilt every frame. Callers pass refresh=true with a draw
 * callback that emits geometry into a MultiBufferSource backed by the cache. With refresh=false
 * the stored vertices are replayed without calling the callback. Unordered mode merges all
 * vertices of a render type into one batch, while ordered mode keeps runs of types in submission
 * order. On replay, tracked types are unwrapped through RenderSurfaceVisibility.untracked, so
 * occlusion queries measure only refresh passes.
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

/**
 * Stores render-pass vertices and reserves memory for the lifetime of the cache.
 */
public final class RenderGeometryCache {
    /**
     * The LinkedHashMap's insertion order keeps the replay order stable across frames in unordered
     * mode.
     */
    private final Map<RenderType, Vertices> batches = new LinkedHashMap<>();
    /**
     * Used only in ordered mode. Slots and their arrays are reused between refreshes and trimmed
     * to the number of runs.
     */
    private final List<Batch> sequence = new ArrayList<>();
    private final boolean ordered;

    /**
     * Creates an unordered cache that groups vertices by render type.
     */
    public RenderGeometryCache() {
        this(false);
    }

    /**
     * @param ordered whether render types must be drawn in their submission order.
     */
    public RenderGeometryCache(boolean ordered) {
        this.ordered = ordered;
    }

    /**
     * Drops all batches and their arrays, so the next render needs refresh=true to produce any
     * geometry.
     */
    public void clear() {
        batches.clear();
        sequence.clear();
    }

    public void render(
        PoseStack poses,
        MultiBufferSource buffers,
        boolean refresh,
        Consumer<MultiBufferSource> draw
    ) {
        if (this.ordered) {
            this.renderOrdered(poses, buffers, refresh, draw);
            return;
        }

        // Counts are reset rather than batches discarded so the arrays are reused; types that got
        // no vertices this time are then removed.
        if (refresh) {
            this.batches.values().forEach(vertices -> vertices.count = 0);
            // The lambda acts as the MultiBufferSource: every request for a type returns that
            // type's single Vertices, so repeated requests append to the same batch.
            draw.accept(type -> this.batches.computeIfAbsent(type, ignored -> new Vertices()));
            this.batches.values().removeIf(vertices -> vertices.count == 0);
        }

        this.batches.forEach(
            (type, vertices) -> vertices.draw(
                poses,
                buffers.getBuffer(refresh ? type : RenderSurfaceVisibility.untracked(type))
            )
        );
    }

    private void renderOrdered(PoseStack poses, MultiBufferSource buffers, boolean refresh, Consumer<MultiBufferSource> draw) {
        if (refresh) {
            // A single-element array lets the lambda advance the cursor.
            int[] cursor = {0};
            draw.accept(type -> {
                int idx = cursor[0];
                // A request for the same type instance as the previous run continues that run
                // without resetting it; for example, requests A, A, B, A give three runs: A, B, A.
                if (idx > 0 && this.sequence.get(idx - 1).type == type) {
                    return this.sequence.get(idx - 1).vertices;
                } else if (idx == this.sequence.size()) {
                    this.sequence.add(new Batch());
                }
                Batch current = this.sequence.get(idx);
                current.type = type;
                current.vertices.count = 0;
                cursor[0]++;
                return current.vertices;
            });
            // Drops slots left from a previous refresh that had more runs.
            this.sequence.subList(cursor[0], this.sequence.size()).clear();
        }

        for (Batch batch : this.sequence) {
            // A run can be empty when a buffer was requested but no vertex was written.
            if (batch.vertices.count > 0) {
                batch.vertices.draw(
                    poses,
                    buffers.getBuffer(refresh ? batch.type : RenderSurfaceVisibility.untracked(batch.type))
                );
            }
        }
    }

    private static final class Batch {
        private RenderType type;
        private final Vertices vertices = new Vertices();
    }

    /**
     * Each vertex takes STRIDE floats: 0-2 position, 3 packed color bits, 4-5 texture UV, 6-7
     * overlay (uv1), 8-9 light (uv2) and 10-12 normal. Setters write into the vertex started by
     * the latest addVertex, so addVertex must come first.
     */
    private static final class Vertices implements VertexConsumer {
        private static final int STRIDE = 14;
        /**
         * Starts with room for 64 vertices and doubles when full.
         */
        private float[] data = new float[64 * STRIDE];
        private int count;
        private int idx;

        private final Vector3f position = new Vector3f();
        private final Vector3f normal = new Vector3f();

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // idx points at the start of the new vertex. A single doubling is enough because the
            // length stays a multiple of STRIDE.
            this.idx = this.count++ * STRIDE;
            if (this.idx + STRIDE > this.data.length) {
                this.data = Arrays.copyOf(this.data, this.data.length * 2);
            }
            // Clears whatever a previous refresh left in the slot, so attributes not set for this
            // vertex read as zero.
            Arrays.fill(this.data, this.idx, this.idx + STRIDE, 0f);
            this.data[this.idx] = x;
            this.data[this.idx + 1] = y;
            this.data[this.idx + 2] = z;
            // The default color has all bits set, which is opaque white in ARGB, until setColor
            // overrides it. The raw int bits are stored in the float slot and read back with
            // floatToRawIntBits.
            this.data[this.idx + 3] = Float.intBitsToFloat(-1);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            this.data[this.idx + 3] = Float.intBitsToFloat(a << 24 | r << 16 | g << 8 | b);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.data[this.idx + 4] = u;
            this.data[this.idx + 5] = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            this.data[this.idx + 6] = u;
            this.data[this.idx + 7] = v;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            this.data[this.idx + 8] = u;
            this.data[this.idx + 9] = v;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            this.data[this.idx + 10] = x;
            this.data[this.idx + 11] = y;
            this.data[this.idx + 12] = z;
            return this;
        }

        private void draw(PoseStack poses, VertexConsumer target) {
            // acquire may return null, and then the vertices go straight to the target;
            // try-with-resources skips closing a null resource.
            try (PackedVertexBatch batch = PackedVertexBatch.acquire(target)) {
                this.drawVertices(poses, batch == null ? target : batch);
            }
        }

        private void drawVertices(PoseStack poses, VertexConsumer target) {
            PoseStack.Pose pose = poses.last();
            for (int i = 0; i < this.count * STRIDE; i += STRIDE) {
                // Positions and normals are stored in local space and transformed by the pose on
                // top of the stack at replay time, so one recording can be drawn under different
                // poses.
                pose.pose().transformPosition(this.data[i], this.data[i + 1], this.data[i + 2], this.position);
                pose.transformNormal(this.data[i + 10], this.data[i + 11], this.data[i + 12], this.normal);

                int overlayU = (int) this.data[i + 6];
                int overlayV = (int) this.data[i + 7];
                int lightU = (int) this.data[i + 8];
                int lightV = (int) this.data[i + 9];
                // Values outside 16 bits cannot be packed, so they go through the per-element setters
                if (((overlayU | overlayV | lightU | lightV) & ~0xFFFF) != 0) {
                    target.addVertex(this.position.x, this.position.y, this.position.z)
                        .setColor(Float.floatToRawIntBits(this.data[i + 3]))
                        .setUv(this.data[i + 4], this.data[i + 5])
                        .setUv1(overlayU, overlayV)
                        .setUv2(lightU, lightV)
                        .setNormal(this.normal.x, this.normal.y, this.normal.z);
                } else {
                    // Packs each pair with u in the low half and v in the high half; for example,
                    // light 240, 240 gives 240 | 240 << 16 = 15728880.
                    int overlay = overlayU | (overlayV << 16);
                    int light = lightU | (lightV << 16);
                    target.addVertex(
                        this.position.x,
                        this.position.y,
                        this.position.z,
                        Float.floatToRawIntBits(this.data[i + 3]),
                        this.data[i + 4],
                        this.data[i + 5],
                        overlay,
                        light,
                        this.normal.x,
                        this.normal.y,
                        this.normal.z
                    );
                }
            }
        }
    }
}
