/*
 * Draws a camera source's distant scenery at low resolution into a private texture and blends it
 * onto the capture target every frame. All layers share one static queue and budget, so only the
 * oldest waiting layer refreshes, at most every 250 ms per layer. Between refreshes the old
 * snapshot is reprojected so it stays aligned with the moving camera. The shader program and
 * vertex array are static and shared; clear releases them along with the queue.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.solraro.gadgetsandgizmos.lib.client.render.SceneRenderTargets;
import com.solraro.gadgetsandgizmos.lib.view.ViewCaptureBudget;

import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

/** Private far-field render target for one camera source. */
final class ViewLodLayer implements AutoCloseable {
    private static final int WIDTH = 160;
    private static final ViewCaptureBudget BUDGET = new ViewCaptureBudget(4.0D, 0.05D);
    private static final ViewCaptureTimer TIMER = new ViewCaptureTimer();
    /**
     * Shared by every layer, oldest request first; only the head may refresh, which limits
     * refreshes to one per render call.
     */
    private static final ArrayDeque<ViewLodLayer> PENDING = new ArrayDeque<>();
    private static int program;
    private static int array;
    private static int transform;

    private final Matrix4f view = new Matrix4f();
    private final Matrix4f projection = new Matrix4f();
    private TextureTarget target;
    /**
     * Earliest nanoTime at which this layer may queue again, set 250 ms after each refresh ends,
     * even one whose draw threw.
     */
    private long nextUpdate;
    /**
     * True only once a draw succeeded into the current target; a resize clears it, so an empty
     * texture is never blended.
     */
    private boolean ready;
    private boolean queued;
    private long requested;

    void render(Matrix4fc currentView, Matrix4fc currentProjection, BooleanSupplier draw) {
        RenderTarget output = ViewSceneRenderer.captureTarget();
        if (output == null) {
            return;
        }
        TIMER.poll(BUDGET);
        long now = System.nanoTime();
        requested = now;
        if (now >= nextUpdate && !queued) {
            PENDING.addLast(this);
            queued = true;
        }
        // Drops heads whose layer has not rendered for 350 ms, so a camera no longer drawn cannot
        // block everyone; clearing the flag lets it queue again later.
        while (!PENDING.isEmpty() && now - PENDING.getFirst().requested > 350_000_000L) {
            PENDING.removeFirst().queued = false;
        }
        if (PENDING.peekFirst() == this && BUDGET.ready(now)) {
            PENDING.removeFirst();
            queued = false;
            // Keeps the output's aspect ratio at most 160 wide: a 1920x1080 output gives 160 by
            // round(160*1080/1920) = 90, and height never drops below 1.
            int width = Math.min(WIDTH, output.width);
            int height = Math.max(1, Math.round((float) (width * output.height) / output.width));
            if (target == null || target.width != width || target.height != height) {
                if (target != null) {
                    target.destroyBuffers();
                }
                target = SceneRenderTargets.createLike(output, width, height, Minecraft.ON_OSX);
                target.setFilterMode(GL11.GL_LINEAR);
                ready = false;
            }
            // The snapshot's own view and projection, which the reprojection maps into later; near
            // 8 and far 65536 match the projection VoxyFeeds builds.
            view.set(currentView);
            projection.setPerspective(
                    (float) Math.toRadians(ViewSceneRenderer.capturePose().fov()),
                    (float) width / height,
                    8.0F,
                    65536.0F
            );
            long started = System.nanoTime();
            TIMER.begin();
            // The finally block always unroutes the target and charges the elapsed time to the
            // timer and budget, so a draw that throws still counts.
            ViewSceneRenderer.lodTarget(target);
            try {
                // Masks and tests that could limit the clear are turned off, so pixels the draw
                // leaves untouched stay transparent and the output shows through.
                target.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                GL11.glColorMask(true, true, true, true);
                GL11.glDepthMask(true);
                GL11.glDisable(GL11.GL_SCISSOR_TEST);
                GL11.glDisable(GL11.GL_STENCIL_TEST);
                GL11.glClearDepth(1.0D);
                target.clear(Minecraft.ON_OSX);
                target.bindWrite(true);
                ready = draw.getAsBoolean();
            } finally {
                ViewSceneRenderer.lodTarget(null);
                long end = System.nanoTime();
                TIMER.end(end, end - started);
                BUDGET.completed(end, end - started);
                nextUpdate = end + 250_000_000L;
            }
        }
        if (!ready) {
            return;
        }
        // Takes each current pixel at the far plane back through the inverse current projection
        // and view into world space, then into the snapshot's clip space.
        output.bindWrite(true);
        draw(new Matrix4f(projection).mul(view).mul(new Matrix4f(currentView).invert())
                .mul(new Matrix4f(currentProjection).invert()));
    }

