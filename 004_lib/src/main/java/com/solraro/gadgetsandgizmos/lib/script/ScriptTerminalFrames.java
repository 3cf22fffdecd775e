/*
 * Remembers the latest ScriptTerminal published for each target, grouped per server and tagged
 * with the owner UUID that published it. publish replaces any earlier frame for that target, frame
 * reads it back or returns null, and release drops every frame one owner published. Both map
 * levels are WeakHashMaps, so entries also disappear once a server or target is no longer
 * reachable.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Latest terminal frame per target, kept per server and dropped when that server stops. */
public final class ScriptTerminalFrames {
    private static final Map<MinecraftServer, Map<Object, Entry>> FRAMES = new WeakHashMap<>();

    static {
        // The listener is registered once, when the class first loads, and clears a stopped
        // server's frames explicitly.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> FRAMES.remove(event.getServer()));
    }

    private ScriptTerminalFrames() {}

    public static void publish(MinecraftServer server, Object target, UUID owner, ScriptTerminal frame) {
        FRAMES.computeIfAbsent(server, ignored -> new WeakHashMap<>()).put(target, new Entry(owner, frame));
    }

    public static ScriptTerminal frame(MinecraftServer server, Object target) {
        Map<Object, Entry> frames = FRAMES.get(server);
        Entry entry = frames == null ? null : frames.get(target);
        return entry == null ? null : entry.frame();
    }

    public static void release(MinecraftServer server, UUID owner) {
        Map<Object, Entry> frames = FRAMES.get(server);
        // removeIf on the values view removes the whole map entries.
        if (frames != null) frames.values().removeIf(entry -> entry.owner().equals(owner));
    }

    private record Entry(UUID owner, ScriptTerminal frame) {}
}
