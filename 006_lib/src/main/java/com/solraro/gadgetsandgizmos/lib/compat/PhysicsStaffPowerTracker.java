package com.solraro.gadgetsandgizmos.lib.compat;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/**
 * Per-server Physics Staff power state, advanced one step after every server tick. get hands out
 * one tracker per running server; beginShutdown stops the tracker from stepping and forgets it, so
 * a server started later in the same process gets a fresh one.
 */
public final class PhysicsStaffPowerTracker {
    private static final Map<MinecraftServer, PhysicsStaffPowerTracker> TRACKERS = new WeakHashMap<>();

    private long steps;
    private boolean shuttingDown;

    private PhysicsStaffPowerTracker() {
    }

    public static synchronized PhysicsStaffPowerTracker get(MinecraftServer server) {
        return TRACKERS.computeIfAbsent(server, ignored -> new PhysicsStaffPowerTracker());
    }

    /** Advances one step; a tracker whose shutdown has begun no longer steps. */
    public void tick(MinecraftServer server) {
        if (!shuttingDown) steps++;
    }

    public void beginShutdown(MinecraftServer server) {
        shuttingDown = true;
        synchronized (PhysicsStaffPowerTracker.class) {
            TRACKERS.remove(server, this);
        }
    }
}
