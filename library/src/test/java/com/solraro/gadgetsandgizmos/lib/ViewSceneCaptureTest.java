/*
 * Tests scene captures of views on the client. A view drawn with drawFitted inside withProfile is
 * captured at the next RenderFrameEvent.Pre, and while that runs the registered Integration sees
 * the capture state. A shader reload releases every view. join joins the client host and registers
 * RECORDER once. Before each test, world clears the renderer, resets the recorder, and builds a
 * fresh level holding a Camera block entity at (4, 70, -2). It installs that level as Minecraft's
 * and takes a ViewReference to the camera. Further tests cover request replay, shader pack answers
 * during a capture, profile scoping, viewport fitting, sub-level world positions and the level
 * renderer's context swap.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.client.render.SubLevelClientRenderApi;
import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneContextAccess;
import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;
import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRequests;
import com.solraro.gadgetsandgizmos.lib.client.view.ViewShaderCompat;
import com.solraro.gadgetsandgizmos.lib.mixin.ViewSceneContextMixin;
import com.solraro.gadgetsandgizmos.lib.view.ViewCaptureProfile;
import com.solraro.gadgetsandgizmos.lib.view.ViewPose;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;
import com.solraro.gadgetsandgizmos.lib.view.ViewSource;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaterniond;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Scene captures of views as the client bootstrap joins them: requests while drawing, captures at the next frame start. */
class ViewSceneCaptureTest {
    /**
     * Only needed to construct cameras; they are placed with setBlockEntity.
     */
    private static final BlockEntityType<Camera> TYPE = new BlockEntityType<>((pos, state) -> null, Set.of(Blocks.STONE));
    /** Records what each capture looks like from inside (an integration is called with the capture active). */
    private static final Recorder RECORDER = new Recorder();
    private static Host host;

    /**
     * Rebuilt before each test, so no capture or view carries over.
     */
    private ClientLevel level;
    private Camera camera;
    private ViewReference ref;

    @BeforeAll
    static void join() throws Exception {
        host = Host.join(Dist.CLIENT);
        ViewSceneRenderer.register(RECORDER);
    }

    @BeforeEach
    void world() {
        ViewSceneRenderer.clear();
        RECORDER.reset();
        level = new ClientLevel(Level.OVERWORLD);
        BlockPos pos = new BlockPos(4, 70, -2);
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        camera = new Camera(pos, new Player(level, "viewer"));
        level.setBlockEntity(camera);
        // Recorder.prepare finds the camera through Minecraft's level, so it must point at this
        // test's level.
        Minecraft.getInstance().level = level;
        ref = ViewReference.of(camera);
    }

    @AfterEach
    void leave() {
        // Unset so later tests don't find this test's level.
        Minecraft.getInstance().level = null;
    }

