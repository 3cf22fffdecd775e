/*
 * A map of named values that forwards every operation to a runtime map, except while evaluate
 * runs, when it forwards to the map passed in. snapshot gives an eager copy of the current values.
 * fork gives a lazy overlay on the current map, whose writes and removals never reach the map
 * under it. Such an overlay can be passed to evaluate, so code run by the supplier reads and
 * writes the overlay instead of runtime.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public final class GraphEvaluationState<V> extends AbstractMap<String, V> {
    private final Map<String, V> runtime;
    /**
     * Null outside evaluate; all map methods go through current().
     */
    private Map<String, V> evaluation;

    public GraphEvaluationState(Map<String, V> runtime) {
        this.runtime = runtime;
    }

    public boolean evaluating() {
        return evaluation != null;
    }

    /**
     * Every value is copied eagerly through copy, in the current map's iteration order.
     */
    public Map<String, V> snapshot(UnaryOperator<V> copy) {
        var values = new LinkedHashMap<String, V>();
        current().forEach((key, val) -> values.put(key, copy.apply(val)));
        return values;
    }

    // Copy-on-read overlay: values are copied from the source only when first accessed.
    public Map<String, V> fork(UnaryOperator<V> copy) {
        // The source is fixed at fork time; a later evaluate switching maps doesn't change what
        // this overlay reads.
        var source = current();
        return new AbstractMap<>() {
            // changes holds copied or written values, removed hides single source keys, and
            // cleared hides the whole source.
            private final Map<String, V> changes = new LinkedHashMap<>();
            private final Set<String> removed = new LinkedHashSet<>();
            private boolean cleared;

            @Override
            public boolean containsKey(Object key) {
                // A key in changes is present even after clear; a source key shows only if not
                // cleared and not removed.
                return changes.containsKey(key) || !cleared && !removed.contains(key) && source.containsKey(key);
            }

            @Override
            public V get(Object key) {
                if (changes.containsKey(key)) {
                    return changes.get(key);
                }
                if (!containsKey(key)) {
                    return null;
                }
                // The copy is cached in changes, so changing the returned value affects this
                // overlay and never the source.
                var val = copy.apply(source.get(key));
                changes.put((String) key, val);
                return val;
            }

            @Override
            public V put(String key, V val) {
                // get runs first, so overwriting a source key still copies its old value just to
                // return it.
                var prev = get(key);
                removed.remove(key);
                changes.put(key, val);
                return prev;
            }

            @Override
            public V remove(Object key) {
                var prev = get(key);
                changes.remove(key);
                // Marking the key as removed hides the source entry; a later put un-hides it.
                removed.add((String) key);
                return prev;
            }

            @Override
            public void clear() {
                // The source is never cleared; the flag only hides it from this overlay.
                cleared = true;
                changes.clear();
                removed.clear();
            }

            @Override
            public Set<Entry<String, V>> entrySet() {
                // Keys are gathered once per call: source keys unless cleared, minus removed, plus
                // changes, so new keys come after source keys; values come through get, so
                // iterating copies every source value it reaches.
                var keys = new LinkedHashSet<String>();
                if (!cleared) {
                    keys.addAll(source.keySet());
                }
                keys.removeAll(removed);
                keys.addAll(changes.keySet());
                return new AbstractSet<>() {
                    @Override
                    public int size() {
                        return keys.size();
                    }

                    @Override
                    public Iterator<Entry<String, V>> iterator() {
                        Iterator<String> iterator = keys.iterator();
                        return new Iterator<>() {
                            private String key;

                            @Override
                            public boolean hasNext() {
                                return iterator.hasNext();
                            }

                            @Override
                            public Entry<String, V> next() {
                                key = iterator.next();
                                return new SimpleImmutableEntry<>(key, get(key));
                            }

                            @Override
                            public void remove() {
                                // remove before next, or twice for one next, throws as Iterator
                                // requires.
                                if (key == null) {
                                    throw new IllegalStateException();
                                }
                                removed.add(key);
                                changes.remove(key);
                                // Also dropping the key from the gathered set keeps size in step
                                // with the iteration.
                                iterator.remove();
                                key = null;
                            }
                        };
                    }
                };
            }
        };
    }

    /**
     * Routes all map operations to values while the supplier runs; the finally restores the
     * previous map, so nested calls unwind in order and an exception leaves no map swapped in.
     */
    public <T> T evaluate(Map<String, V> values, Supplier<T> sample) {
        var prev = evaluation;
        evaluation = values;
        try {
            return sample.get();
        } finally {
            evaluation = prev;
        }
    }

    private Map<String, V> current() {
        return evaluation == null ? runtime : evaluation;
    }

    @Override
    public V get(Object key) {
        return current().get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return current().containsKey(key);
    }

    @Override
    public V put(String key, V val) {
        // Outside evaluate writes go straight into runtime.
        return current().put(key, val);
    }

    @Override
    public V remove(Object key) {
        return current().remove(key);
    }

    @Override
    public void clear() {
        current().clear();
    }

    @Override
    public Set<Entry<String, V>> entrySet() {
        // The view belongs to whichever map is current at call time and keeps pointing at it after
        // evaluate returns.
        return current().entrySet();
    }
}
