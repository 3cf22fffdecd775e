package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Map-like cache for one declared evaluation boundary.
 *
 * <p>A context is sampled before every access. Nothing from an earlier supplied
 * context version can leak into or out of the supplied cache window.
 */
public final class GraphEvaluationCache<K, V> extends AbstractMap<K, V>
{
    private final Map<K, V> values = new HashMap<>();
    private final Supplier<?> context;
    private Object sampledContext;

    public GraphEvaluationCache(final Supplier<?> context)
    { this.context = Objects.requireNonNull(context); }

    private Map<K, V> current()
    {
        // The context is sampled on every access, including writes. Any change by equals() clears
        // all entries, while an equal context keeps them. The first access with a null context
        // clears nothing.
        final Object next = context.get();
        if (!Objects.equals(sampledContext, next))
        {
            values.clear();
            sampledContext = next;
        }
        return values;
    }

    @Override public V get(final Object key) { return current().get(key); }
    @Override public boolean containsKey(final Object key) { return current().containsKey(key); }
    @Override public V put(final K key, final V value) { return current().put(key, value); }
    @Override public V remove(final Object key) { return current().remove(key); }
    @Override public void clear() { current().clear(); }
    /**
     * The returned view is the live backing map, so a later context change empties it.
     * AbstractMap's size and iteration go through this method and so sample the context too.
     */
    @Override public Set<Entry<K, V>> entrySet() { return current().entrySet(); }
}
