/*
 * Caches the latest playback state reported for each id on each server, stamped with the overworld
 * game time of the report. Readers get EMPTY once a sample is more than 40 ticks old or stamped in
 * the future, and such samples are removed. Servers are held weakly, so their maps can be dropped
 * along with them.
 */
package com.solraro.gadgetsandgizmos.lib.media;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class WirelessMedia {
    private static final Map<MinecraftServer, Map<UUID, Sample>> SERVERS = new WeakHashMap<>();

    private WirelessMedia() {
    }

    public static void observe(MinecraftServer server, UUID id, MediaPlaybackState state) {
        if (id != null) SERVERS.computeIfAbsent(server, ignored -> new HashMap<>()).put(id, new Sample(state, server.overworld().getGameTime()));
    }

    public static MediaPlaybackState state(MinecraftServer server, UUID id) {
        Map<UUID, Sample> samples = SERVERS.get(server);
        Sample sample = samples == null ? null : samples.get(id);
        if (sample == null) return MediaPlaybackState.EMPTY;
        long age = server.overworld().getGameTime() - sample.tick();
        if (age < 0 || age > 40) { samples.remove(id); return MediaPlaybackState.EMPTY; }
        return sample.state();
    }

    private record Sample(MediaPlaybackState state, long tick) {
    }
}
