/*
 * Measures whether geometry actually reached the screen by wrapping render types so that each draw
 * runs inside an OpenGL samples-passed occlusion query. A static frame counter, advanced at the
 * start of each render frame, tags every query. poll drains finished queries in issue order, ORs
 * together the results of one frame and publishes the newest fully resolved frame as visible.
 * probe draws an invisible box through a tracked type and answers from earlier frames' results, so
 * visibility lags by the query latency. Query ids are pooled and deleted on close, after which
 * tracked types draw without measurement.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;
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
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL15;

/**
 * Tracks whether surface geometry passed the depth test using asynchronously resolved occlusion queries.
 */
@OptionalSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class RenderSurfaceVisibility implements AutoCloseable {
    /**
     * Incremented once per render frame and compared against drawn to tell whether results are
     * current.
     */
    private static long frame;
    private final Map<RenderType, RenderType> types = new IdentityHashMap<>();
    private final ArrayDeque<Query> pending = new ArrayDeque<>();
    private final ArrayDeque<Integer> available = new ArrayDeque<>();
    /**
     * Frame of the most recent tracked draw; MIN_VALUE means nothing has been drawn yet.
     */
    private long drawn = Long.MIN_VALUE;
    /**
     * Newest frame whose queries have all been resolved and folded into visible.
     */
    private long completed = Long.MIN_VALUE;
    private boolean visible = true;
    /**
     * Frame whose results poll is currently accumulating into passed while it drains the queue.
     */
    private long resolving = Long.MIN_VALUE;
    private boolean passed;
    private boolean closed;
    private final Matrix4f clip = new Matrix4f();

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beginFrame(RenderFrameEvent.Pre evt) {
        frame++;
    }

    /**
     * Wraps a render type so that its draws are measured by an occlusion query.
     */
    public RenderType track(RenderType type) {
        if (this.closed) {
            throw new IllegalStateException("Surface visibility is closed");
        }

        // Keeps one wrapper per original type instance, so repeated calls return the same
        // RenderType.
        return this.types.computeIfAbsent(type, original -> new TrackedType(original));
    }

    public static RenderType untracked(RenderType type) {
        return type instanceof TrackedType tracked ? tracked.original : type;
    }

    public boolean isVisible() {
        if (this.closed) {
            return false;
        }

        this.poll();
        // Reports visible only when a tracked draw happened this frame or the previous one and the
        // last resolved result saw samples; a surface never drawn reports false.
        return this.drawn != Long.MIN_VALUE && frame - this.drawn <= 1 && this.visible;
    }

    /**
     * Probes the render-camera-space projection of the supplied render-local bounds.
     */
    public boolean probe(PoseStack poses, MultiBufferSource buffers, AABB bounds) {
        if (this.closed) {
            throw new IllegalStateException("Surface visibility is closed");
        }

        // Non-finite bounds can't be tested, so the surface is treated as visible.
        if (!Double.isFinite(bounds.minX) || !Double.isFinite(bounds.minY) || !Double.isFinite(bounds.minZ)
            || !Double.isFinite(bounds.maxX) || !Double.isFinite(bounds.maxY) || !Double.isFinite(bounds.maxZ)) {
            return true;
        }

        // Builds the full clip matrix (projection × model-view × local pose) so the box can be
        // tested against the view frustum on the CPU.
        this.clip.set(RenderSystem.getProjectionMatrix())
            .mul(RenderSystem.getModelViewMatrix())
            .mul(poses.last().pose());
        if (!ClipBounds.intersects(
            this.clip,
            bounds.minX,
            bounds.minY,
            bounds.minZ,
            bounds.maxX,
            bounds.maxY,
            bounds.maxZ
        )) {
            // Outside the frustum nothing is drawn and no query is issued.
            return false;
        }

        this.poll();
        // The answer is optimistic: with no recent result (never drawn, or last drawn more than
        // one frame ago) it is true; otherwise it is the last resolved result.
        boolean res = this.drawn == Long.MIN_VALUE || frame - this.drawn > 1 || this.visible;

        // The box is drawn through the tracked probe type so that this frame's query feeds later
        // calls; the returned value was computed before this draw.
        VertexConsumer vertices = buffers.getBuffer(this.track(ProbeState.TYPE));
        Matrix4f pose = poses.last().pose();
        float x0 = (float) bounds.minX;
        float y0 = (float) bounds.minY;
        float z0 = (float) bounds.minZ;
        float x1 = (float) bounds.maxX;
        float y1 = (float) bounds.maxY;
        float z1 = (float) bounds.maxZ;
        // Emits the six faces of the box; corner winding doesn't matter because the probe type
        // disables culling.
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
        if (this.closed) {
            return;
        }
        this.closed = true;
        // Deletes both in-flight and pooled query ids. After this, TrackedType.draw falls back to
        // plain drawing, and track and probe throw.
        this.pending.forEach(query -> GL15.glDeleteQueries(query.id));
        this.available.forEach(GL15::glDeleteQueries);
        this.pending.clear();
        this.available.clear();
        this.types.clear();
    }

    private void poll() {
        while (!this.pending.isEmpty()) {
            Query query = this.pending.peek();
            // Results become available in issue order, so polling stops at the first query that
            // isn't ready instead of stalling on it.
            if (GL15.glGetQueryObjecti(query.id, GL15.GL_QUERY_RESULT_AVAILABLE) == 0) {
                return;
            }
            boolean val = GL15.glGetQueryObjecti(query.id, GL15.GL_QUERY_RESULT) != 0;
            this.pending.remove();
            this.available.add(query.id);

            // Starts accumulating a new frame. Results within one frame are ORed, so any query
            // that saw samples makes the frame visible.
            if (query.frame != this.resolving) {
                this.resolving = query.frame;
                this.passed = val;
            } else {
                this.passed |= val;
            }

            // Wait until every query of the frame being resolved has completed
            if (!this.pending.isEmpty() && this.pending.peek().frame <= this.resolving) {
                continue;
            }

            // Example: frame 10 issues q1 with 0 samples and q2 with 5. After q1 the loop
            // continues because q2 is also from frame 10, then q2 sets passed and frame 10 is
            // committed as visible. A later batch of queries from the same frame can only add
            // visibility.
            if (this.resolving > this.completed) {
                this.completed = this.resolving;
                this.visible = this.passed;
            } else if (this.resolving == this.completed) {
                this.visible |= this.passed;
            }
        }
    }

    private record Query(int id, long frame) {
    }

    private static void quad(
        VertexConsumer vertices,
        Matrix4f pose,
        float x0,
        float y0,
        float z0,
        float x1,
        float y1,
        float z1,
        float x2,
        float y2,
        float z2,
        float x3,
        float y3,
        float z3
    ) {
        // -1 is opaque white; the color has no effect because the probe writes no color.
        vertices.addVertex(pose, x0, y0, z0).setColor(-1);
        vertices.addVertex(pose, x1, y1, z1).setColor(-1);
        vertices.addVertex(pose, x2, y2, z2).setColor(-1);
        vertices.addVertex(pose, x3, y3, z3).setColor(-1);
    }

    /**
     * Extends RenderStateShard only to reach its protected shard constants.
     */
    private static final class ProbeState extends RenderStateShard {
        /**
         * Depth-tested with LEQUAL against the scene but with color and depth writes disabled, so
         * the probe only counts samples that would pass and leaves the image unchanged. Culling is
         * off so faces seen from inside the box still count.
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
            super("gadgetsngizmos_visibility_probe", () -> { }, () -> { });
        }
    }

    /**
     * An inner class so that its draws can update the enclosing tracker. It shares setup and
     * teardown with the original type and changes only what happens around the draw.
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
            if (RenderSurfaceVisibility.this.closed) {
                this.original.draw(mesh);
                return;
            }

            // Polling first returns finished query ids to the pool before a new one is taken.
            RenderSurfaceVisibility.this.poll();
            RenderSurfaceVisibility.this.drawn = frame;

            // A query starts only when fewer than 32 are in flight and no samples-passed query is
            // already active, since OpenGL doesn't allow nested queries on one target.
            if (RenderSurfaceVisibility.this.pending.size() < 32
                && GL15.glGetQueryi(GL15.GL_SAMPLES_PASSED, GL15.GL_CURRENT_QUERY) == 0) {
                int id = RenderSurfaceVisibility.this.available.isEmpty()
                    ? GL15.glGenQueries()
                    : RenderSurfaceVisibility.this.available.remove();
                GL15.glBeginQuery(GL15.GL_SAMPLES_PASSED, id);
                // The finally block ends the query and queues it even if the draw throws, keeping
                // GL query state balanced.
                try {
                    this.original.draw(mesh);
                } finally {
                    GL15.glEndQuery(GL15.GL_SAMPLES_PASSED);
                    RenderSurfaceVisibility.this.pending.add(new Query(id, frame));
                }
            } else {
                // No query could be issued, so assume the surface is visible
                RenderSurfaceVisibility.this.visible = true;
                this.original.draw(mesh);
            }
        }

        @Override
        public Optional<RenderType> outline() {
            return this.original.outline();
        }

        @Override
        public boolean isOutline() {
            return this.original.isOutline();
        }
    }
}
