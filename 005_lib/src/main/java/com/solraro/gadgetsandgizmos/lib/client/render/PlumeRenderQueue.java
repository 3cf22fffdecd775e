/*
 * Collects plume draws during a frame and renders them once the level has been drawn, sampling a
 * copy of the scene depth taken at that point. Each frame starts with beginFrame, which advances
 * the frame counter and plume clock. renderStage then opens a view pass at the sky or entity stage
 * and refreshes its fog at the block-entity stage. At the level end it pops the pass, snapshots
 * depth and draws. One-off plumes from submit join the open pass, while world emitters from
 * submitWorld persist across frames and have their trails advanced only when the volume list is
 * rebuilt. All state is static and unsynchronized, shared by every caller.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.DoubleToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/** Queues plume draws per view pass and renders them after the level, using a captured snapshot of the scene depth.
 * Depth snapshots are kept per render target and nesting level and released after they go unused for a while. */
final class PlumeRenderQueue {
    /**
     * One shared immediate buffer source with a 16384-byte builder serves every plume draw. Each
     * batch is flushed right after it is emitted, so nothing from one pass or plume spills into
     * the next.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
        MultiBufferSource.immediate(new ByteBufferBuilder(16384));
    /**
     * Stack of open view passes: beginView pushes, submits and fog updates peek, and AFTER_LEVEL
     * pops. Its size at push time is the nesting level used in depth keys.
     */
    private static final ArrayDeque<ViewPass> VIEWS = new ArrayDeque<>();
    /**
     * Depth snapshots per render target and nesting level. beginFrame closes and drops a slot once
     * it has gone unused for more than 120 frames.
     */
    private static final Map<DepthKey, DepthSlot> DEPTHS = new HashMap<>();
    /**
     * Holds submits made while no view is open; the next beginView adopts them.
     */
    private static final List<Pending> UNASSIGNED = new ArrayList<>();
    /**
     * Keyed by owner identity rather than equals, so distinct owners that compare equal still get
     * separate trails.
     */
    private static final Map<Object, Emitter> EMITTERS = new IdentityHashMap<>();

    private static ClientLevel world;
    /**
     * Plume clock in game ticks, reset to zero when the level changes.
     */
    private static double time;
    private static long frame;
    /**
     * Depth texture name returned by depthTexture(). It is non-zero only while draw runs.
     */
    private static int activeDepth;
    /**
     * Bumped on every emitter change. Together with frame it keys the cached volumes, so several
     * view passes in one frame reuse a single rebuild.
     */
    private static long revision;
    private static long volumeFrame = -1L, volumeRevision = -1L;
    private static List<PlumeVolumeMerger.Volume<PlumeAppearance>> volumes = List.of();

    /**
     * Snapshot of one direct plume submit. The pose and both matrices are copied, so later changes
     * to the caller's matrix or to RenderSystem do not affect the queued draw.
     */
    private record Pending(
        Matrix4f pose,
        org.joml.Matrix4f modelView,
        org.joml.Matrix4f projection,
        Vec3 origin,
        Vec3 direction,
        float length,
        float radius,
        MetaballPlumeRenderer.Palette palette,
        float opacity,
        float time,
        boolean metaballs,
        MetaballPlumeRenderer.Profile profile
    ) {}

    /**
     * Nesting is the stack size when the view opened. A view rendered inside another view on the
     * same target therefore gets its own snapshot instead of overwriting the outer one.
     */
    private record DepthKey(RenderTarget target, int nesting) {}

    private static final class DepthSlot {
        final DepthTextureSnapshot texture = new DepthTextureSnapshot();
        /**
         * Frame number of the last beginView that picked this slot; compared against frame for
         * eviction.
         */
        long used;
    }

    /**
     * Fog values start from the state when the pass opens and are refreshed at
     * AFTER_BLOCK_ENTITIES. texture is the captured depth name, or 0 when none could be read.
     */
    private static final class ViewPass {
        final DepthTextureSnapshot depth;
        final List<Pending> pending = new ArrayList<>();
        int texture;
        float fogStart;
        float fogEnd;

