/*
 * Holds one remote-view session per player on the server. open records the player's pose, gravity
 * flag and source, freezes the player, marks the source as controlled and tells the client. While
 * a session lasts, each server tick pins the player to the recorded pose. Input payloads steer the
 * source through a per-tick clamped accumulator. close undoes all of this. It runs on an exit
 * request, on death or disconnect, when the source can no longer be resolved, after 60 ticks
 * without input, and on logout, dimension change or server stop.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Server-side viewing lock. Exiting restores the player at their pre-view position/rotation. */
@EventBusSubscriber(modid = "gadgetsngizmos")
public final class RemoteViewSessions {
    /**
     * Keyed by player UUID, so a player has at most one session, and iteration follows the order
     * sessions were opened.
     */
    private static final Map<UUID, Session> SESSIONS = new LinkedHashMap<>();

    private RemoteViewSessions() {}

    /**
     * Reopening the same reference returns true and leaves the existing session unchanged. The
     * previous session is closed before the new one is created, so the new snapshot records the
     * player's own gravity flag rather than the one the old session forced.
     */
    public static boolean open(ServerPlayer player, ViewReference ref) {
        if (player == null || !player.isAlive() || player.isPassenger()) return false;
        ViewSource src = ref.resolve(player.level());
        if (src == null) return false;
        Session prev = SESSIONS.get(player.getUUID());
        if (prev != null && prev.ref.equals(ref)) return true;
        // A source is refused if any other session holds that same resolved object, or if
        // ViewControlSessions reports the reference unavailable to this player.
        if (isViewing(src) || !ViewControlSessions.available(ref, player.getUUID())) return false;
        ViewControlSessions.release(ref);
        close(player);
        Session session = new Session(player, ref, src);
        SESSIONS.put(player.getUUID(), session);
        src.setViewControlled(true);
        player.setNoGravity(true);
        player.setDeltaMovement(Vec3.ZERO);
        // Teleporting to the captured pose syncs the client's position and rotation with the point
        // the tick handler pins to.
        player.connection.teleport(session.pos.x, session.pos.y, session.pos.z, session.yaw, session.pitch);
        PacketDistributor.sendToPlayer(player, new RemoteViewStatePayload(ref.toTag(), true));
        if (src instanceof PredictedViewSource predicted) {
            // Sequence 0 gives a predicted source's client its starting aim. Later
            // acknowledgements only pass sequences greater than the last one accepted.
            PacketDistributor.sendToPlayer(player, new RemoteViewAimPayload(ref.toTag(), 0L, predicted.viewAim()));
        }
        return true;
    }

    public static boolean isLocked(ServerPlayer player) {
        return SESSIONS.containsKey(player.getUUID());
    }

    @Nullable
    public static ViewReference source(ServerPlayer player) {
        Session session = player == null ? null : SESSIONS.get(player.getUUID());
        return session == null ? null : session.ref;
    }

    /**
     * Runs at most once per game tick and flips only the flashlight, copying the mode, FOV,
     * tracking and lock target unchanged.
     */
    public static boolean toggleFlashlight(ServerPlayer player) {
        Session session = active(player);
        if (session == null || !(session.source instanceof ControlledViewSource camera)) return false;
        long tick = player.level().getGameTime();
        if (session.lastFlashlight == tick) return false;
        session.lastFlashlight = tick;
        ViewControlState state = camera.viewControlState();
        camera.applyViewSettings(new ViewControlState(
                state.mode(),
                state.fov(),
                !state.flashlight(),
                state.autoTracking(),
                state.lockTarget()));
        return true;
    }

    @Nullable
    public static ViewRaycast.Result raycast(ServerPlayer player) {
        Session session = active(player);
        if (session == null || !(session.source instanceof RaycastViewSource camera)) return null;
        long tick = player.level().getGameTime();
        if (session.lastRaycast == tick) return null;
        session.lastRaycast = tick;
        return camera.castViewRay();
    }

    public static boolean interact(ServerPlayer player) {
        Session session = active(player);
        return session != null && ViewBlockInteractions.interact(player, session.ref);
    }

    @Nullable
    private static Session active(ServerPlayer player) {
        Session session = player == null ? null : SESSIONS.get(player.getUUID());
        if (session == null) return null;
        ViewSource resolved = session.ref.resolve(player.level());
        boolean same = resolved == session.source
                || resolved != null && session.source.viewEntity() != null
                        && resolved.viewEntity() == session.source.viewEntity();
        if (!player.isAlive() || player.hasDisconnected() || !same) {
            close(player);
            return null;
        }
        return session;
    }

    public static boolean isViewing(ViewSource src) {
        // A linear scan that compares sources by identity, not by equals.
        return SESSIONS.values().stream().anyMatch(session -> session.source == src);
    }

