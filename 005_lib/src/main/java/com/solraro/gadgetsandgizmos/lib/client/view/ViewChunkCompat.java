/*
 * Tells renderer integrations when a chunk of a streamed view level is loaded or dropped, since
 * such levels are filled by view streams rather than the game's own chunk packets, which is what
 * chunk-tracking renderers listen to. Integrations register a listener; without any, nothing
 * happens.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

/** Chunk load and unload notices of streamed view levels. */
public final class ViewChunkCompat {
    /** Receives a chunk's new status in a streamed level. */
    public interface Listener {
        void chunkStatus(ClientLevel level, ChunkPos pos, boolean loaded);
    }

    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private ViewChunkCompat() {}

    public static void listen(Listener listener) {
        LISTENERS.add(Objects.requireNonNull(listener));
    }

    /** Reports that a streamed chunk was loaded (true) or dropped (false). */
    public static void streamChunkStatus(ClientLevel level, ChunkPos pos, boolean loaded) {
        for (Listener listener : LISTENERS) {
            listener.chunkStatus(level, pos, loaded);
        }
    }
}
