/*
 * Gathers the reports made between engine ticks, merging several reports of one source into a
 * single Source. drain hands over the collected map and empties the batch.
 */
package com.solraro.gadgetsandgizmos.lib.client.sound;

import com.solraro.gadgetsandgizmos.lib.media.MediaPlaybackState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

final class MediaSourceBatch {
    record Source(MediaPlaybackState state, Vec3 pos, boolean global) {
    }

    private final Map<UUID, Source> sources = new HashMap<>();

    void offer(UUID source, MediaPlaybackState state, Vec3 pos, boolean global, Vec3 listener) {
        var next = new Source(state, pos, global);
        // The state with the higher revision wins, and left wins ties. The location is chosen
        // separately: a global report beats a positional one, otherwise the report nearer the
        // listener wins. E.g. reports at 10 and 30 blocks keep the 10-block position.
        sources.merge(source, next, (left, right) -> {
            var latest = left.state().revision() >= right.state().revision() ? left.state() : right.state();
            var location = left.global() != right.global() ?
                left.global() ? left : right :
                left.pos().distanceToSqr(listener) <= right.pos().distanceToSqr(listener) ? left : right;
            return new Source(latest, location.pos(), location.global());
        });
    }

    Map<UUID, Source> drain() {
        // Returns a copy so later offers cannot change the map being applied.
        var res = new HashMap<>(sources);
        sources.clear();
        return res;
    }

    void clear() {
        sources.clear();
    }
}
