/*
 * Routes client input for interacting with the world through a remote view and replays the
 * server's answer locally. scrolling, key and mouse first let ordinaryUse claim the use key, then
 * pass the input to NeoForge hooks and to the registered InputHandlers in order until one consumes
 * it. A use press sends an INTERACT action; the server answers with a ViewInteractionPayload, and
 * replay briefly swaps the client's screen and hitResult for the remote target and fires the use
 * click, so handlers and vanilla item use see the remote block. Static flags shared by all methods
 * follow the press through to release, and tick cleans them up and sends keep-alives. bootstrap
 * must run first to hook replay and perspective into the shared view classes.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.solraro.gadgetsandgizmos.lib.view.RaycastViewSource;
import com.solraro.gadgetsandgizmos.lib.view.RemoteViewActionPayload;
import com.solraro.gadgetsandgizmos.lib.view.ViewInteractionContext;
import com.solraro.gadgetsandgizmos.lib.view.ViewInteractionKeepAlivePayload;
import com.solraro.gadgetsandgizmos.lib.view.ViewInteractionPayload;
import com.solraro.gadgetsandgizmos.lib.view.ViewInteractionTakeoverPayload;
import com.solraro.gadgetsandgizmos.lib.view.ViewInteractionTargets;
import com.solraro.gadgetsandgizmos.lib.view.ViewPose;
import com.solraro.gadgetsandgizmos.lib.view.ViewRaycast;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class ViewInteractionClient {
    /**
     * Every method defaults to not consuming. scroll, key and mouse stop at the first handler that
     * returns true, but use(true) reaches every handler and captured is checked across all of
     * them.
     */
    public interface InputHandler {
        default boolean use(final boolean down) {
            return false;
        }

        default boolean captured() {
            return false;
        }

        default boolean scroll(final double horizontal, final double vertical) {
            return false;
        }

        default boolean key(final int key, final int scanCode, final int action, final int modifiers) {
            return false;
        }

        default boolean mouse(final int button, final int action, final int modifiers) {
            return false;
        }

        default void release() {}
    }

    private static final List<InputHandler> HANDLERS = new ArrayList<>();

    /**
     * The latest cursor, set by replay from the server's target and reused by perspective while it
     * belongs to the open view.
     */
    private static ViewInteractionContext.Cursor cursor;
    private static boolean replaying;
    /**
     * requested is set by press and cleared by release, so it is true while the use input that
     * started the interaction is still down.
     */
    private static boolean requested;
    private static boolean pendingKey;
    private static boolean held;
    private static boolean latched;
    private static boolean ordinaryUse;
    /**
     * Ticks left before tick auto-releases a replayed use that arrived after the key was already
     * up.
     */
    private static int pulseTicks;
    /**
     * Game time when the last keep-alive was sent; tick compares it with the current time.
     */
    private static long lastKeepAlive;

    private ViewInteractionClient() {
    }

    public static void register(final InputHandler handler) {
        // A null handler is rejected here, so the dispatch loops never meet one.
        HANDLERS.add(Objects.requireNonNull(handler));
    }

    public static void bootstrap() {
        ViewInteractionPayload.registerClientHandler(ViewInteractionClient::replay);
        ViewInteractionContext.registerClient(ViewInteractionClient::perspective);
    }

    public static boolean replaying() {
        return replaying;
    }

    public static boolean held() {
        return held;
    }

    public static boolean hasScreenContext() {
        // True only when the stored cursor came from the view RemoteViewClient currently has open.
        return cursor != null && cursor.source().equals(RemoteViewClient.reference());
    }

    public static boolean scrolling(final double horizontal, final double vertical) {
        // If the NeoForge scroll hook cancels the scroll, the handlers are not consulted.
        if (ClientHooks.onMouseScroll(Minecraft.getInstance().mouseHandler, horizontal, vertical)) {
            return true;
        }
        for (final InputHandler handler : HANDLERS) {
            if (handler.scroll(horizontal, vertical)) {
                return true;
            }
        }
        return false;
    }

    public static boolean key(final int key, final int scanCode, final int action, final int modifiers) {
        final Minecraft mc = Minecraft.getInstance();
        // The use key is checked before the NeoForge hook. If ordinaryUse returns false because a
        // handler has captured input, the key goes on to the hook and the handlers instead.
        if (mc.options.keyUse.matches(key, scanCode) && ordinaryUse(action)) {
            return true;
        }
        ClientHooks.onKeyInput(key, scanCode, action, modifiers);
        for (final InputHandler handler : HANDLERS) {
            if (handler.key(key, scanCode, action, modifiers)) {
                return true;
            }
        }
        return false;
    }

    public static boolean mouse(final int button, final int action, final int modifiers) {
        final Minecraft mc = Minecraft.getInstance();
        // While latched, pressing the use button only ends the latch and is consumed; no new
        // interaction is sent.
        if (latched && action == GLFW.GLFW_PRESS && mc.options.keyUse.matchesMouse(button)) {
            release();
            return true;
        }
        if (mc.options.keyUse.matchesMouse(button) && ordinaryUse(action)) {
            return true;
        }
        // A canceled pre-hook stops the event; otherwise the post hook runs and the handlers get
        // the button.
        if (ClientHooks.onMouseButtonPre(button, action, modifiers)) {
            return true;
        }
        ClientHooks.onMouseButtonPost(button, action, modifiers);
        for (final InputHandler handler : HANDLERS) {
            if (handler.mouse(button, action, modifiers)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the use input should be swallowed. Releasing an ordinary use is always
     * swallowed and releases, even while captured. A captured handler gets the raw input instead,
     * and only a press starts an interaction, so repeats and stray releases are swallowed with no
     * effect.
     */
    private static boolean ordinaryUse(final int action) {
        if (action == GLFW.GLFW_RELEASE && ordinaryUse) {
            release();
            return true;
        }
        if (HANDLERS.stream().anyMatch(InputHandler::captured)) {
            return false;
        }
        if (action == GLFW.GLFW_PRESS) {
            press();
            ordinaryUse = true;
        }
        return true;
    }

    /**
     * A press while latched acts as a toggle and only releases. Otherwise it marks the key as
     * pending an answer and calls flushInput before the INTERACT action is sent.
     */
    public static void press() {
        if (latched) {
            release();
            return;
        }
        requested = true;
        pendingKey = true;
        RemoteViewClient.flushInput();
        PacketDistributor.sendToServer(new RemoteViewActionPayload(RemoteViewActionPayload.Action.INTERACT),
                new CustomPacketPayload[0]);
    }

    public static void release() {
        // held is read first because it is cleared below, and the handler callbacks and the
        // vanilla key reset happen only if a replayed use was active, so calling release when idle
        // changes only flags.
        final boolean wasHeld = held;
        ordinaryUse = false;
        latched = false;
        held = false;
        requested = false;
        pulseTicks = 0;
        if (wasHeld) {
            for (final InputHandler handler : HANDLERS) {
                handler.use(false);
                handler.release();
            }
        }
        if (wasHeld) {
            Minecraft.getInstance().options.keyUse.setDown(false);
        }
    }

    /**
     * Besides releasing, this drops the cursor and pendingKey, so a reply that arrives later runs
     * with releasedEarly false and pulseTicks 2.
     */
    public static void clear() {
        release();
        cursor = null;
        pendingKey = false;
    }

    @Nullable
    private static ViewInteractionContext.Cursor perspective(final Player player) {
        final Minecraft mc = Minecraft.getInstance();
        if (player != mc.player || mc.level == null || ViewSceneRenderer.isCapturing()) {
            return null;
        }
        if (replaying) {
            return cursor;
        }
        final ViewReference ref = RemoteViewClient.reference();
        if (ref == null || !(ref.resolve(mc.level) instanceof RaycastViewSource source)) {
            return null;
        }
        final ViewPose pose = RemoteViewClient.pose(1.0F);
        if (pose == null) {
            return null;
        }
        ViewInteractionTargets.Target target = cursor != null && ref.equals(cursor.source()) ? cursor.target()
                : null;
        if (target == null) {
            target = new ViewInteractionTargets.Target(ref, pose.position(), Direction.UP, 0.0, false);
        }
        return new ViewInteractionContext.Cursor(ref, target, pose, source.interactionRange());
    }

    private static void replay(final ViewInteractionPayload msg) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.gameMode == null) {
            return;
        }
        final ViewReference sourceRef = ViewReference.fromTag(msg.source());
        final CompoundTag tag = msg.target();
        final ViewReference targetRef = ViewReference.fromTag(tag);
        final Direction face = Direction.byName(tag.getString("Face"));
        // The payload is dropped if any reference or the face name does not parse, or the source
        // is not a RaycastViewSource.
        if (sourceRef == null || targetRef == null || face == null
                || !(sourceRef.resolve(mc.level) instanceof RaycastViewSource source)) {
            return;
        }
        // While a remote view is open, answers for a different view are ignored.
        if (RemoteViewClient.isActive() && !sourceRef.equals(RemoteViewClient.reference())) {
            return;
        }
        final ViewInteractionTargets.Target target = new ViewInteractionTargets.Target(
                targetRef,
                new Vec3(tag.getDouble("HitX"), tag.getDouble("HitY"), tag.getDouble("HitZ")),
                face,
                tag.getDouble("Distance"),
                msg.useBlock());
        cursor = new ViewInteractionContext.Cursor(sourceRef, target, source.viewPose(1.0F), source.interactionRange());
        // Both values are saved so they can be restored after the simulated click.
        final Screen prevScreen = mc.screen;
        final HitResult prevHit = mc.hitResult;
        held = true;
        // The key was already let go before the server answered.
        final boolean releasedEarly = pendingKey && !requested;
        pendingKey = false;
        // If the key is still down, pulseTicks is 0 and the use stays held until the key is
        // released; otherwise tick releases it after 2 ticks. For a tap whose release came before
        // the reply, releasedEarly is true and release below clears the pulse at once.
        pulseTicks = requested ? 0 : 2;
        replaying = true;
        mc.screen = null;
        mc.hitResult = target.localHit(mc.level);
        try {
            boolean consumed = false;
            for (final InputHandler handler : HANDLERS) {
                // Uses |= so every handler sees use(true) even after one consumes it.
                consumed |= handler.use(true);
            }
            final InputEvent.InteractionKeyMappingTriggered event = ClientHooks.onClickInput(
                    1, mc.options.keyUse, InteractionHand.MAIN_HAND);
            // Vanilla item use runs only if no handler consumed the click, the click event was not
            // canceled and the target is a block to use.
            if (!consumed && !event.isCanceled() && msg.useBlock()) {
                mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, (BlockHitResult) mc.hitResult);
            }
            final boolean captured = HANDLERS.stream().anyMatch(InputHandler::captured);
            // A handler that captured input while the key was already up latches the interaction,
            // so the next use press ends it instead of sending a new one.
            if (captured && !requested && !releasedEarly) {
                latched = true;
                pulseTicks = 0;
            }
            if (releasedEarly) {
                release();
            }
            // Captured input with no open remote view asks the server for a takeover and grabs the
            // mouse unless the click opened a screen. Otherwise the earlier screen comes back only
            // if nothing opened a new one.
            if (captured && !RemoteViewClient.isActive()) {
                PacketDistributor.sendToServer(new ViewInteractionTakeoverPayload(), new CustomPacketPayload[0]);
                if (mc.screen == null) {
                    mc.mouseHandler.grabMouse();
                }
            } else {
                if (mc.screen == null) {
                    mc.screen = prevScreen;
                }
            }
        } finally {
            // finally resets replaying even if a hook throws. hitResult is put back only when no
            // remote view is open, since updateHit sets it while one is.
            replaying = false;
            if (!RemoteViewClient.isActive()) {
                mc.hitResult = prevHit;
            }
        }
    }

    /**
     * Points mc.hitResult at what the open view is aiming at. A picked block target to use becomes
     * the hit; anything else becomes a miss at the end of the view's ray, facing the direction
     * nearest the view's forward vector. The crosshair entity is always cleared.
     */
    public static void updateHit(final float partialTick) {
        final Minecraft mc = Minecraft.getInstance();
        final ViewReference ref = RemoteViewClient.reference();
        if (ref == null || mc.level == null || mc.player == null
                || !(ref.resolve(mc.level) instanceof RaycastViewSource source)) {
            return;
        }
        final ViewPose pose = RemoteViewClient.pose(partialTick);
        if (pose == null) {
            return;
        }
        final ViewInteractionTargets.Target hit = ViewInteractionTargets.pick(
                mc.level, source, ref, pose, mc.player.getUUID());
        if (hit != null && hit.useBlock()) {
            mc.hitResult = hit.localHit(mc.level);
        } else {
            final ViewRaycast.Result ray = ViewRaycast.trace(mc.level, pose, source.interactionRange(),
                    source.interactionFilter(), ref, 0, 1, mc.player.getUUID());
            mc.hitResult = BlockHitResult.miss(ray.position(),
                    Direction.getNearest(pose.forward().x, pose.forward().y, pose.forward().z),
                    BlockPos.containing(ray.position()));
        }
        mc.crosshairPickEntity = null;
    }

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        // Runs after each client tick. Leaving the world clears, as does a source that no longer
        // resolves, then the pulse countdown runs, then a held use ends when a screen opens or the
        // window loses focus.
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            if (cursor != null || held) {
                clear();
            }
            return;
        }
        if (cursor != null && cursor.source().resolve(mc.level) == null) {
            clear();
            return;
        }
        // Decrements only while positive and releases on the tick it reaches 0; from 2 the release
        // comes on the second tick.
        if (pulseTicks > 0 && --pulseTicks == 0) {
            release();
        }
        if (held && (mc.screen != null || !mc.isWindowActive())) {
            release();
        }
        // Sends at most one keep-alive per 10 game ticks: with the last at 100, time 105 sends
        // nothing and 110 sends. Game time going backwards, as in a new world, also sends at once.
        if (cursor != null && (RemoteViewClient.isActive() || mc.screen != null || held)
                && (mc.level.getGameTime() - lastKeepAlive >= 10L || mc.level.getGameTime() < lastKeepAlive)) {
            lastKeepAlive = mc.level.getGameTime();
            PacketDistributor.sendToServer(new ViewInteractionKeepAlivePayload(), new CustomPacketPayload[0]);
        }
    }
}
