/*
 * Renders the scene seen from a view source into an offscreen target per view, so feeds and
 * screens can draw what a camera sees. Drawing a view (drawFitted, drawVisibleFitted) or keeping
 * it visible asks for captures at the drawn size and the current capture profile; at the start of
 * each frame the views drawn in the last frame whose refresh deadline has passed are captured, as
 * many as the frame-time budget allows, oldest deadline first. While one capture runs, isCapturing
 * is true and the capture* getters describe it, so mixins and integrations can route the level
 * render into it. A view neither drawn nor retained for a while is released. The targets are GPU
 * resources tied to the loaded shaders: clear drops them all when shaders are registered again,
 * and the next capture builds new ones.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.solraro.gadgetsandgizmos.lib.client.render.RenderDrawScope;
import com.solraro.gadgetsandgizmos.lib.client.render.SceneRenderTargets;
import com.solraro.gadgetsandgizmos.lib.client.render.SceneRenderTypes;
import com.solraro.gadgetsandgizmos.lib.view.ViewCaptureDemand;
import com.solraro.gadgetsandgizmos.lib.view.ViewCaptureProfile;
import com.solraro.gadgetsandgizmos.lib.view.ViewPose;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;
import com.solraro.gadgetsandgizmos.lib.view.ViewRefreshBudget;
import com.solraro.gadgetsandgizmos.lib.view.ViewRefreshSchedule;
import com.solraro.gadgetsandgizmos.lib.view.ViewSceneStreams;
import com.solraro.gadgetsandgizmos.lib.view.ViewSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.slf4j.Logger;

/** Offscreen scene captures of view sources. */
public final class ViewSceneRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** A view neither drawn nor retained for this long is released. */
    static final long RELEASE_AFTER_MILLIS = 5_000L;
    /** The capture's near plane, in blocks. */
    private static final float NEAR = 0.05F;

    /** Mod integrations that keep per-capture state (sub-level render data and such). */
    private static final List<Integration> INTEGRATIONS = new CopyOnWriteArrayList<>();
    /** Every live view, in the order it was first drawn. */
    private static final Map<ViewReference, View> VIEWS = new LinkedHashMap<>();
    private static final ViewRefreshBudget BUDGET = new ViewRefreshBudget();

    private static ViewCaptureProfile profile = ViewCaptureProfile.DEFAULT;
    /** Counts render frames; a view drawn in the last frame is due for captures. */
    private static long frame;
    private static int nextTexture;
    @Nullable private static Capture active;
    @Nullable private static RenderTarget lodTarget;

    private ViewSceneRenderer() {}

    /** Hooks a mod's per-capture state into every capture. */
    public interface Integration {
        /** True while the integration renders a perspective of its own; captures wait meanwhile. */
        boolean isRendering();

        /** Whether the position lies in the integration's storage plots rather than the world proper. */
        boolean isPlotPosition(ClientLevel level, BlockPos pos);

        /** Called before each capture of the view with this key, with the capture active. */
        void prepare(Object key);

        /** Called once when the view with this key is released. */
        void release(Object key);
    }

    /** Where the captured image lies in a box, in the box's units. */
    public record Viewport(double x, double y, double width, double height) {}

    /** Follows render frames: captures the due views at the start of each frame. */
    public static void bootstrap() {
        NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Pre event) ->
                renderFrame(event.getPartialTick().getGameTimeDeltaPartialTick(false)));
        StreamedViewClient.bootstrap();
    }

    public static void register(Integration integration) {
        INTEGRATIONS.add(Objects.requireNonNull(integration));
    }

    // ---- capture state ----

    public static boolean isCapturing() {
        return active != null;
    }

    /** Identifies the view being captured (stable per view, compared by identity), or null. */
    @Nullable
    public static Object captureKey() {
        return active == null ? null : active.view.key;
    }

    @Nullable
    public static ViewPose capturePose() {
        return active == null ? null : active.pose;
    }

    /** The framebuffer the capture draws into: the routed LOD target while one is set. */
    @Nullable
    public static RenderTarget captureTarget() {
        if (active == null) {
            return null;
        }
        return lodTarget != null ? lodTarget : active.view.target;
    }

    /** Routes the capture's drawing to a far-field target, or back to the capture's own with null. */
    public static void lodTarget(@Nullable RenderTarget target) {
        lodTarget = target;
    }

    /** The capture's own buffers, which every RenderBuffers hands out while it runs; null outside captures. */
    @Nullable
    public static RenderBuffers captureBuffers() {
        return active == null ? null : active.view.buffers;
    }

    /** The capture's lightmap, null outside captures (and until the capture has built one). */
    @Nullable
    public static LightTexture captureLightmap() {
        return active == null ? null : active.view.lightmap;
    }

    /** The capture's render distance in blocks, 0 outside captures. */
    public static float captureDistance() {
        return active == null ? 0.0F : active.distance;
    }

    /** True for the entity the captured view is seen from: its own head would fill the picture. */
    public static boolean hidesHead(LivingEntity entity) {
        return active != null && entity != null && active.source.viewEntity() == entity;
    }

    /** The player's render distance in chunks, kept within what view streams serve. */
    public static int configuredRenderDistance() {
        return ViewSceneStreams.clampRenderDistance(Minecraft.getInstance().options.getEffectiveRenderDistance());
    }

    /** Whether an integration stores the position in a plot (such positions are never streamed). */
    public static boolean isPlotPosition(ClientLevel level, BlockPos pos) {
        for (Integration integration : INTEGRATIONS) {
            if (integration.isPlotPosition(level, pos)) {
                return true;
            }
        }
        return false;
    }

    // ---- profiles and requests ----

    /** The capture profile that requests made now use. */
    public static ViewCaptureProfile profile() {
        return profile;
    }

    /** Runs draw with the given profile applied to the requests it makes. */
    public static void withProfile(ViewCaptureProfile next, Runnable draw) {
        ViewCaptureProfile prev = profile;
        profile = next == null ? ViewCaptureProfile.DEFAULT : next;
        try {
            draw.run();
        } finally {
            profile = prev;
        }
    }

    /** Asks for captures of the view at this display size for the current frame. */
    public static void keepVisible(ViewReference ref, int width, int height) {
        if (ref == null || width <= 0 || height <= 0) {
            return;
        }
        ViewSceneRequests.requested(ref, width, height);
        View view = VIEWS.computeIfAbsent(ref, View::new);
        view.demand.request(frame, width, height, profile.maximumResolution(), profile.maximumRefreshRate());
        view.visibleFrame = frame;
        view.retainedAt = Util.getMillis();
    }

    /** Keeps the view's last capture from being released, without asking for new ones. */
    public static void keepRetained(ViewReference ref) {
        View view = ref == null ? null : VIEWS.get(ref);
        if (view != null) {
            view.retainedAt = Util.getMillis();
        }
    }

    // ---- drawing ----

    /** The captured image fitted (aspect kept, centred) into a width x height box; the whole box before a capture. */
    public static Viewport fittedViewport(ViewReference ref, int width, int height) {
        View view = ref == null ? null : VIEWS.get(ref);
        if (view == null || !view.ready || view.capturedWidth <= 0 || view.capturedHeight <= 0) {
            return new Viewport(0, 0, width, height);
        }
        double scale = Math.min((double) width / view.capturedWidth, (double) height / view.capturedHeight);
        double fittedWidth = view.capturedWidth * scale;
        double fittedHeight = view.capturedHeight * scale;
        return new Viewport((width - fittedWidth) / 2, (height - fittedHeight) / 2, fittedWidth, fittedHeight);
    }

    /** Draws the view fitted into a GUI box; false when it has no capture yet. */
    public static boolean drawFitted(ViewReference ref, int width, int height, float z, PoseStack pose,
            MultiBufferSource.BufferSource buffers) {
        return drawVisibleFitted(ref, width, height, z, pose, buffers);
    }

    /** Draws the view fitted into a box on a surface, unlit; false when it has no capture yet. */
    public static boolean drawVisibleFitted(ViewReference ref, int width, int height, float z, PoseStack pose,
            MultiBufferSource buffers) {
        return draw(ref, width, height, z, pose, buffers, -1);
    }

    /** Draws the view fitted into a box on a surface, lit by packedLight; false when it has no capture yet. */
    public static boolean drawVisibleFitted(ViewReference ref, int width, int height, float z, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
        return draw(ref, width, height, z, pose, buffers, packedLight);
    }

    private static boolean draw(ViewReference ref, int width, int height, float z, PoseStack pose,
            MultiBufferSource buffers, int light) {
        keepVisible(ref, width, height);
        View view = ref == null ? null : VIEWS.get(ref);
        if (view == null || !view.ready) {
            return false;
        }
        Viewport viewport = fittedViewport(ref, width, height);
        Matrix4f matrix = pose.last().pose();
        float x1 = (float) viewport.x(), y1 = (float) viewport.y();
        float x2 = (float) (viewport.x() + viewport.width()), y2 = (float) (viewport.y() + viewport.height());
        // Framebuffer images are stored bottom row first, so the top edge samples v = 1.
        if (light < 0) {
            VertexConsumer vertices = buffers.getBuffer(view.renderType(false));
            vertices.addVertex(matrix, x1, y1, z).setUv(0, 1).setColor(-1);
            vertices.addVertex(matrix, x1, y2, z).setUv(0, 0).setColor(-1);
            vertices.addVertex(matrix, x2, y2, z).setUv(1, 0).setColor(-1);
            vertices.addVertex(matrix, x2, y1, z).setUv(1, 1).setColor(-1);
        } else {
            VertexConsumer vertices = buffers.getBuffer(view.renderType(true));
            vertices.addVertex(matrix, x1, y1, z).setColor(-1).setUv(0, 1).setLight(light);
            vertices.addVertex(matrix, x1, y2, z).setColor(-1).setUv(0, 0).setLight(light);
            vertices.addVertex(matrix, x2, y2, z).setColor(-1).setUv(1, 0).setLight(light);
            vertices.addVertex(matrix, x2, y1, z).setColor(-1).setUv(1, 1).setLight(light);
        }
        return true;
    }

    // ---- frames and captures ----

    /** Releases idle views, then captures the due ones within the frame budget. */
    static void renderFrame(float partialTick) {
        frame++;
        long millis = Util.getMillis();
        Iterator<View> views = VIEWS.values().iterator();
        while (views.hasNext()) {
            View view = views.next();
            if (view.visibleFrame < frame - 1 && millis - view.retainedAt > RELEASE_AFTER_MILLIS) {
                views.remove();
                view.close();
            }
        }
        StreamedViewClient.pruneIdle();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || active != null || INTEGRATIONS.stream().anyMatch(Integration::isRendering)) {
            return;
        }
        long now = System.nanoTime();
        List<View> due = new ArrayList<>();
        int rate = 1;
        for (View view : VIEWS.values()) {
            if (view.visibleFrame == frame - 1 && view.schedule.ready(now, view.demand.rate())) {
                due.add(view);
                rate = Math.max(rate, view.demand.rate());
            }
        }
        int allowance = BUDGET.allowance(now, due.size(), rate);
        due.sort(Comparator.comparingLong(view -> view.schedule.deadline()));
        for (View view : due.subList(0, Math.min(allowance, due.size()))) {
            capture(view, mc.level, partialTick, now);
        }
    }

    /** The source to draw for a view: streamed when its terrain is not loaded here, local in plots. */
    @Nullable
    static ViewSource resolve(ViewReference ref, Level level) {
        if (level instanceof ClientLevel client && isPlotPosition(client, ref.blockPos())) {
            return ref.resolve(level);
        }
        return StreamedViewClient.resolve(ref, level);
    }

    private static void capture(View view, ClientLevel level, float partialTick, long now) {
        view.schedule.captured(now);
        ViewSource source = resolve(view.ref, level);
        if (source == null || !source.isViewAvailable()) {
            return;
        }
        ClientLevel sceneLevel = StreamedViewClient.level(source);
        if (sceneLevel == null) {
            return;
        }
        source.updateViewEffects(partialTick);
        int width = view.demand.width();
        int height = view.demand.height();
        ViewPose pose = source.viewPose(partialTick, (double) width / height);
        if (pose == null) {
            return;
        }
        active = new Capture(view, source, pose, StreamedViewClient.renderDistance(source) * 16.0F);
        try {
            for (Integration integration : INTEGRATIONS) {
                integration.prepare(view.key);
            }
            render(view, source, sceneLevel, pose, width, height, partialTick);
            view.ready = true;
            view.capturedWidth = width;
            view.capturedHeight = height;
            view.failed = false;
        } catch (RuntimeException | LinkageError err) {
            // A failed render (no GL context or driver support) leaves the view on its last capture.
            if (!view.failed) {
                LOGGER.warn("View capture of {} failed", view.ref, err);
            }
            view.failed = true;
        } finally {
            active = null;
            lodTarget = null;
        }
    }

    /** Draws the level from the pose into the view's target, putting every GL and renderer state back after. */
    private static void render(View view, ViewSource source, ClientLevel level, ViewPose pose,
            int width, int height, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        ViewGpuBindings bindings = new ViewGpuBindings();
        Runnable veil = ViewVeilState.save();
        Runnable state = ViewRenderState.save();
        try (RenderDrawScope scope = RenderDrawScope.enter()) {
            view.prepareTarget(mc, width, height);
            if (view.buffers == null) {
                view.buffers = new RenderBuffers(1);
            }
            if (view.lightmap == null) {
                view.lightmap = new LightTexture(mc.gameRenderer, mc);
            }
            ViewCamera camera = view.camera;
            camera.place(pose, level);
            Runnable swap = mc.gameRenderer instanceof ViewSceneCameraAccess access
                    ? access.gadgetsngizmos$useViewCamera(camera, view.lightmap, view.buffers, active.distance)
                    : () -> {};
            Runnable context = mc.levelRenderer instanceof ViewSceneContextAccess access
                    ? access.gadgetsngizmos$useViewContext(view.target, view.buffers, camera, view.lightmap, partialTick)
                    : () -> {};
            StreamedViewClient.bind(source, mc.levelRenderer);
            try {
                view.lightmap.updateLightTexture(partialTick);
                view.target.setClearColor(0.0F, 0.0F, 0.0F, 1.0F);
                view.target.clear(Minecraft.ON_OSX);
                view.target.bindWrite(true);
                Matrix4f rotation = new Matrix4f().rotation(new Quaternionf(
                        (float) pose.orientation().x(), (float) pose.orientation().y(),
                        (float) pose.orientation().z(), (float) pose.orientation().w()).conjugate());
                Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(pose.fov()),
                        (float) width / height, NEAR, Math.max(32.0F, active.distance * 4.0F));
                mc.levelRenderer.renderLevel(mc.getTimer(), false, camera, mc.gameRenderer, view.lightmap,
                        rotation, projection);
                view.buffers.bufferSource().endBatch();
            } finally {
                StreamedViewClient.unbind(level, mc.levelRenderer);
                context.run();
                swap.run();
            }
        } finally {
            state.run();
            veil.run();
            bindings.restore();
            mc.getMainRenderTarget().bindWrite(true);
        }
    }

    /** Drops every capture target (called when shaders are registered again). */
    public static void clear() {
        List<View> views = new ArrayList<>(VIEWS.values());
        VIEWS.clear();
        views.forEach(View::close);
        BUDGET.reset();
    }

    private record Capture(View view, ViewSource source, ViewPose pose, float distance) {}

    /** A camera placed at a view pose. */
    private static final class ViewCamera extends Camera {
        void place(ViewPose pose, ClientLevel level) {
            Vec3 forward = pose.forward();
            float yaw = (float) Math.toDegrees(Math.atan2(-forward.x, forward.z));
            float pitch = (float) Math.toDegrees(Math.asin(Math.clamp(-forward.y, -1.0, 1.0)));
            setRotation(yaw, pitch);
            setPosition(pose.position());
        }
    }

    /** One view's capture state: its demand, schedule, target and the texture naming it. */
    private static final class View {
        private final ViewReference ref;
        private final Object key = new Object();
        private final ViewCaptureDemand demand = new ViewCaptureDemand();
        private final ViewRefreshSchedule schedule = new ViewRefreshSchedule();
        private final ViewCamera camera = new ViewCamera();
        private final ResourceLocation texture =
                ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "view_scene/" + nextTexture++);
        private TextureTarget target;
        private RenderBuffers buffers;
        private LightTexture lightmap;
        private RenderType unlit;
        private RenderType lit;
        private boolean registered;
        private boolean ready;
        private boolean failed;
        private int capturedWidth;
        private int capturedHeight;
        private long visibleFrame = Long.MIN_VALUE;
        private long retainedAt;

        private View(ViewReference ref) {
            this.ref = ref;
        }

        private void prepareTarget(Minecraft mc, int width, int height) {
            if (target == null) {
                target = SceneRenderTargets.createLike(mc.getMainRenderTarget(), width, height, Minecraft.ON_OSX);
            } else if (target.width != width || target.height != height) {
                target.resize(width, height, Minecraft.ON_OSX);
            }
            if (!registered) {
                mc.getTextureManager().register(texture, new AbstractTexture() {
                    @Override
                    public int getId() {
                        return target == null ? -1 : target.getColorTextureId();
                    }
                });
                registered = true;
            }
        }

        private RenderType renderType(boolean lighted) {
            if (lighted) {
                return lit != null ? lit : (lit = SceneRenderTypes.litOpaqueTexture(texture));
            }
            return unlit != null ? unlit : (unlit = SceneRenderTypes.opaqueTexture(texture));
        }

        private void close() {
            for (Integration integration : INTEGRATIONS) {
                integration.release(key);
            }
            if (registered) {
                Minecraft.getInstance().getTextureManager().release(texture);
                registered = false;
            }
            if (target != null) {
                target.destroyBuffers();
                target = null;
            }
            if (lightmap != null) {
                lightmap.close();
                lightmap = null;
            }
            buffers = null;
            ready = false;
        }
    }
}
