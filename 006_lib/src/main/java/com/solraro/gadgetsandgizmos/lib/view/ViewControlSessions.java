package com.solraro.gadgetsandgizmos.lib.view;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.server.level.ServerPlayer;

/**
 * Who steers a controlled view source from a controller panel. The first player whose input
 * applies claims the source; the claim lasts while that player keeps sending input and lapses
 * CLAIM_NANOS after the last one, after which anyone may take over. A source under a remote view
 * session takes no panel input.
 */
public final class ViewControlSessions {
    public static final long CLAIM_NANOS = 3_000_000_000L;
    private static final Map<ViewReference, Claim> CLAIMS = new HashMap<>();
    static LongSupplier clock = System::nanoTime;

    private record Claim(UUID player, long at) {}

    private ViewControlSessions() {
    }

    /**
     * Applies one controller input: the settings it changes, then its pan and tilt as a turn.
     * False when the input is invalid, the source does not resolve in the player's level as an
     * available controlled source, it is being remotely viewed, or another player holds it.
     */
    public static synchronized boolean apply(ServerPlayer player, ViewReference source, ViewControlInput input) {
        if (player == null || source == null || input == null || !input.valid()) return false;
        if (!(source.resolve(player.level()) instanceof ControlledViewSource controlled)
                || !controlled.isViewAvailable() || RemoteViewSessions.isViewing(controlled)
                || !available(source, player.getUUID())) return false;
        CLAIMS.put(source, new Claim(player.getUUID(), clock.getAsLong()));
        controlled.applyViewSettings(input.settings(controlled.viewControlState()));
        if (input.pan() != 0.0 || input.tilt() != 0.0) controlled.controlView(input.pan(), input.tilt(), 0.0);
        return true;
    }

    /** True when nobody holds the source, the player holds it, or the holder's claim has lapsed. */
    public static synchronized boolean available(ViewReference source, UUID player) {
        Claim claim = CLAIMS.get(source);
        if (claim != null && clock.getAsLong() - claim.at() > CLAIM_NANOS) {
            CLAIMS.remove(source);
            return true;
        }
        return claim == null || claim.player().equals(player);
    }

    /** Drops any claim on the source. */
    public static synchronized void release(ViewReference source) {
        CLAIMS.remove(source);
    }
}
