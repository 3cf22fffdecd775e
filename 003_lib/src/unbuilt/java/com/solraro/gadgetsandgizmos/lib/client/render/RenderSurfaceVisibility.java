/*
 * Tells whether geometry drawn through wrapped render types actually produced pixels, using OpenGL
 * samples-passed occlusion queries. track wraps a render type, and each draw of the wrapper runs
 * inside a query tagged with the current frame number, which beginFrame advances. poll collects
 * finished queries oldest first, ORs their results per frame, and publishes a frame once all its
 * queued queries are in. probe culls a box against the view, draws the box invisibly through a
 * tracked type, and returns the answer from earlier frames, so results lag by at least one frame.
 * close deletes every query object, after which tracked types draw without queries.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.solraro.gadgetsandgizmos.lib.geometry.ClipBounds;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL15;

@EventBusSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class RenderSurfaceVisibility implements AutoCloseable {
    private static final int MAX_ACTIVE_QUERIES = 32;
    /**
     * Shared by all instances; counts render frames.
     */
    private static long frame;

    /**
     * Identity-keyed, so repeated track calls on the same type return the same wrapper.
     */
    private final Map<RenderType, RenderType> types = new IdentityHashMap<>();
    private final ArrayDeque<Query> pending = new ArrayDeque<>();
    private final ArrayDeque<Integer> available = new ArrayDeque<>();
    /**
     * Long.MIN_VALUE here and in completed marks that no tracked draw, or no finished frame,
     * exists yet.
     */
    private long drawn = Long.MIN_VALUE;
    private long completed = Long.MIN_VALUE;
    private boolean visible = true;
    /**
     * The frame whose query results are currently being ORed into passed.
     */
    private long resolving = Long.MIN_VALUE;
    private boolean passed;
    private boolean closed;
    private final Matrix4f clip = new Matrix4f();

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beginFrame(RenderFrameEvent.Pre evt) {
        frame++;
    }

    public RenderType track(RenderType type) {
        if (closed) throw new IllegalStateException("Surface visibility is closed");
        return types.computeIfAbsent(type, TrackedType::new);
    }

    public static RenderType untracked(RenderType type) {
        return type instanceof TrackedType tracked ? tracked.original : type;
    }

    public boolean isVisible() {
        if (closed) return false;
        poll();
        // The MIN_VALUE check has to short-circuit first, because frame minus MIN_VALUE would
        // overflow; otherwise the surface counts only if it was drawn this frame or the previous
        // one.
        return drawn != Long.MIN_VALUE && frame - drawn <= 1 && visible;
    }

    public boolean probe(PoseStack poses, MultiBufferSource buffers, AABB bounds) {
        if (closed) throw new IllegalStateException("Surface visibility is closed");
        // A box with a non-finite coordinate cannot be tested or drawn, so it is reported as
        // visible.
        if (!Double.isFinite(bounds.minX) || !Double.isFinite(bounds.minY)
                || !Double.isFinite(bounds.minZ) || !Double.isFinite(bounds.maxX)
                || !Double.isFinite(bounds.maxY) || !Double.isFinite(bounds.maxZ)) return true;
        // Projection, model view and the current pose are combined so that the box, given in pose
        // space, can be tested in clip space.
        clip.set(RenderSystem.getProjectionMatrix())
                .mul(RenderSystem.getModelViewMatrix())
                .mul(poses.last().pose());
        // When ClipBounds.intersects reports no overlap, false is returned and no probe is drawn.
        if (!ClipBounds.intersects(clip, bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ)) return false;

        poll();
        // A surface never drawn, or not drawn in the last frame, counts as visible, so new or
        // long-idle surfaces render until a query says otherwise.
        boolean res = drawn == Long.MIN_VALUE || frame - drawn > 1 || visible;
        // The probe goes through a tracked type, so its own draw is what gets queried.
        VertexConsumer vertices = buffers.getBuffer(track(ProbeState.TYPE));
        Matrix4f pose = poses.last().pose();
        float x0 = (float) bounds.minX;
        float y0 = (float) bounds.minY;
        float z0 = (float) bounds.minZ;
        float x1 = (float) bounds.maxX;
        float y1 = (float) bounds.maxY;
        float z1 = (float) bounds.maxZ;
        // The six faces of the box, one white quad each.
        quad(vertices, pose, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
        quad(vertices, pose, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        quad(vertices, pose, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        quad(vertices, pose, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
        quad(vertices, pose, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        quad(vertices, pose, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        return res;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // Both queued and reusable ids are deleted; pending results are dropped unread.
        pending.forEach(query -> GL15.glDeleteQueries(query.id));
        available.forEach(GL15::glDeleteQueries);
        pending.clear();
        available.clear();
        types.clear();
    }

    private void poll() {
        while (!pending.isEmpty()) {
            Query query = pending.peek();
            // Queries finish in the order they were issued, so stopping at the first unfinished
            // one keeps later results from being applied before it.
            if (GL15.glGetQueryObjecti(query.id, GL15.GL_QUERY_RESULT_AVAILABLE) == GL15.GL_FALSE) return;
            boolean passedNow = GL15.glGetQueryObjecti(query.id, GL15.GL_QUERY_RESULT) != GL15.GL_FALSE;
            pending.remove();
            available.add(query.id);
            // Results are combined per frame; a frame counts once all its queries have resolved.
            if (query.frame != resolving) {
                resolving = query.frame;
                passed = passedNow;
            } else {
                passed |= passedNow;
            }
            // Publishing waits while the next pending query is from the same frame. Example: frame
            // 10 issues A (fails) and B (passes); after A the head is B, also from frame 10, so
            // nothing is published; after B, visible becomes true.
            if (!pending.isEmpty() && pending.peek().frame <= resolving) continue;
            // A newer frame replaces the result. A frame already published can only add
            // visibility, when some of its later-issued queries finish in a later poll.
            if (resolving > completed) {
                completed = resolving;
                visible = passed;
            } else if (resolving == completed) {
                visible |= passed;
            }
        }
    }

    private record Query(int id, long frame) {
    }

    /**
     * Subclassing RenderStateShard makes its protected shard constants reachable for TYPE.
     */
    private static final class ProbeState extends RenderStateShard {
        /**
         * The probe writes neither colour nor depth, so it changes nothing on screen. The LEQUAL
         * depth test makes only samples not hidden behind existing depth count, and no culling
         * lets faces seen from inside the box count too.
         */
        private static final RenderType TYPE = RenderType.create(
                "gadgetsngizmos_visibility_probe",
                DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.QUADS,
                1536,
                false,
                false,
                RenderType.CompositeState.builder()
                        .setShaderState(POSITION_COLOR_SHADER)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setCullState(NO_CULL)
                        .setWriteMaskState(new WriteMaskStateShard(false, false))
                        .createCompositeState(false)
        );

        private ProbeState() {
            super("gadgetsngizmos_visibility_probe", () -> {}, () -> {});
        }
    }

    private static void quad(VertexConsumer vertices, Matrix4f pose, float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3) {
        vertices.addVertex(pose, x0, y0, z0).setColor(-1);
        vertices.addVertex(pose, x1, y1, z1).setColor(-1);
        vertices.addVertex(pose, x2, y2, z2).setColor(-1);
        vertices.addVertex(pose, x3, y3, z3).setColor(-1);
    }

    /**
     * An inner class, so its draw reaches the owning instance's queues, frame state and closed
     * flag; it copies the original's format, mode, buffer size, flags, setup and teardown.
     */
    private final class TrackedType extends RenderType {
        private final RenderType original;

        private TrackedType(RenderType original) {
            super(
                    "gadgetsngizmos_visible_surface",
                    original.format(),
                    original.mode(),
                    original.bufferSize(),
                    original.affectsCrumbling(),
                    original.sortOnUpload(),
                    original::setupRenderState,
                    original::clearRenderState
            );
            this.original = original;
        }

        @Override
        public void draw(MeshData mesh) {
            if ((RenderSurfaceVisibility.this.closed)) {
                original.draw(mesh);
                return;
            }
            // Polling first returns finished ids to the pool before an id is picked.
            poll();
            drawn = frame;
            // With too many queries in flight, or another samples query already active on this
            // target, the query is skipped and the surface is assumed visible.
            if (pending.size() >= MAX_ACTIVE_QUERIES || GL15.glGetQueryi(GL15.GL_SAMPLES_PASSED, GL15.GL_CURRENT_QUERY) != 0) {
                visible = true;
                original.draw(mesh);
                return;
            }
            int id = available.isEmpty() ? GL15.glGenQueries() : available.remove();
            GL15.glBeginQuery(GL15.GL_SAMPLES_PASSED, id);
            // The finally block ends and records the query even if drawing throws, so no query is
            // left open.
            try {
                original.draw(mesh);
            } finally {
                GL15.glEndQuery(GL15.GL_SAMPLES_PASSED);
                pending.add(new Query(id, frame));
            }
        }

        @Override
        public Optional<RenderType> outline() {
            return original.outline();
        }

        @Override
        public boolean isOutline() {
            return original.isOutline();
        }
    }
}