    private void draw(Matrix4f matrix) {
        if (program == 0) {
            program = GL20.glCreateProgram();
            // Vertex IDs 0, 1, 2 give Screen (-1,-1), (3,-1), (-1,3): one triangle covering the
            // whole viewport with no vertex buffer.
            int vert = shader(GL20.GL_VERTEX_SHADER, """
                    #version 150
                    out vec2 Screen;
                    void main(){
                        vec2 pos = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
                        Screen = pos * 2.0 - 1.0;
                        gl_Position = vec4(Screen, 0.0, 1.0);
                    }
                    """);
            // Discards points behind the snapshot camera or outside its texture, leaving the
            // output unchanged there.
            int frag = shader(GL20.GL_FRAGMENT_SHADER, """
                    #version 150
                    uniform sampler2D LodColor;
                    uniform mat4 Reprojection;
                    in vec2 Screen;
                    out vec4 FragColor;
                    void main(){
                        vec4 prev = Reprojection * vec4(Screen, 1.0, 1.0);
                        vec2 uv = prev.xy / prev.w * 0.5 + 0.5;
                        if(prev.w <= 0.0 || any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) discard;
                        FragColor = texture(LodColor, uv);
                    }
                    """);
            GL20.glAttachShader(program, vert);
            GL20.glAttachShader(program, frag);
            GL20.glLinkProgram(program);
            GL20.glDeleteShader(vert);
            GL20.glDeleteShader(frag);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
                throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
            }
            transform = GL20.glGetUniformLocation(program, "Reprojection");
            array = GL30.glGenVertexArrays();
        }

        GL20.glUseProgram(program);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL20.glUniformMatrix4fv(transform, false, matrix.get(stack.mallocFloat(16)));
        }
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "LodColor"), 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // Unbinding any sampler object on unit 0 lets the texture's own linear filter apply;
        // sampler objects exist only from OpenGL 3.3.
        if (GL.getCapabilities().OpenGL33) {
            GL33.glBindSampler(0, 0);
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, target.getColorTextureId());
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GL11.glColorMask(true, true, true, true);
        GL11.glEnable(GL11.GL_BLEND);
        GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
        // Color blends by source alpha and destination alpha becomes srcA + dstA*(1-srcA), so
        // fully transparent snapshot pixels change nothing.
        GL14.glBlendFuncSeparate(
                GL11.GL_SRC_ALPHA,
                GL11.GL_ONE_MINUS_SRC_ALPHA,
                GL11.GL_ONE,
                GL11.GL_ONE_MINUS_SRC_ALPHA
        );
        GL30.glBindVertexArray(array);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
    }

    private static int shader(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            throw new IllegalStateException(GL20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    @Override
    public void close() {
        PENDING.remove(this);
        queued = false;
        if (target != null) {
            target.destroyBuffers();
        }
        target = null;
    }

    /**
     * Deletes the shared program and vertex array and resets the zero markers, so the next draw
     * builds them again.
     */
    static void clear() {
        TIMER.close();
        BUDGET.reset();
        while (!PENDING.isEmpty()) {
            PENDING.removeFirst().queued = false;
        }
        if (program != 0) {
            GL20.glDeleteProgram(program);
        }
        if (array != 0) {
            GL30.glDeleteVertexArrays(array);
        }
        array = 0;
        program = 0;
    }
}