        ViewPass(DepthTextureSnapshot depth) {
            this.depth = depth;
            this.fogStart = RenderSystem.getShaderFogStart();
            this.fogEnd = RenderSystem.getShaderFogEnd();
        }
    }

    /**
     * Persistent per-owner state. submitted holds the plume time of the last submitWorld.
     * buildVolumes picks clipper when it is non-null and blocked otherwise. appearance is never
     * null once the emitter exists, because an emitter is only created on a positive-power submit.
     */
    private static final class Emitter {
        final WorldPlumeTrail<PlumeAppearance> trail = new WorldPlumeTrail<>();
        Vec3 origin;
        Vec3 direction;
        float targetPower;
        double submitted;
        PlumeAppearance appearance;
        BiPredicate<Vec3, Vec3> blocked;
        WorldPlumeTrail.Clipper clipper;
    }

    private PlumeRenderQueue() {}

    /**
     * Must run once per frame before any view begins. It drops last frame's passes and stray
     * submits, so anything queued before it is lost.
     */
    static void beginFrame() {
        VIEWS.clear();
        UNASSIGNED.clear();
        frame++;
        // Eviction example: a slot used at frame 100 survives through frame 220 (difference 120)
        // and is closed at frame 221.
        DEPTHS.values().removeIf(slot -> {
            if (frame - slot.used <= 120L) return false;
            slot.texture.close(); return true;
        });
        activeDepth = 0;
        var minecraft = Minecraft.getInstance();
        // A new or unloaded level discards all emitters and cached volumes and restarts the clock,
        // so trails never carry over between levels.
        if (world != minecraft.level) {
            EMITTERS.clear();
            volumes = List.of();
            world = minecraft.level;
            time = 0.0;
        }
        // Plume time only advances while the game is unpaused and the level's tick rate is not frozen.
        if (world != null && !minecraft.isPaused() && !world.tickRateManager().isFrozen()) {
            double elapsed = minecraft.getTimer().getGameTimeDeltaTicks();
            // Non-finite or non-positive deltas are ignored, so the clock never moves backwards or
            // becomes NaN.
            if (Double.isFinite(elapsed) && elapsed > 0.0) time += elapsed;
        }
    }

    /**
     * Frees every depth snapshot and open pass; emitters and the clock are kept.
     */
    static void release() {
        for (DepthSlot slot : DEPTHS.values()) slot.texture.close();
        DEPTHS.clear(); VIEWS.clear(); UNASSIGNED.clear();
        activeDepth = 0;
    }

    static int depthTexture() { return activeDepth; }

    static void submit(
        Matrix4f pose,
        Vec3 origin,
        Vec3 direction,
        float length,
        float radius,
        MetaballPlumeRenderer.Palette palette,
        float opacity,
        float time,
        boolean metaballs,
        MetaballPlumeRenderer.Profile profile
    ) {
        // Degenerate plumes are dropped before any matrix is copied.
        if (opacity <= 0f || length <= 0f || radius <= 0f) return;
        var queued = new Pending(new Matrix4f(pose),
            new org.joml.Matrix4f(RenderSystem.getModelViewMatrix()),
            new org.joml.Matrix4f(RenderSystem.getProjectionMatrix()), origin, direction, length, radius, palette,
            opacity, time, metaballs, profile);
        (VIEWS.isEmpty() ? UNASSIGNED : VIEWS.peek().pending).add(queued);
    }

