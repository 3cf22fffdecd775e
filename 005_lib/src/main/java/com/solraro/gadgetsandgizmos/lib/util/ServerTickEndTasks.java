/*
 * Keeps, per server, an insertion-ordered map from owner to the latest task scheduled for it, and
 * runs each stored task once when the server tick ends. Scheduling again for the same owner
 * replaces the task but keeps its place in the order. The map is detached from SERVERS before its
 * tasks run, so a task scheduled during the run goes into a new map. Pending tasks are discarded
 * when the server stops.
 */
package com.solraro.gadgetsandgizmos.lib.util;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Coalesces repeated requests for the same object owner into one callback at the end of the current
 * server tick. New owners made while the batch flushes run on the next tick instead.
 */
@OptionalSubscriber(modid = "gadgetsngizmos")
public final class ServerTickEndTasks {
    private static final Map<MinecraftServer, Map<Object, Runnable>> SERVERS = new IdentityHashMap<>();

    private ServerTickEndTasks() {}

    public static boolean schedule(MinecraftServer server, Object owner, Runnable task) {
        // The maps have no locking, so scheduling is limited to the server thread.
        if (!server.isSameThread())
            throw new IllegalStateException("End-of-tick tasks belong to the server thread");
        Map<Object, Runnable> tasks = SERVERS.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
        // At 4096 distinct owners a new owner is refused with false, while replacing the task of
        // an existing owner still succeeds.
        if (tasks.size() >= 4096 && !tasks.containsKey(owner)) return false;
        tasks.put(Objects.requireNonNull(owner), Objects.requireNonNull(task));
        return true;
    }

    public static void cancel(MinecraftServer server, Object owner) {
        Map<Object, Runnable> tasks = SERVERS.get(server);
        if (tasks == null) return;
        tasks.remove(owner);
        // Drops the empty map so an idle server keeps no entry.
        if (tasks.isEmpty()) SERVERS.remove(server);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void tick(ServerTickEvent.Post event) {
        // A cancel made by a running task cannot stop later tasks of this batch, because the batch
        // is no longer in SERVERS.
        Map<Object, Runnable> tasks = SERVERS.remove(event.getServer());
        if (tasks == null) return;
        // New owners scheduled while a batch flushes belong to the next server tick.
        for (Runnable task : tasks.values()) task.run();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Tasks that were never flushed are discarded.
        SERVERS.remove(event.getServer());
    }
}
