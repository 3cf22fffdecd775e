/*
 * Wraps a buffer source so every quad written through it is cut to a rectangle of the given width
 * and height in a canvas's own coordinates. Each vertex position is mapped back into canvas space
 * with the inverse of the canvas pose, four vertices are held per render type, and flush either
 * passes the quad through, drops it, or clips it against the four edges and re-emits the result.
 * Switching render type or closing flushes the pending quad, so vertices reach the underlying
 * buffers in the order they were written; callers must close after drawing or the last quad is
 * never emitted.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/** Clips GUI-space quads while preserving their local UV, color and render-type ordering. */
public final class PlanarQuadClipBuffer implements MultiBufferSource, AutoCloseable {
    private final MultiBufferSource source;
    /**
     * Takes vertex positions back into canvas-local space, where the clip rectangle starts at the
     * origin.
     */
    private final Matrix4f inverse;
    private final float width;
    private final float height;
    /**
     * One wrapper per render type, keyed by identity and reused across calls.
     */
    private final Map<RenderType, Consumer> consumers = new IdentityHashMap<>();
    private Consumer active;

    public PlanarQuadClipBuffer(MultiBufferSource source, Matrix4fc canvasPose,
            int width, int height) {
        this.source = source;
        this.inverse = new Matrix4f(canvasPose).invert();
        // Sizes are at least 1 so the clip rectangle is never empty.
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        if (active != null) {
            // Pending vertices of the previous type go out before another buffer is requested.
            active.flush();
        }
        Consumer consumer = consumers.computeIfAbsent(renderType, key -> new Consumer());
        // Fetched again on every call because the source may hand out a different consumer each
        // time.
        consumer.delegate = source.getBuffer(renderType);
        active = consumer;
        return consumer;
    }

    @Override
    public void close() {
        if (active != null) {
            active.flush();
        }
        active = null;
    }

    /**
     * Collects one quad at a time; the attribute setters write to the vertex last added, so they
     * must follow addVertex.
     */
    private final class Consumer implements VertexConsumer {
        private final Vertex[] vertices = {
                new Vertex(), new Vertex(), new Vertex(), new Vertex()
        };
        private final Vector3f local = new Vector3f();
        private VertexConsumer delegate;
        private Vertex current;
        private int count;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // A fifth vertex first flushes the finished quad, so the four slots are reused.
            if (count == 4) {
                flush();
            }
            current = vertices[count++];
            current.x = x;
            current.y = y;
            current.z = z;
            // Flags record which attributes this vertex received, so emit forwards only those: 1
            // color, 2 UV, 4 overlay, 8 light, 16 normal.
            current.flags = 0;
            inverse.transformPosition(x, y, z, local);
            current.px = local.x;
            current.py = local.y;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            current.red = red;
            current.green = green;
            current.blue = blue;
            current.alpha = alpha;
            current.flags |= 1;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            current.u = u;
            current.v = v;
            current.flags |= 2;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            current.overlayU = u;
            current.overlayV = v;
            current.flags |= 4;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            current.lightU = u;
            current.lightV = v;
            current.flags |= 8;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            current.nx = x;
            current.ny = y;
            current.nz = z;
            current.flags |= 16;
            return this;
        }

        private void flush() {
            if (count == 0) {
                return;
            }
            if (count != 4) {
                // Reached when another buffer is requested or close runs midway through a quad.
                throw new IllegalStateException("Planar clipping requires complete quads");
            }

            // Outcode bits: 1 left of 0, 2 right of width, 4 above 0, 8 below height; outside
            // keeps bits shared by every corner, anyOutside collects bits set by any corner.
            int outside = 15;
            int anyOutside = 0;
            for (Vertex vertex : vertices) {
                int mask = (vertex.px < 0.0F ? 1 : 0)
                        | (vertex.px > width ? 2 : 0)
                        | (vertex.py < 0.0F ? 4 : 0)
                        | (vertex.py > height ? 8 : 0);
                outside &= mask;
                anyOutside |= mask;
            }

            // All corners inside pass through unchanged; a bit shared by all corners means the
            // quad lies wholly past one edge and nothing is emitted.
            if (anyOutside == 0) {
                for (Vertex vertex : vertices) {
                    emit(vertex);
                }
            } else if (outside == 0) {
                List<Vertex> polygon = new ArrayList<>(List.of(vertices));
                // Clipping stops early once an edge removes every vertex.
                for (int plane = 0; plane < 4 && !polygon.isEmpty(); plane++) {
                    polygon = clip(polygon, plane);
                }
                // A result still having four corners stays a quad; otherwise it is fanned from the
                // first vertex into triangles, each sent as a quad with its last vertex repeated,
                // so five corners give three quads and an empty result gives none.
                if (polygon.size() == 4) {
                    polygon.forEach(this::emit);
                } else {
                    for (int index = 1; index + 1 < polygon.size(); index++) {
                        emit(polygon.getFirst());
                        emit(polygon.get(index));
                        emit(polygon.get(index + 1));
                        emit(polygon.get(index + 1));
                    }
                }
            }
            // Resetting count lets the next addVertex start a fresh quad.
            count = 0;
            current = null;
        }

