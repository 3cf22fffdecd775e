/*
 * Holds input captures as an unmodifiable map from requesting source to captured input. It keeps
 * the set of captured inputs in step with that map and saves it as a string per source in a
 * compound tag.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

/** Saved input captures, keyed by the requesting source. */
public final class InputCaptureState {
    private Map<String, String> requests = Map.of();
    private Set<String> inputs = Set.of();

    public Map<String, String> requests() { return requests; }
    public Set<String> inputs() { return inputs; }
    public boolean captures(String input) { return inputs.contains(input); }
    public boolean requestedBy(String source) { return requests.containsKey(source); }

    public boolean replace(Map<String, String> val) {
        // Returns false when nothing changed, so callers can skip saving or syncing.
        if (requests.equals(val)) return false;
        requests = Map.copyOf(val);
        // Two sources capturing the same input give one entry here, and captures stays true until
        // both drop it.
        inputs = Set.copyOf(requests.values());
        return true;
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        requests.forEach(tag::putString);
        return tag;
    }

    public boolean read(CompoundTag tag) {
        Map<String, String> val = new LinkedHashMap<>();
        for (String key : tag.getAllKeys()) {
            // Non-string or blank entries read as blank and are dropped, so a corrupted tag loads
            // as fewer captures, not as an error.
            String input = tag.getString(key);
            if (!key.isBlank() && !input.isBlank()) val.put(key, input);
        }
        return replace(val);
    }
}
