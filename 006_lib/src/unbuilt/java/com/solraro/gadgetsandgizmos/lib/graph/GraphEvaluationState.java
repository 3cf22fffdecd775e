/*
 * A map view that reads and writes the runtime map, except during evaluate, when every operation
 * goes to a temporary map. Nested evaluate calls restore the previous redirection in finally, even
 * if the sample throws. snapshot copies each value from whichever map is current.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public final class GraphEvaluationState<V> extends AbstractMap<String, V> {
    private final Map<String, V> runtime;
    private Map<String, V> evaluation;

    /**
     * runtime is kept by reference, so writes outside evaluate reach the caller's map.
     */
    public GraphEvaluationState(Map<String, V> runtime) { this.runtime = runtime; }

    public boolean evaluating() { return evaluation != null; }

    /**
     * Values are copied with the caller's function, so the result can be changed without touching
     * the current map.
     */
    public Map<String, V> snapshot(UnaryOperator<V> copy) {
        Map<String, V> values = new LinkedHashMap<>();
        current().forEach((key, val) -> values.put(key, copy.apply(val)));
        return values;
    }

    public <T> T evaluate(Map<String, V> values, Supplier<T> sample) {
        var prev = evaluation;
        evaluation = values;
        try { return sample.get(); }
        finally { evaluation = prev; }
    }

    private Map<String, V> current() { return evaluation == null ? runtime : evaluation; }
    @Override public V get(Object key) { return current().get(key); }
    @Override public boolean containsKey(Object key) { return current().containsKey(key); }
    @Override public V put(String key, V val) { return current().put(key, val); }
    @Override public V remove(Object key) { return current().remove(key); }
    @Override public void clear() { current().clear(); }
    /**
     * AbstractMap builds size, iteration and equality on entrySet, so those also follow the
     * current map.
     */
    @Override public Set<Entry<String, V>> entrySet() { return current().entrySet(); }
}
