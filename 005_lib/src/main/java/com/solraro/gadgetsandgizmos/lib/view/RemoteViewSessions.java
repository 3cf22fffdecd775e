/*
 * Runs server-side remote viewing, where a player steers a view source while their body is held in
 * place. open resolves the reference, claims the source and freezes the player. Input, flashlight,
 * raycast and interaction requests then go through the player's session, each limited to once per
 * game tick. close hands the source back and restores gravity, position and rotation. The server
 * tick re-pins bodies and ends sessions whose player died, disconnected, lost the source or sent
 * no input for over 60 ticks.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Server-side remote view sessions, keyed by player; each keeps the player's original position and camera. */
@OptionalSubscriber(modid = "gadgetsngizmos")
public final class RemoteViewSessions {
    /**
     * At most one session per player UUID. Insertion order is kept, so the tick and shutdown loops
     * visit sessions in opening order.
     */
    private static final Map<UUID, Session> SESSIONS = new LinkedHashMap<>();

    private RemoteViewSessions() {
    }

    /**
     * Returns true if the player is viewing this reference afterwards, including when they already
     * were. Returns false when the player is null or dead, when the reference does not resolve in
     * the player's level, when another session holds the same source, or when ViewControlSessions
     * reports it unavailable to this player.
     */
    public static boolean open(ServerPlayer player, ViewReference source) {
        if (player == null || !player.isAlive()) return false;
        var resolved = source.resolve(player.level());
        if (resolved == null) return false;
        var current = SESSIONS.get(player.getUUID());
        if (current != null && current.ref.equals(source)) return true;
        // isViewing compares by identity across all sessions, so a resolved source has at most one
        // remote viewer.
        if (isViewing(resolved) || !ViewControlSessions.available(source, player.getUUID())) return false;
        // Frees the source in ViewControlSessions and ends any earlier remote view of this player.
        // That earlier view's restore runs before the new session captures the player's state.
        ViewControlSessions.release(source);
        close(player);
        // The session records position, rotation and gravity now, before no-gravity is set, so
        // close can restore the originals.
        var session = new Session(player, source, resolved);
        SESSIONS.put(player.getUUID(), session);
        resolved.setViewControlled(true);
        player.setNoGravity(true);
        player.setDeltaMovement(Vec3.ZERO);
        if (!player.isPassenger()) {
            // Teleporting in place with the captured rotation syncs the client to the frozen pose.
            // Passengers are left to their vehicle.
            player.connection.teleport(player.getX(), player.getY(), player.getZ(), session.yaw, session.pitch);
        }
        PacketDistributor.sendToPlayer(player, new RemoteViewStatePayload(source.toTag(), true));
        if (resolved instanceof PredictedViewSource predicted) {
            // The first aim carries sequence 0, matching the session's starting inputSequence, so
            // only client inputs numbered above 0 are accepted.
            PacketDistributor.sendToPlayer(player, new RemoteViewAimPayload(source.toTag(), 0L, predicted.viewAim()));
        }
        return true;
    }

    /**
     * True whenever a session entry exists, even a stale one; validity is only checked through
     * active.
     */
    public static boolean isLocked(ServerPlayer player) {
        return SESSIONS.containsKey(player.getUUID());
    }

    @Nullable
    public static ViewReference source(ServerPlayer player) {
        var session = player == null ? null : SESSIONS.get(player.getUUID());
        return session == null ? null : session.ref;
    }

    /**
     * Returns false without a valid session, for sources that are not ControlledViewSource, or for
     * a second request in the same game tick. Otherwise it flips the flashlight and keeps the
     * other settings.
     */
    public static boolean toggleFlashlight(ServerPlayer player) {
        var session = active(player);
        if (session == null || !(session.source instanceof ControlledViewSource source)) return false;
        // At most one toggle per server tick.
        var tick = player.level().getGameTime();
        if (session.lastFlashlight == tick) return false;
        session.lastFlashlight = tick;
        var state = source.viewControlState();
        source.applyViewSettings(new ViewControlState(state.mode(), state.fov(), !state.flashlight(),
                state.autoTracking(), state.lockTarget()));
        return true;
    }

    @Nullable
    public static ViewRaycast.Result raycast(ServerPlayer player) {
        var session = active(player);
        if (session == null || !(session.source instanceof RaycastViewSource source)) return null;
        var tick = player.level().getGameTime();
        if (session.lastRaycast == tick) return null;
        session.lastRaycast = tick;
        return source.castViewRay();
    }

    /**
     * Goes through active, so a session that has gone stale is closed instead of interacting.
     */
    public static boolean interact(ServerPlayer player) {
        var session = active(player);
        return session != null && ViewBlockInteractions.interact(player, session.ref);
    }

    @Nullable
    private static Session active(ServerPlayer player) {
        var session = player == null ? null : SESSIONS.get(player.getUUID());
        if (session == null) return null;
        var resolved = session.ref.resolve(player.level());
        if (!player.isAlive() || player.hasDisconnected() || (resolved != session.source
                && (resolved == null || session.source.viewEntity() == null
                || resolved.viewEntity() != session.source.viewEntity()))) {
            close(player);
            return null;
        }
        return session;
    }

    public static boolean isViewing(ViewSource source) {
        return SESSIONS.values().stream().anyMatch(session -> session.source == source);
    }

    /**
     * Exit closes even if input already arrived this tick. Other payloads count at most once per
     * tick. Non-finite pan, tilt or zoom is dropped after the tick is counted, yet that tick still
     * refreshes the idle timer.
     */
    public static void input(ServerPlayer player, RemoteViewPayload payload) {
        var session = SESSIONS.get(player.getUUID());
        if (session == null) return;
        if (payload.exit()) {
            close(player);
            return;
        }
        var tick = player.level().getGameTime();
        if (session.lastInput == tick) return;
        session.lastInput = tick;
        var source = session.ref.resolve(player.level());
        if (source == null) {
            close(player);
            return;
        }
        if (!Double.isFinite(payload.pan()) || !Double.isFinite(payload.tilt()) || !Double.isFinite(payload.zoom()))
            return;
        applyInput(session, source, payload.pan(), payload.tilt(), payload.zoom());
    }