        /**
         * One clipping pass against a single edge: inside vertices are kept, and where an edge
         * crosses the plane a new vertex is interpolated at the crossing.
         */
        private List<Vertex> clip(List<Vertex> polygon, int plane) {
            List<Vertex> clipped = new ArrayList<>(polygon.size() + 1);
            Vertex previous = polygon.getLast();
            float previousDistance = distance(previous, plane);
            for (Vertex next : polygon) {
                float nextDistance = distance(next, plane);
                if ((previousDistance >= 0.0F) != (nextDistance >= 0.0F)) {
                    // The factor is where the distance reaches zero; e.g. px -2 then 6 against the
                    // left edge gives -2 / (-2 - 6) = 0.25, landing at px 0.
                    clipped.add(Vertex.mix(previous, next,
                            previousDistance / (previousDistance - nextDistance)));
                }
                if (nextDistance >= 0.0F) {
                    clipped.add(next);
                }
                previous = next;
                previousDistance = nextDistance;
            }
            return clipped;
        }

        /**
         * Signed distance to an edge, positive inside: planes 0 to 3 are px = 0, px = width, py =
         * 0 and py = height.
         */
        private float distance(Vertex vertex, int plane) {
            return switch (plane) {
                case 0 -> vertex.px;
                case 1 -> width - vertex.px;
                case 2 -> vertex.py;
                default -> height - vertex.py;
            };
        }

        private void emit(Vertex vertex) {
            delegate.addVertex(vertex.x, vertex.y, vertex.z);
            if ((vertex.flags & 1) != 0) {
                delegate.setColor(vertex.red, vertex.green, vertex.blue, vertex.alpha);
            }
            if ((vertex.flags & 2) != 0) {
                delegate.setUv(vertex.u, vertex.v);
            }
            if ((vertex.flags & 4) != 0) {
                delegate.setUv1(vertex.overlayU, vertex.overlayV);
            }
            if ((vertex.flags & 8) != 0) {
                delegate.setUv2(vertex.lightU, vertex.lightV);
            }
            if ((vertex.flags & 16) != 0) {
                delegate.setNormal(vertex.nx, vertex.ny, vertex.nz);
            }
        }
    }

    private static final class Vertex {
        private float x;
        private float y;
        private float z;
        private float px;
        private float py;
        private float u;
        private float v;
        private float nx;
        private float ny;
        private float nz;
        private int red;
        private int green;
        private int blue;
        private int alpha;
        private int overlayU;
        private int overlayV;
        private int lightU;
        private int lightV;
        private int flags;

        /**
         * Every attribute is interpolated linearly with integers rounded, and the flags of both
         * ends are combined so the new vertex carries any attribute either end set.
         */
        private static Vertex mix(Vertex a, Vertex b, float amount) {
            Vertex result = new Vertex();
            result.x = blend(a.x, b.x, amount);
            result.y = blend(a.y, b.y, amount);
            result.z = blend(a.z, b.z, amount);
            result.px = blend(a.px, b.px, amount);
            result.py = blend(a.py, b.py, amount);
            result.u = blend(a.u, b.u, amount);
            result.v = blend(a.v, b.v, amount);
            result.nx = blend(a.nx, b.nx, amount);
            result.ny = blend(a.ny, b.ny, amount);
            result.nz = blend(a.nz, b.nz, amount);
            result.red = Math.round(blend(a.red, b.red, amount));
            result.green = Math.round(blend(a.green, b.green, amount));
            result.blue = Math.round(blend(a.blue, b.blue, amount));
            result.alpha = Math.round(blend(a.alpha, b.alpha, amount));
            result.overlayU = Math.round(blend(a.overlayU, b.overlayU, amount));
            result.overlayV = Math.round(blend(a.overlayV, b.overlayV, amount));
            result.lightU = Math.round(blend(a.lightU, b.lightU, amount));
            result.lightV = Math.round(blend(a.lightV, b.lightV, amount));
            result.flags = a.flags | b.flags;
            return result;
        }

        private static float blend(float a, float b, float amount) {
            return a + (b - a) * amount;
        }
    }
}
