/*
 * Presents a map whose values are the source's values passed through convert, computing each
 * converted value on demand instead of storing it. Size, lookups and iteration all read the source
 * map at call time. put is refused by AbstractMap, and the entry iterator has no remove, so
 * changes through the view fail.
 */
package com.solraro.gadgetsandgizmos.lib.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/** Read-only transformed view; iteration and lookups always reflect the current source map. */
public final class MappedValueView<K, V, R> extends AbstractMap<K, R> {
    private final Map<K, V> source;
    private final Function<V, R> convert;

    public MappedValueView(Map<K, V> source, Function<V, R> convert) {
        this.source = Objects.requireNonNull(source);
        this.convert = Objects.requireNonNull(convert);
    }

    @Override public R get(Object key) {
        V val = source.get(key);
        // A missing key and a null stored value both return null without calling convert. The
        // inherited containsKey and containsValue walk entrySet, so they call convert for each
        // entry they visit.
        return val == null ? null : convert.apply(val);
    }

    @Override public int size() { return source.size(); }

    @Override
    public Set<Map.Entry<K, R>> entrySet() {
        return new AbstractSet<>() {
            @Override public int size() { return source.size(); }

            @Override
            public Iterator<Map.Entry<K, R>> iterator() {
                Iterator<Map.Entry<K, V>> entries = source.entrySet().iterator();
                return new Iterator<>() {
                    @Override public boolean hasNext() { return entries.hasNext(); }

                    @Override
                    public Map.Entry<K, R> next() {
                        Map.Entry<K, V> entry = entries.next();
                        // Every next converts again and returns a new immutable entry, so setValue
                        // on it throws.
                        return new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), convert.apply(entry.getValue()));
                    }
                };
            }
        };
    }
}