    /**
     * Handles sequenced input for predicted sources. Repeated or older sequence numbers are
     * dropped. Every accepted number is answered with the server aim tagged with it, even when its
     * values were non-finite and not applied.
     */
    public static void input(ServerPlayer player, RemoteViewInputPayload payload) {
        var session = active(player);
        if (session == null || !(session.source instanceof PredictedViewSource source)
                || payload.sequence() <= session.inputSequence) return;
        session.inputSequence = payload.sequence();
        session.lastInput = player.level().getGameTime();
        if (Double.isFinite(payload.pan()) && Double.isFinite(payload.tilt()) && Double.isFinite(payload.zoom()))
            applyInput(session, source, payload.pan(), payload.tilt(), payload.zoom());
        // The reply is sent only if the session was not closed or replaced while the input was
        // applied.
        if (SESSIONS.get(player.getUUID()) == session) {
            PacketDistributor.sendToPlayer(player, new RemoteViewAimPayload(session.ref.toTag(),
                    payload.sequence(), source.viewAim()));
        }
    }

    /** Accumulates the input of one tick and clamps the per-tick total before applying the difference. */
    private static void applyInput(Session session, ViewSource source, double pan, double tilt, double zoom) {
        var tick = session.player.level().getGameTime();
        // Totals reset at the first input of each game tick, so the limits apply per tick and are
        // shared by both input payload types.
        if (session.predictedInputTick != tick) {
            session.predictedInputTick = tick;
            session.inputPan = session.inputTilt = session.inputZoom = 0.0D;
        }
        // Example: two pan inputs of 30 in one tick. The first moves 30; the second clamps the
        // total to 45, so the source receives only 15.
        var nextPan = Math.clamp(session.inputPan + pan, -45.0D, 45.0D);
        var nextTilt = Math.clamp(session.inputTilt + tilt, -45.0D, 45.0D);
        var nextZoom = Math.clamp(session.inputZoom + zoom, -10.0D, 10.0D);
        source.controlView(nextPan - session.inputPan, nextTilt - session.inputTilt, nextZoom - session.inputZoom);
        session.inputPan = nextPan;
        session.inputTilt = nextTilt;
        session.inputZoom = nextZoom;
    }

    /**
     * Does nothing without a session. It ends the interaction cursor only if it belongs to this
     * view, and hands control back. It restores gravity and teleports to the anchor with the saved
     * rotation only when the player is alive, unmounted and still in the view's dimension. The
     * client is notified only while connected.
     */
    public static void close(ServerPlayer player) {
        var session = SESSIONS.remove(player.getUUID());
        if (session == null) return;
        var cursor = ViewInteractionContext.cursor(player);
        if (cursor != null && cursor.source().equals(session.ref))
            ViewInteractionContext.end(player);
        session.source.setViewControlled(false);
        player.setNoGravity(session.noGravity);
        player.setDeltaMovement(Vec3.ZERO);
        if (player.level().dimension().location().equals(session.ref.dimension())
                && player.isAlive() && !player.isPassenger()) {
            var pos = session.anchor.position();
            player.connection.teleport(pos.x, pos.y, pos.z, session.yaw, session.pitch);
        }
        if (!player.hasDisconnected()) {
            PacketDistributor.sendToPlayer(player, new RemoteViewStatePayload(new CompoundTag(), false));
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Iterates a copy because close removes entries from SESSIONS during the loop.
        for (var session : new ArrayList<>(SESSIONS.values())) {
            var player = session.player;
            if (!player.isAlive() || player.hasDisconnected()
                    || session.ref.resolve(player.level()) == null
                    || player.level().getGameTime() - session.lastInput > 60L) {
                close(player);
                continue;
            }
            // Re-pins the body every tick. Position comes from the anchor, rotation stays as
            // saved, and motion and fall distance are cleared so nothing builds up while frozen.
            if (!player.isPassenger()) player.setPos(session.anchor.position());
            player.setYRot(session.yaw);
            player.setXRot(session.pitch);
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0.0F;
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) close(player);
    }

    @SubscribeEvent
    public static void changeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) close(player);
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        for (var session : new ArrayList<>(SESSIONS.values())) close(session.player);
    }

    /**
     * Per-player record of the claimed source and the state needed to restore the player, plus
     * per-tick counters that rate-limit requests.
     */
    private static final class Session {
        private final ServerPlayer player;
        private final ViewReference ref;
        private final ViewSource source;
        private final ViewBodyAnchor anchor;
        private final float yaw;
        private final float pitch;
        private final boolean noGravity;
        private long lastInput;
        private long inputSequence;
        /**
         * Long.MIN_VALUE never equals a real game time, so the first request of each kind always
         * passes.
         */
        private long predictedInputTick = Long.MIN_VALUE;
        private double inputPan, inputTilt, inputZoom;
        private long lastFlashlight = Long.MIN_VALUE;
        private long lastRaycast = Long.MIN_VALUE;

        private Session(ServerPlayer player, ViewReference ref, ViewSource source) {
            this.player = player;
            this.ref = ref;
            this.source = source;
            anchor = new ViewBodyAnchor(player);
            yaw = player.getYRot();
            pitch = player.getXRot();
            noGravity = player.isNoGravity();
            // Starting lastInput at open time gives a new session the full 60-tick grace before
            // the idle check.
            lastInput = player.level().getGameTime();
        }
    }
}