    /** Records or updates the world emitter for the owner. No simulation happens here; trails are advanced lazily
     * when the volumes are rebuilt during drawing. */
    static void submitWorld(
        Object owner,
        ClientLevel level,
        Vec3 origin,
        Vec3 direction,
        float power,
        float reach,
        float radius,
        DoubleToIntFunction gradient,
        float opacity,
        boolean metaballs,
        MetaballPlumeRenderer.Profile profile,
        MetaballPlumeRenderer.BlendMode blend,
        BiPredicate<Vec3, Vec3> blocked
    ) {
        // Rejects a level other than both the tracked and the current one, and a near-zero
        // direction (squared length under 1e-8, so length under 1e-4). It also rejects any NaN or
        // infinite input and a non-positive reach or radius. Summing the values lets one
        // finiteness check cover them all.
        if (level == null || level != world || level != Minecraft.getInstance().level
            || direction.lengthSqr() < 1.0e-8
            || !Double.isFinite(origin.x + origin.y + origin.z + direction.lengthSqr())
            || !Float.isFinite(power + reach + radius + opacity) || reach <= 0f || radius <= 0f) return;
        var emitter = EMITTERS.get(owner);
        if (emitter == null) {
            // A first submit with no power or no opacity creates no emitter.
            if (power <= 0f || opacity <= 0f) return;
            emitter = new Emitter();
            EMITTERS.put(owner, emitter);
        }
        emitter.origin = origin;
        emitter.direction = direction.normalize();
        // Power is clamped to 0..1; for example 1.7 becomes 1.
        emitter.targetPower = Math.clamp(power, 0f, 1f);
        // Stamps the submit with the plume clock. buildVolumes treats an emitter not resubmitted
        // within 1.5 ticks as powered off.
        emitter.submitted = time;
        emitter.blocked = blocked;
        // Clearing the clipper makes a plain submitWorld switch the emitter back to the blocked
        // predicate; submitWorldClipped sets it again afterwards.
        emitter.clipper = null;
        revision++;
        // A zero-power submit keeps the last appearance so the trail can still fade out with it.
        if (power > 0f || emitter.appearance == null)
            emitter.appearance =
                new PlumeAppearance(reach, radius, MetaballPlumeRenderer.palette(gradient), opacity, metaballs, profile,
                    blend);
    }

    /** Sets the emitter's target power to zero so its trail fades out. */
    static void stop(Object owner) {
        var emitter = EMITTERS.get(owner);
        if (emitter != null) {
            emitter.targetPower = 0f;
            revision++;
        }
    }

    /** Like submitWorld, but the trail is clipped by the given clipper instead of a blocked predicate. */
    static void submitWorldClipped(
        Object owner,
        ClientLevel level,
        Vec3 origin,
        Vec3 direction,
        float power,
        float reach,
        float radius,
        DoubleToIntFunction gradient,
        float opacity,
        boolean metaballs,
        MetaballPlumeRenderer.Profile profile,
        MetaballPlumeRenderer.BlendMode blend,
        WorldPlumeTrail.Clipper clipper
    ) {
        submitWorld(owner, level, origin, direction, power, reach, radius, gradient, opacity, metaballs, profile, blend,
            null);
        // The emitter is absent if submitWorld rejected the first submit, and then no clipper is
        // stored.
        var emitter = EMITTERS.get(owner);
        if (emitter != null) emitter.clipper = clipper;
    }

    /**
     * Unlike stop, this drops the trail at once with no fade.
     */
    static void remove(Object owner) {
        if (EMITTERS.remove(owner) != null) revision++;
    }

