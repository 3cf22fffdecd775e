/*
 * Tracks active sounds by id with normalized settings. start replaces any entry, and update
 * rewrites everything except the sound name, returning the new settings only when something
 * changed so callers can react to real changes.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class GraphSoundPlayback {
    public record Settings(String sound, boolean world, double x, double y, double z,
                    float volume, float pitch, boolean loop) {
        public Settings {
            sound = sound == null ? "" : sound.trim();
            x = Double.isFinite(x) ? x : 0;
            y = Double.isFinite(y) ? y : 0;
            z = Double.isFinite(z) ? z : 0;
            // Non-finite volume or pitch fall back to 1; otherwise volume 20 becomes 16 and pitch
            // 0 becomes 0.01.
            volume = Float.isFinite(volume) ? Math.clamp(volume, 0, 16) : 1;
            pitch = Float.isFinite(pitch) ? Math.clamp(pitch, 0.01f, 4) : 1;
        }
    }

    private final Map<String, Settings> active = new LinkedHashMap<>();

    public void start(String id, Settings settings) {
        active.put(id, settings);
    }

    public boolean stop(String id) {
        return active.remove(id) != null;
    }

    public Settings settings(String id) {
        return active.get(id);
    }

    public boolean isEmpty() {
        return active.isEmpty();
    }

    public Set<String> ids() {
        // Returns a copy so callers can stop sounds while iterating over the ids.
        return Set.copyOf(active.keySet());
    }

    public void clear() {
        active.clear();
    }

    public Settings update(String id, Settings controls) {
        var previous = active.get(id);
        if (previous == null) return null;
        // The sound name always comes from the stored entry; the record constructor normalizes the
        // new controls again.
        var next = new Settings(previous.sound(), controls.world(), controls.x(), controls.y(),
                controls.z(), controls.volume(), controls.pitch(), controls.loop());
        // null means either an unknown id or no change.
        if (previous.equals(next)) return null;
        active.put(id, next);
        return next;
    }
}