    public static void input(ServerPlayer player, RemoteViewPayload msg) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) return;
        // Exit is handled before the per-tick throttle, so it is never dropped.
        if (msg.exit()) {
            close(player);
            return;
        }
        long tick = player.level().getGameTime();
        if (session.lastInput == tick) return;
        // lastInput is updated before the finite check, so a message with non-finite values still
        // counts as activity for the 60-tick timeout.
        session.lastInput = tick;
        ViewSource src = session.ref.resolve(player.level());
        if (src == null) {
            close(player);
            return;
        }
        if (!Double.isFinite(msg.pan()) || !Double.isFinite(msg.tilt()) || !Double.isFinite(msg.zoom())) return;
        applyInput(session, src, msg.pan(), msg.tilt(), msg.zoom());
    }

    public static void input(ServerPlayer player, RemoteViewInputPayload msg) {
        Session session = active(player);
        // Only strictly increasing sequence numbers are applied, so duplicate and reordered
        // packets are dropped. The acknowledgement returns the source's aim after the input, for
        // client prediction.
        if (session == null
                || !(session.source instanceof PredictedViewSource predicted)
                || msg.sequence() <= session.inputSequence) return;
        session.inputSequence = msg.sequence();
        session.lastInput = player.level().getGameTime();
        if (Double.isFinite(msg.pan()) && Double.isFinite(msg.tilt()) && Double.isFinite(msg.zoom())) {
            applyInput(session, predicted, msg.pan(), msg.tilt(), msg.zoom());
        }
        // Skip the acknowledgement if the session was closed while the input was applied.
        if (SESSIONS.get(player.getUUID()) == session) {
            PacketDistributor.sendToPlayer(
                    player,
                    new RemoteViewAimPayload(session.ref.toTag(), msg.sequence(), predicted.viewAim()));
        }
    }

    /**
     * Both input paths share one accumulator per tick, capped at ±45 for pan and tilt and ±10 for
     * zoom, and only the increment reaches controlView. For example, with inputPan at 40 a delta
     * of 10 clamps to 45 and sends 5, and later deltas that tick send 0. The first call of a new
     * tick resets the totals.
     */
    private static void applyInput(
            Session session,
            ViewSource source,
            double panDelta,
            double tiltDelta,
            double zoomSteps) {
        long tick = session.player.level().getGameTime();
        if (session.predictedInputTick != tick) {
            session.predictedInputTick = tick;
            session.inputPan = 0.0;
            session.inputTilt = 0.0;
            session.inputZoom = 0.0;
        }
        double pan = Math.clamp(session.inputPan + panDelta, -45.0, 45.0);
        double tilt = Math.clamp(session.inputTilt + tiltDelta, -45.0, 45.0);
        double zoom = Math.clamp(session.inputZoom + zoomSteps, -10.0, 10.0);
        source.controlView(
                pan - session.inputPan,
                tilt - session.inputTilt,
                zoom - session.inputZoom);
        session.inputPan = pan;
        session.inputTilt = tilt;
        session.inputZoom = zoom;
    }

    public static void close(ServerPlayer player) {
        // Removing the entry first makes a repeated or nested close return early.
        Session session = SESSIONS.remove(player.getUUID());
        if (session == null) return;
        ViewInteractionContext.Cursor interaction = ViewInteractionContext.cursor(player);
        // Ends the interaction cursor only if it belongs to this session's reference.
        if (interaction != null && interaction.source().equals(session.ref)) {
            ViewInteractionContext.end(player);
        }
        session.source.setViewControlled(false);
        player.setNoGravity(session.noGravity);
        player.setDeltaMovement(Vec3.ZERO);
        // The player is returned to the recorded pose only when alive and in the dimension the
        // reference names. Otherwise the position is left as it is.
        if (player.level().dimension().location().equals(session.ref.dimension()) && player.isAlive()) {
            player.connection.teleport(session.pos.x, session.pos.y, session.pos.z, session.yaw, session.pitch);
        }
        if (!player.hasDisconnected()) {
            // An empty tag with false tells the client that viewing has ended.
            PacketDistributor.sendToPlayer(player, new RemoteViewStatePayload(new CompoundTag(), false));
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post evt) {
        // Iterates a copy because close removes entries from the map.
        for (Session session : new ArrayList<>(SESSIONS.values())) {
            ServerPlayer player = session.player;
            // Close sessions whose player or source is gone, or that got no client input for 60 ticks.
            if (!player.isAlive()
                    || player.hasDisconnected()
                    || session.ref.resolve(player.level()) == null
                    || player.level().getGameTime() - session.lastInput > 60L
            ) {
                close(player);
                continue;
            }
            // Re-pinning every tick holds the player at the recorded pose and clears fall
            // distance, so the frozen body cannot drift or build up fall damage.
            player.setPos(session.pos);
            player.setYRot(session.yaw);
            player.setXRot(session.pitch);
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0.0F;
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent evt) {
        if (evt.getEntity() instanceof ServerPlayer player) close(player);
    }

    @SubscribeEvent
    public static void changeDimension(PlayerEvent.PlayerChangedDimensionEvent evt) {
        if (evt.getEntity() instanceof ServerPlayer player) close(player);
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent evt) {
        for (Session session : new ArrayList<>(SESSIONS.values())) close(session.player);
    }

    /**
     * Captures the player's state at open so close can restore it.
     */
    private static final class Session {
        private final ServerPlayer player;
        private final ViewReference ref;
        private final ViewSource source;
        private final Vec3 pos;
        private final float yaw;
        private final float pitch;
        private final boolean noGravity;
        private long lastInput;
        private long inputSequence;
        /**
         * Long.MIN_VALUE never equals a real game time, so the first call in any tick always
         * passes the per-tick checks.
         */
        private long predictedInputTick = Long.MIN_VALUE;
        private double inputPan;
        private double inputTilt;
        private double inputZoom;
        private long lastFlashlight = Long.MIN_VALUE;
        private long lastRaycast = Long.MIN_VALUE;

        private Session(ServerPlayer player, ViewReference ref, ViewSource source) {
            this.player = player;
            this.ref = ref;
            this.source = source;
            pos = player.position();
            yaw = player.getYRot();
            pitch = player.getXRot();
            noGravity = player.isNoGravity();
            // Starts the inactivity timeout from the tick the session opened.
            lastInput = player.level().getGameTime();
        }
    }
}
