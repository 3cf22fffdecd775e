/*
 * Lays locally recorded edits, each tagged with its revision, over a baseline map until the
 * baseline's revision catches up; record stores edits and merge builds the combined view for one
 * source.
 */
package com.solraro.gadgetsandgizmos.lib.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Preserves a newer locally-known value until the baseline reaches that revision. */
public final class VersionedValueOverlay<K, V> {
    private Object source;
    private final Map<K, Change<V>> changes = new LinkedHashMap<>();

    public void record(Object source, long revision, Map<K, V> values, Set<K> removed) {
        if (!Objects.equals(this.source, source)) {
            clear();
            this.source = source;
        }
        // A later record for a key replaces its earlier change; entries are dropped only by clear
        // or a source switch.
        values.forEach((key, value) -> changes.put(key, new Change<>(revision, value, false)));
        removed.forEach((key) -> changes.put(key, new Change<>(revision, null, true)));
    }

    public Map<K, V> merge(Object source, long revision, Map<K, V> baseline) {
        Map<K, V> result = new LinkedHashMap<>(baseline);
        if (!Objects.equals(this.source, source)) return result;

        changes.forEach((key, change) -> {
            // A change at revision 12 overrides a baseline at revision 10 but is ignored once the
            // baseline reaches 12.
            if (change.revision <= revision) return;
            if (change.removed) {
                result.remove(key);
            } else {
                result.put(key, change.value);
            }
        });
        return result;
    }

    public void clear() {
        source = null;
        changes.clear();
    }

    private record Change<V>(long revision, V value, boolean removed) {
    }
}
