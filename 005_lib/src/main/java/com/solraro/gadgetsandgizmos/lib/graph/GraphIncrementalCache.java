/*
 * Memoizes a value per key and tracks which keys each computation read, so later reads recompute
 * only what depends on something that changed. A read stamps its entry with the caller's frame
 * object. Within the same frame, compared by identity, the stored entry is reused; in a new frame
 * it is revalidated by refreshing its dependencies and comparing their versions. Versions rise
 * only when a computed or seeded value differs from the stored snapshot, which keeps unchanged
 * results from spreading recomputation. The whole cache is cleared whenever the context supplier
 * returns a different value.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class GraphIncrementalCache<K, V> {
    private final Supplier<?> context;

    private final Function<V, V> snapshot;

    private final boolean verifyRetainedValues, detachSources;

    private final Map<K, Entry> entries = new HashMap<>();

    /**
     * Holds the entries whose calculation is running. Reads made meanwhile are recorded as
     * dependencies of the top one.
     */
    private final ArrayDeque<Entry> evaluating = new ArrayDeque<>();

    private Object currentContext;

    public GraphIncrementalCache(Supplier<?> context) {
        this(context, Function.identity());
    }

    public GraphIncrementalCache(Supplier<?> context, Function<V, V> snapshot) {
        this(context, snapshot, true);
    }

    public GraphIncrementalCache(
        Supplier<?> context,
        Function<V, V> snapshot,
        boolean verifyRetainedValues
    ) {
        this(context, snapshot, verifyRetainedValues, false);
    }

    public GraphIncrementalCache(
        Supplier<?> context,
        Function<V, V> snapshot,
        boolean verifyRetainedValues,
        boolean detachSources
    ) {
        this.context = Objects.requireNonNull(context);
        this.snapshot = Objects.requireNonNull(snapshot);
        this.verifyRetainedValues = verifyRetainedValues;
        this.detachSources = detachSources;
    }

    public V read(
        K key,
        Object frame,
        Predicate<K> retained,
        Function<K, V> calculate
    ) {
        return read(key, frame, retained, calculate, null);
    }

    public V read(
        K key,
        Object frame,
        Predicate<K> retained,
        Function<K, V> calculate,
        BiConsumer<K, V> publish
    ) {
        checkContext();

        Entry entry = refresh(key, frame, retained, calculate, publish);

        // Records the version this key was seen at in the calculation that triggered this read.
        if (!evaluating.isEmpty()) evaluating.peek().reads.put(key, entry.version);

        publish(key, entry, publish);

        return entry.value;
    }

    private Entry refresh(
        K key,
        Object frame,
        Predicate<K> retained,
        Function<K, V> calculate,
        BiConsumer<K, V> publish
    ) {
        Entry entry = entries.computeIfAbsent(key, ignored -> new Entry());

        // Frames are compared by identity, so callers pass a new object for each pass.
        if (entry.frame == frame) return entry;

        // A key read while its own calculation is running forms a cycle. The key and every active
        // calculation are flagged, and a value is computed directly without caching. Flagged
        // entries skip the reuse path, so they recalculate in every new frame.
        if (entry.busy) {
            entry.cyclic = true;

            evaluating.forEach(active -> active.cyclic = true);

            Entry fallback = new Entry();
            fallback.value = calculate.apply(key);

            return fallback;
        }

        entry.busy = true;

        try {
            // With verifyRetainedValues, the stored value must still equal its snapshot, which
            // catches values mutated in place after being returned.
            boolean unchanged =
                entry.calculated && !entry.cyclic && retained.test(key) &&
                    (!verifyRetainedValues || Objects.equals(entry.comparison, entry.value));

            // Dependencies are refreshed in the order they were read. The first whose version
            // moved since it was recorded forces a recalculation.
            if (unchanged) for (Map.Entry<K, Long> dependency : entry.dependencies.entrySet()) {
                Entry source = refresh(dependency.getKey(), frame, retained, calculate, publish);
                publish(dependency.getKey(), source, publish);

                if (source.version != dependency.getValue()) {
                    unchanged = false;

                    break;
                }
            }

            if (!unchanged) {
                entry.reads = new LinkedHashMap<>();

                evaluating.push(entry);

                V value;
                try {
                    value = calculate.apply(key);
                }
                finally {
                    // The pop happens in finally so an exception in calculate does not leave this
                    // entry collecting reads for others. Its old dependencies and frame stay, so
                    // the next read retries.
                    evaluating.pop();
                }

                // Consumer links move from the old dependency set to the new one; invalidate()
                // walks these links.
                for (K dependency : entry.dependencies.keySet()) {
                    Entry source = entries.get(dependency);
                    if (source != null) source.consumers.remove(key);
                }

                entry.dependencies = entry.reads;
                entry.reads = null;

                for (K dependency : entry.dependencies.keySet()) {
                    Entry source = entries.get(dependency);
                    if (source != null) source.consumers.add(key);
                }

                // Example: a value equal to the stored snapshot keeps version 3, so consumers that
                // recorded 3 stay valid. A different value makes it 4, and they recalculate.
                if (!entry.initialized || !Objects.equals(entry.comparison, value)) {
                    entry.version++;
                    entry.comparison = snapshot.apply(value);
                }
                // The value is stored either way, so a fresh one replaces a value mutated in place.
                // When detachSources is set, values for keys that are not retained are stored as a
                // snapshot.
                entry.value = detachSources && !retained.test(key) ? snapshot.apply(value) : value;

                entry.initialized = true;
                entry.calculated = true;
            }

            entry.frame = frame;

            return entry;
        }
        finally {
            entry.busy = false;
        }
    }

    public void seed(K key, Object frame, V value) {
        seed(key, frame, value, null);
    }

    public void seed(K key, Object frame, V value, BiConsumer<K, V> publish) {
        checkContext();

        Entry entry = entries.computeIfAbsent(key, ignored -> new Entry());
        // Seeding an entry in the middle of its calculation is ignored.
        if (entry.busy) return;

        if (!entry.initialized || !Objects.equals(entry.comparison, value)) {
            entry.version++;
            entry.comparison = snapshot.apply(value);
            entry.value = detachSources ? snapshot.apply(value) : value;

            // Consumers, and transitively their consumers, lose their frame stamp, so the next
            // read revalidates them.
            for (K consumer : Set.copyOf(entry.consumers)) invalidate(consumer);
        }

        entry.initialized = true;
        entry.frame = frame;

        publish(key, entry, publish);
    }

    public long revision(K key) {
        Entry entry = entries.get(key);

        // Unknown keys report 0. The first calculated or seeded value raises the version to 1.
        return entry == null ? 0 : entry.version;
    }

    private void publish(K key, Entry entry, BiConsumer<K, V> publish) {
        // Each version is passed to the publisher at most once. It is never passed while the entry
        // is mid-calculation or before it has a value.
        if (publish == null || entry.busy || !entry.initialized || entry.published == entry.version) return;

        publish.accept(key, entry.value);

        entry.published = entry.version;
    }

    private void checkContext() {
        Object next = context.get();

        if (Objects.equals(currentContext, next)) return;

        clear();

        currentContext = next;
    }

    public void invalidate(K key) {
        Set<K> visited = new HashSet<>();

        ArrayDeque<K> pending = new ArrayDeque<>();

        pending.add(key);

        while (!pending.isEmpty()) {
            K next = pending.removeFirst();

            // The visited set stops the walk from looping on cyclic dependencies. Entries are
            // kept; only their frame is cleared.
            if (!visited.add(next)) continue;

            Entry entry = entries.get(next);

            if (entry == null) continue;

            entry.frame = null;

            pending.addAll(entry.consumers);
        }
    }

    public void clear() {
        entries.clear();
    }

    private final class Entry {
        private V value, comparison;

        private long version, published;

        private boolean initialized, calculated, busy, cyclic;

        private Object frame;

        private Map<K, Long> dependencies = Map.of(), reads;

        private final Set<K> consumers = new HashSet<>();
    }
}