    private static void frame() {
        // One frame start, when queued views are captured.
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(DeltaTracker.ONE));
    }

    private boolean draw(ViewCaptureProfile profile) {
        // The draw runs inside a lambda, so its result comes out through a one-element array.
        boolean[] drawn = {false};
        // Draws into a 320 by 180 box, with a throwaway buffer source.
        ViewSceneRenderer.withProfile(profile, () -> drawn[0] = ViewSceneRenderer.drawFitted(ref, 320, 180, 0.0F, new PoseStack(),
                MultiBufferSource.immediate(new ByteBufferBuilder(256))));
        return drawn[0];
    }

    @Test
    void aViewDrawnInOneFrameIsCapturedFromItsSourceAtTheStartOfTheNext() {
        ViewCaptureProfile oncePerSecond = new ViewCaptureProfile(1, 256);
        assertFalse(draw(oncePerSecond), "nothing to draw before the first capture");
        assertTrue(RECORDER.captures.isEmpty());

        // The frame after the draw captures the view once.
        frame();
        assertEquals(1, RECORDER.captures.size());
        Capture capture = RECORDER.captures.get(0);
        // The pose is the camera's own at partial tick 1.0.
        assertEquals(camera.viewPose(1.0F), capture.pose);
        assertTrue(capture.hidesViewerHead, "the entity the view is seen from has its head hidden");
        // The capture distance is the configured render distance in blocks, 16 per chunk.
        assertEquals(ViewSceneRenderer.configuredRenderDistance() * 16.0F, capture.distance);
        // Once the frame is done, every piece of capture state is back off, and the viewer's head
        // shows again.
        assertFalse(ViewSceneRenderer.isCapturing());
        assertNull(ViewSceneRenderer.capturePose());
        assertFalse(ViewSceneRenderer.hidesHead(camera.viewer));

        // Drawn again, but its refresh rate (once a second) is not due yet; undrawn views are never due.
        draw(oncePerSecond);
        frame();
        frame();
        assertEquals(1, RECORDER.captures.size());

        // A shader reload drops every view, and integrations release the view's state.
        host.modBus.post(new RegisterShadersEvent(Minecraft.getInstance().getResourceManager()));
        // Only this view's key is released, and just once.
        assertEquals(List.of(capture.key), RECORDER.released);
    }

    @Test
    void recordedRequestsAreReplayedWithTheProfileTheyWereMadeUnder() {
        ViewSceneRequests requests = new ViewSceneRequests();
        // The request is recorded together with the once-a-second profile in force during its
        // draw.
        requests.record(() -> draw(new ViewCaptureProfile(1, 256)));
        frame();
        assertEquals(1, RECORDER.captures.size());

        // Replays the recorded draw, so the view is due again only by its own schedule.
        requests.refresh();
        assertEquals(ViewCaptureProfile.DEFAULT, ViewSceneRenderer.profile(), "the profile applies only while replaying");
        frame();
        assertEquals(1, RECORDER.captures.size(), "replayed at one capture a second, so not due again yet");
    }

    @Test
    void shaderPackQueriesDuringACaptureGetTheAnswerLastSeenOutsideOne() {
        // Outside a capture, the answer passed in is returned and remembered.
        assertTrue(ViewShaderCompat.shaderPackInUse(true));
        draw(ViewCaptureProfile.DEFAULT);
        frame();
        assertTrue(RECORDER.captures.get(0).shaderPackDuringCapture, "the pack the shader mod turned off for the capture still counts");
        // After the capture, the answer passed in is used again.
        assertFalse(ViewShaderCompat.shaderPackInUse(false));
    }

    @Test
    void profilesApplyOnlyForTheirDrawAndViewportsFitTheBoxUntilCaptured() {
        ViewCaptureProfile coarse = new ViewCaptureProfile(5, 128);
        // withProfile applies the profile only inside, rethrows the draw's exception, and still
        // restores DEFAULT afterwards.
        assertThrows(IllegalStateException.class, () -> ViewSceneRenderer.withProfile(coarse, () -> {
            assertEquals(coarse, ViewSceneRenderer.profile());
            throw new IllegalStateException("draw failed");
        }));
        assertEquals(ViewCaptureProfile.DEFAULT, ViewSceneRenderer.profile());
        // Before any capture, the viewport fills the 200 by 100 box from its corner.
        assertEquals(new ViewSceneRenderer.Viewport(0, 0, 200, 100), ViewSceneRenderer.fittedViewport(ref, 200, 100));
        // The player's 12 chunks are more than view streams serve.
        assertEquals(8, ViewSceneRenderer.configuredRenderDistance());
    }

    @Test
    void subLevelPointsAreDrawnWhereTheirBodyPutsThem() {
        Vec3 point = new Vec3(10.5, 64.5, 10.5);
        // With no body, the point stays where it was given.
        SubLevelClientRenderApi.WorldFrame none = SubLevelClientRenderApi.worldFrame(null, point, null, 0.5F);
        assertEquals(point, none.position());

        ClientSubLevel body = new ClientSubLevel(level, UUID.randomUUID());
        // The current and previous poses are set alike, so blending them at partial tick 0.5
        // changes nothing.
        for (var pose : List.of(body.logicalPose(), body.lastPose())) {
            pose.position().set(100, 70, 100);
            pose.rotationPoint().set(10.5, 64.5, 10.5);
            pose.orientation().set(new Quaterniond().rotateY(Math.PI / 2));
        }
        // The point lies at (1, 0, 0) from the rotation point. A +90 degree turn about Y maps that
        // to (0, 0, -1), and adding the body position (100, 70, 100) gives (100, 70, 99).
        SubLevelClientRenderApi.WorldFrame frame = SubLevelClientRenderApi.worldFrame(level, new Vec3(11.5, 64.5, 10.5), body, 0.5F);
        // One block east of the rotation point, turned a quarter about Y: one block north of the body's position.
        assertEquals(100.0, frame.position().x, 1e-9);
        assertEquals(70.0, frame.position().y, 1e-9);
        assertEquals(99.0, frame.position().z, 1e-9);
    }

    /** The level renderer's half of a capture's swap, called as the capture calls it (mixins are not applied here). */
    @Test
    void theLevelRendererTakesAViewContextAndItsRunnablePutsThePreviousOneBack() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // An anonymous subclass gives an instance of the mixin class to call directly.
        ViewSceneContextAccess renderer = new ViewSceneContextMixin() {};
        // The first swap installs the main context, whose values serve as the baseline.
        renderer.gadgetsngizmos$useViewContext(mc.getMainRenderTarget(), mc.renderBuffers(), mc.gameRenderer.getMainCamera(),
                new LightTexture(mc.gameRenderer, mc), 1.0F);
        Object[] main = context(renderer);
        Object[] view = {new TextureTarget(320, 180, true, false), new RenderBuffers(1), new net.minecraft.client.Camera(),
                new LightTexture(mc.gameRenderer, mc), 0.25F};
        // The swap returns a runnable that puts back whatever context was in place before it.
        Runnable restore = renderer.gadgetsngizmos$useViewContext((TextureTarget) view[0], (RenderBuffers) view[1],
                (net.minecraft.client.Camera) view[2], (LightTexture) view[3], 0.25F);
        // While swapped, all five values are the view's.
        assertArrayEquals(view, context(renderer));
        restore.run();
        // After the restore, all five are the main context's again.
        assertArrayEquals(main, context(renderer));
    }

    /** The renderer's output target, buffers, camera, light texture and partial tick. */
    private static Object[] context(ViewSceneContextAccess renderer) throws ReflectiveOperationException {
        List<Object> values = new ArrayList<>();
        for (String name : List.of("gadgetsngizmos$output", "renderBuffers", "gadgetsngizmos$camera", "gadgetsngizmos$lightTexture",
                "gadgetsngizmos$partialTick")) {
            // Read reflectively from the mixin class in the listed order; setAccessible lets the
            // test read them whatever their access.
            Field field = ViewSceneContextMixin.class.getDeclaredField(name);
            field.setAccessible(true);
            values.add(field.get(renderer));
        }
        return values.toArray();
    }

    /**
     * What prepare saw from inside one capture.
     */
    private record Capture(Object key, ViewPose pose, boolean hidesViewerHead, float distance, boolean shaderPackDuringCapture) {}

    private static final class Recorder implements ViewSceneRenderer.Integration {
        final List<Capture> captures = new ArrayList<>();
        final List<Object> released = new ArrayList<>();

        void reset() {
            captures.clear();
            released.clear();
        }

        @Override
        public boolean isRendering() {
            return false;
        }

        @Override
        public boolean isPlotPosition(ClientLevel level, BlockPos pos) {
            return false;
        }

        @Override
        public void prepare(Object key) {
            // prepare runs only while a capture is active, under that view's key.
            assertTrue(ViewSceneRenderer.isCapturing());
            assertEquals(key, ViewSceneRenderer.captureKey());
            // Finds the camera by its fixed position; the viewer is null if the block entity is
            // not a Camera.
            Entity viewer = Minecraft.getInstance().level.getBlockEntity(new BlockPos(4, 70, -2)) instanceof Camera camera ? camera.viewer : null;
            // Inside the capture, shaderPackInUse(false) reports the answer remembered from
            // outside.
            captures.add(new Capture(key, ViewSceneRenderer.capturePose(), ViewSceneRenderer.hidesHead((Player) viewer),
                    ViewSceneRenderer.captureDistance(), ViewShaderCompat.shaderPackInUse(false)));
        }

        @Override
        public void release(Object key) {
            released.add(key);
        }
    }

    /** A camera held by a player: the view is seen from the player's eyes. */
    private static final class Camera extends BlockEntity implements ViewSource {
        /**
         * The player whose eyes the view is seen from; captures hide this player's head.
         */
        final Player viewer;

        Camera(BlockPos pos, Player viewer) {
            super(TYPE, pos, Blocks.STONE.defaultBlockState());
            this.viewer = viewer;
        }

        @Override
        public ViewPose viewPose(float partialTick) {
            // Always the block's centre, turned 30 degrees about Y, whatever the partial tick.
            return new ViewPose(Vec3.atCenterOf(getBlockPos()), new Quaterniond().rotationY(Math.toRadians(30)), 70.0);
        }

        @Override
        public void controlView(double yaw, double pitch, double roll) {
        }

        @Override
        public boolean isViewAvailable() {
            return true;
        }

        @Override
        public Entity viewEntity() {
            // This is the entity whose head a capture hides.
            return viewer;
        }
    }
}