    /**
     * AFTER_SKY always opens a pass, so a nested level render stacks a second one on top.
     * AFTER_ENTITIES opens one only when none exists. The later stages also open one if needed, so
     * the pop at AFTER_LEVEL always has a pass.
     */
    static void renderStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            beginView();
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES && VIEWS.isEmpty()) {
            beginView();
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            if (VIEWS.isEmpty()) beginView();
            VIEWS.peek().fogStart = RenderSystem.getShaderFogStart();
            VIEWS.peek().fogEnd = RenderSystem.getShaderFogEnd();
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            if (VIEWS.isEmpty()) beginView();
            var pass = VIEWS.pop();
            // Depth is captured and GL state touched only when there is something to draw.
            if (!EMITTERS.isEmpty() || !pass.pending.isEmpty()) {
                captureDepth(pass);
                draw(pass, event);
            }
        }
    }

    /**
     * Marking the slot used here keeps it from eviction for as long as views keep picking it.
     */
    private static void beginView() {
        var key = new DepthKey(Minecraft.getInstance().getMainRenderTarget(), VIEWS.size());
        var slot = DEPTHS.computeIfAbsent(key, ignored -> new DepthSlot());
        slot.used = frame;
        var pass = new ViewPass(slot.texture);
        pass.pending.addAll(UNASSIGNED); UNASSIGNED.clear();
        VIEWS.push(pass);
    }

    /**
     * Captures only when a non-default draw framebuffer with a depth attachment is bound, using
     * the current viewport. Otherwise texture stays 0 and draw tries again after binding the main
     * target.
     */
    private static void captureDepth(ViewPass pass) {
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        boolean readable = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != 0
            && GL30.glGetFramebufferAttachmentParameteri(
                GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) != GL11.GL_NONE;
        pass.texture = readable
            ? pass.depth.capture(viewport[0], viewport[1], viewport[2], viewport[3])
            : 0;
    }

    /**
     * Saves framebuffer bindings, viewport, depth and blend state, shader textures, the raw unit-2
     * binding, color, fog, shader and matrices. It then draws with the pass's depth and fog and
     * restores everything in finally, so a throwing draw still leaves the caller's state as it
     * was.
     */
    private static void draw(ViewPass pass, RenderLevelStageEvent event) {
        var minecraft = Minecraft.getInstance();
        int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int[] previousViewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, previousViewport);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blending = GL11.glIsEnabled(GL11.GL_BLEND);
        int sourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), destinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), destinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int texture0 = RenderSystem.getShaderTexture(0), texture1 = RenderSystem.getShaderTexture(1), texture2 = RenderSystem.getShaderTexture(2);
        int restoredUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Reads the raw texture binding of unit 2 by briefly switching units, then switches back
        // to the previous active unit.
        GlStateManager._activeTexture(GL13.GL_TEXTURE2);
        int boundTexture2 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GlStateManager._activeTexture(restoredUnit);
        float[] shaderColor = RenderSystem.getShaderColor().clone();
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        ShaderInstance previousShader = RenderSystem.getShader();
        var projection = new org.joml.Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        var view = RenderSystem.getModelViewStack(); view.pushMatrix();
        try {
            minecraft.getMainRenderTarget().bindWrite(true);
            // Second capture attempt, now that the main target is bound for writing.
            if (pass.texture == 0) captureDepth(pass);
            activeDepth = pass.texture;
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.setShaderFogStart(pass.fogStart);
            RenderSystem.setShaderFogEnd(pass.fogEnd);
            view.set(event.getModelViewMatrix());
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(event.getProjectionMatrix(), sorting);
            // World emitters are drawn with the event's camera matrices, and only while the
            // tracked level is still the live one.
            if (world == minecraft.level && world != null) {
                drawWorld(time, event);
                MetaballPlumeRenderer.flush(BUFFERS);
            }
            for (var plume : pass.pending) {
                // Each direct plume uses the matrices captured at submit time and is flushed at
                // once, so the next plume's matrices never apply to its vertices.
                view.set(plume.modelView());
                RenderSystem.applyModelViewMatrix();
                RenderSystem.setProjectionMatrix(plume.projection(), sorting);
                MetaballPlumeRenderer.draw(plume.pose(), BUFFERS, plume.origin(), plume.direction(), plume.length(),
                    plume.radius(), plume.palette(), plume.opacity(), plume.time(), plume.metaballs(), plume.profile(),
                    0.0F, 1.0F);
                MetaballPlumeRenderer.flush(BUFFERS);
            }
        } finally {
            MetaballPlumeRenderer.flush(BUFFERS);
            activeDepth = 0;
            view.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
            RenderSystem.viewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3]);
            RenderSystem.setShaderTexture(0, texture0); RenderSystem.setShaderTexture(1, texture1); RenderSystem.setShaderTexture(2, texture2);
            GlStateManager._activeTexture(GL13.GL_TEXTURE2);
            GlStateManager._bindTexture(boundTexture2);
            GlStateManager._activeTexture(restoredUnit);
            RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
            RenderSystem.setShaderFogStart(fogStart); RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShader(() -> previousShader); RenderSystem.depthMask(depthMask);
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (blending) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            GlStateManager._blendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
        }
    }

    /**
     * Volumes are rebuilt at most once per frame unless an emitter changes in between, and each
     * rebuild also advances the trails. Positions are made camera-relative with an identity pose.
     * The clock wrap maps, for example, 1300.25 ticks to 1300.25 - 2 * 512 = 276.25.
     */
    private static void drawWorld(double time, RenderLevelStageEvent event) {
        if (volumeFrame != frame || volumeRevision != revision) {
            volumes = buildVolumes(time); volumeFrame = frame; volumeRevision = revision;
        }
        var view = event.getCamera().getPosition();
        org.joml.Matrix4f identity = new org.joml.Matrix4f();
        for (var volume : volumes) {
            float bound = Math.max(volume.radiusX(), volume.radiusY());
            // Culls each segment using its from-to box inflated by the larger of its two radii.
            if (!event.getFrustum().isVisible(new AABB(volume.from(), volume.to()).inflate(bound)))
                continue;
            var appearance = volume.material();
            Vec3 difference = volume.to().subtract(volume.from());
            float length = (float) difference.length();
            // Very short segments are skipped, so the normalizing divide never sees a zero length.
            if (length <= 0.0001f) continue;
            // The animation time wraps every 512 ticks to keep float precision.
            MetaballPlumeRenderer.draw(identity, BUFFERS, volume.from().subtract(view),
                difference.scale(1f / length), length, volume.radiusX(), volume.radiusY(), appearance.palette(),
                volume.opacity(), (float) (time - Math.floor(time / 512.0) * 512.0), appearance.metaballs(),
                appearance.profile(), appearance.blend(), volume.start(), volume.end(),
                appearance.profile() == MetaballPlumeRenderer.Profile.ION ? volume.fields() : List.of(), volume.from());
        }
    }

    /**
     * Advances every emitter's trail to the current time and removes emitters that are off and
     * fully faded. The mesh volumes of the rest are merged into one list.
     */
    private static List<PlumeVolumeMerger.Volume<PlumeAppearance>> buildVolumes(double time) {
        List<PlumeVolumeMerger.Volume<PlumeAppearance>> raw = new ArrayList<>();
        for (var iterator = EMITTERS.values().iterator(); iterator.hasNext(); ) {
            var emitter = iterator.next();
            var appearance = emitter.appearance;
            // Example: submitted at 100.0 and drawn at time 101.6, the gap is 1.6 > 1.5, so the
            // target drops to 0 and the trail starts fading even without stop.
            float target = time - emitter.submitted <= 1.5 ? emitter.targetPower : 0.0F;
            if (emitter.clipper == null)
                emitter.trail.update(time, emitter.origin, emitter.direction, target, appearance.reach(), appearance,
                    emitter.blocked);
            else
                emitter.trail.updateClipped(time, emitter.origin, emitter.direction, target, appearance.reach(),
                    appearance, emitter.clipper);
            // Removal waits for the trail to finish, so a stopped plume fades out instead of
            // vanishing.
            if (target <= 0.005F && emitter.trail.finished()) {
                iterator.remove();
                continue;
            }
            WorldPlumeMesh.append(raw, emitter.trail, time, emitter.origin, PlumeAppearance::radius,
                PlumeAppearance::opacity, PlumeAppearance::reach, PlumeAppearance.MATERIALS, emitter.blocked);
        }
        return PlumeVolumeMerger.mergeNozzleGrids(raw, PlumeAppearance.MATERIALS);
    }
}
