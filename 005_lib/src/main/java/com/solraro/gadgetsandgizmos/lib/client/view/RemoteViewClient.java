/*
 * The client half of remote viewing. The server opens a session with a RemoteViewStatePayload
 * naming the view source; while it is active the player's own turning (the mouse moves the local
 * player, whose rotation the server keeps frozen) is taken back each tick and sent as pan and tilt,
 * and the mouse wheel as zoom. Input goes out at least once per client tick, which also keeps the
 * server session from timing out. Sources that predict their aim get numbered input: the client
 * keeps the inputs the server has not answered yet and poses the view from the last server aim
 * plus those inputs, so turning shows at once. A closing state payload, exit, or leaving the level
 * end the view.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.solraro.gadgetsandgizmos.lib.view.PredictedViewSource;
import com.solraro.gadgetsandgizmos.lib.view.RemoteViewAimPayload;
import com.solraro.gadgetsandgizmos.lib.view.RemoteViewInputPayload;
import com.solraro.gadgetsandgizmos.lib.view.RemoteViewPayload;
import com.solraro.gadgetsandgizmos.lib.view.RemoteViewRaycastPayload;
import com.solraro.gadgetsandgizmos.lib.view.RemoteViewStatePayload;
import com.solraro.gadgetsandgizmos.lib.view.ViewPose;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;
import com.solraro.gadgetsandgizmos.lib.view.ViewRig;
import com.solraro.gadgetsandgizmos.lib.view.ViewSource;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client state, input and pose of the player's remote view. */
public final class RemoteViewClient {
    /** Degrees of zoom per wheel notch; a positive notch narrows the field of view. */
    private static final double ZOOM_PER_NOTCH = 5.0;

    private static ViewReference reference;
    private static long startedAt;
    private static float frozenYaw;
    private static float frozenPitch;
    private static double pan;
    private static double tilt;
    private static double zoom;
    private static long sequence;
    private static ViewRig.State serverAim;
    private static final Deque<RemoteViewInputPayload> UNANSWERED = new ArrayDeque<>();
    private static RemoteViewRaycastPayload rayResult;
    private static long rayResultTime;

    private RemoteViewClient() {}

    /** Called once by the client bootstrap: takes the server's view payloads and follows client ticks and the wheel. */
    public static void bootstrap() {
        RemoteViewStatePayload.registerClientHandler(RemoteViewClient::state);
        RemoteViewAimPayload.registerClientHandler(RemoteViewClient::aim);
        RemoteViewRaycastPayload.registerClientHandler(RemoteViewClient::raycast);
        NeoForge.EVENT_BUS.addListener(RemoteViewClient::tick);
        NeoForge.EVENT_BUS.addListener(RemoteViewClient::scroll);
    }

    public static boolean isActive() {
        return reference != null;
    }

    /** The viewed source's reference, or null when no view is active. */
    public static ViewReference reference() {
        return reference;
    }

    /** The viewed source in the client level, or null when inactive or not loaded. */
    public static ViewSource source() {
        var ref = reference;
        return ref == null ? null : ref.resolve(Minecraft.getInstance().level);
    }

    /** When the current view started (Util.getMillis). */
    public static long startedAt() {
        return startedAt;
    }

    /** The last raycast result the server sent for this view, or null. */
    public static RemoteViewRaycastPayload rayResult() {
        return rayResult;
    }

    public static long rayResultTime() {
        return rayResultTime;
    }

    /**
     * The view's pose, or null without a source. A predicting source is posed from the server's
     * last aim with every unanswered and unsent input applied on top.
     */
    public static ViewPose pose(float partialTick) {
        var source = source();
        if (source == null) return null;
        if (source instanceof PredictedViewSource predicted && serverAim != null) return predicted.viewPose(partialTick, predictedAim());
        return source.viewPose(partialTick);
    }

    /** The server's last aim with the unanswered and pending input applied, or null before the first aim. */
    private static ViewRig.State predictedAim() {
        if (serverAim == null) return null;
        var rig = new ViewRig();
        rig.restore(serverAim);
        for (var input : UNANSWERED) {
            rig.turn(input.pan(), input.tilt());
            rig.zoom(input.zoom());
        }
        rig.turn(pan, tilt);
        rig.zoom(zoom);
        return rig.state();
    }

    /** Adds view input (degrees of pan and tilt, degrees of zoom) to be sent with the next flush. */
    private static void input(double panDelta, double tiltDelta, double zoomDelta) {
        if (!isActive()) return;
        if (Double.isFinite(panDelta)) pan += panDelta;
        if (Double.isFinite(tiltDelta)) tilt += tiltDelta;
        if (Double.isFinite(zoomDelta)) zoom += zoomDelta;
    }

    /**
     * Sends the input gathered so far (also when it is zero, which keeps the session alive) and
     * starts gathering anew. Numbered input goes to predicting sources and is kept until answered.
     */
    public static void flushInput() {
        if (!isActive()) return;
        if (source() instanceof PredictedViewSource) {
            var payload = new RemoteViewInputPayload(++sequence, pan, tilt, zoom);
            UNANSWERED.addLast(payload);
            PacketDistributor.sendToServer(payload);
        } else {
            PacketDistributor.sendToServer(new RemoteViewPayload(pan, tilt, zoom, false));
        }
        pan = tilt = zoom = 0.0;
    }

    /** Asks the server to end the view and ends it here at once. */
    public static void exit() {
        if (!isActive()) return;
        PacketDistributor.sendToServer(new RemoteViewPayload(0.0, 0.0, 0.0, true));
        reset(null);
    }

    private static void state(RemoteViewStatePayload msg) {
        var ref = msg.active() ? ViewReference.fromTag(msg.source()) : null;
        // An active payload that names no readable source ends the view like a closing one.
        reset(ref);
        if (ref == null) return;
        startedAt = Util.getMillis();
        var player = Minecraft.getInstance().player;
        if (player != null) {
            frozenYaw = player.getYRot();
            frozenPitch = player.getXRot();
        }
    }

    /** An aim reply: inputs up to its number are answered; replies for another source or older than the last are dropped. */
    private static void aim(RemoteViewAimPayload msg) {
        if (reference == null || !reference.equals(ViewReference.fromTag(msg.source()))) return;
        while (!UNANSWERED.isEmpty() && UNANSWERED.peekFirst().sequence() <= msg.sequence()) UNANSWERED.removeFirst();
        serverAim = msg.aim();
    }

    private static void raycast(RemoteViewRaycastPayload msg) {
        if (reference == null || !reference.equals(ViewReference.fromTag(msg.source()))) return;
        rayResult = msg;
        rayResultTime = Util.getMillis();
    }

    private static void reset(ViewReference ref) {
        reference = ref;
        pan = tilt = zoom = 0.0;
        sequence = 0L;
        serverAim = null;
        UNANSWERED.clear();
        rayResult = null;
        rayResultTime = 0L;
    }

    /**
     * Each client tick the player's turn since the last tick becomes view input (yaw to pan, pitch
     * down to tilt down) and the player is turned back; then the input is sent.
     */
    private static void tick(ClientTickEvent.Post evt) {
        if (!isActive()) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            reset(null);
            return;
        }
        var player = mc.player;
        input(Mth.wrapDegrees(player.getYRot() - frozenYaw), -(player.getXRot() - frozenPitch), 0.0);
        player.setYRot(frozenYaw);
        player.setXRot(frozenPitch);
        flushInput();
    }

    /** While viewing (and no screen is open), the wheel zooms the view instead of scrolling the hotbar. */
    private static void scroll(InputEvent.MouseScrollingEvent evt) {
        if (!isActive() || Minecraft.getInstance().screen != null) return;
        input(0.0, 0.0, evt.getScrollDeltaY() * ZOOM_PER_NOTCH);
        evt.setCanceled(true);
    }
}
