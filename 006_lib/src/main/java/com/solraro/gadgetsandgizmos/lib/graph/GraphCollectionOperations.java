/*
 * Implements push, pop and lookup over graph values holding a list or a map. Changes copy the
 * source into a new collection and never alter it. Maps are treated as ordered sequences of their
 * values, so pop and indexOf address map entries by position in iteration order. Element matching
 * is structural and recurses into nested lists and maps.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Non-destructive list and map operations for graph values. */
public final class GraphCollectionOperations
{
    private GraphCollectionOperations() {}

    /**
     * result is the collection after the pop, value is the removed element, and removed says
     * whether anything was taken.
     */
    public record Pop(GraphValue result, GraphValue value, boolean removed) {}

    public static GraphValue push(final GraphValue collection, final GraphValue value, final String key)
    {
        // A map receives the value under key, replacing any existing entry. A null key is stored
        // as the empty string.
        if (collection != null && collection.value() instanceof Map<?, ?> source)
        {
            final Map<Object, Object> result = new LinkedHashMap<>(source);
            result.put(key == null ? "" : key, value);
            return GraphValue.map(result);
        }
        // Anything that is not a map is treated as a list. A null or scalar collection is dropped,
        // and a new one-element list is returned.
        final List<Object> result = new ArrayList<>();
        if (collection != null && collection.value() instanceof List<?> source)
            result.addAll(source);
        result.add(value);
        return GraphValue.list(result);
    }

    /** An invalid index removes nothing; its optional value is typeless rather than a guessed default. */
    public static Pop pop(final GraphValue collection, final double index)
    {
        final GraphValue source = collection == null ? GraphValue.list(List.of()) : collection;
        final int size = source.value() instanceof Map<?, ?> map ? map.size()
                : source.value() instanceof List<?> list ? list.size() : 0;
        // Fractional indexes are floored after the range check. With size 3, index 2.7 pops
        // element 2, while 3.0 or NaN removes nothing.
        if (!Double.isFinite(index) || index < 0 || index >= size)
            return new Pop(source, new GraphValue("any", null), false);
        final int target = (int) Math.floor(index);
        if (source.value() instanceof Map<?, ?> sourceMap)
        {
            final Map<Object, Object> result = new LinkedHashMap<>(sourceMap);
            // Map entries are removed by position: the iterator skips target entries first. So
            // index 1 on {a:1, b:2} removes b.
            final Iterator<Map.Entry<Object, Object>> entries = result.entrySet().iterator();
            for (int i = 0; i < target; i++)
                entries.next();
            final GraphValue value = GraphValue.of(entries.next().getValue());
            entries.remove();
            return new Pop(GraphValue.map(result), value, true);
        }
        // Only lists reach here, because a non-collection has size 0 and always fails the range
        // check.
        final List<Object> result = new ArrayList<>((List<?>) source.value());
        final GraphValue value = GraphValue.of(result.remove(target));
        return new Pop(GraphValue.list(result), value, true);
    }

    public static boolean contains(final GraphValue collection, final GraphValue value)
    {
        return indexOf(collection, value) >= 0;
    }

    public static int indexOf(final GraphValue collection, final GraphValue value)
    {
        if (collection == null)
            return -1;
        // Map values are searched in iteration order, and their position is returned rather than
        // their key. Any other value type yields -1.
        final Iterable<?> values = collection.value() instanceof Map<?, ?> map ? map.values()
                : collection.value() instanceof List<?> list ? list : List.of();
        int index = 0;
        for (final Object entry : values)
        {
            if (equal(GraphValue.of(entry), value))
                return index;
            index++;
        }
        return -1;
    }

    private static boolean equal(final GraphValue a, final GraphValue b)
    {
        if (a == null || b == null)
            return a == b;
        // Types must match exactly, so number 1 and string "1" are unequal.
        if (!a.type().equals(b.type()))
            return false;
        // Numbers are compared by value rather than by the objects that hold them.
        if ("number".equals(a.type()))
            return a.asNumber() == b.asNumber();
        if (a.value() instanceof List<?> left && b.value() instanceof List<?> right)
        {
            if (left.size() != right.size())
                return false;
            for (int i = 0; i < left.size(); i++)
                if (!equal(GraphValue.of(left.get(i)), GraphValue.of(right.get(i))))
                    return false;
            return true;
        }
        if (a.value() instanceof Map<?, ?> left && b.value() instanceof Map<?, ?> right)
        {
            // Maps need identical key sets, and entry order is ignored, unlike lists, which
            // compare element by element.
            if (!left.keySet().equals(right.keySet()))
                return false;
            for (final Object key : left.keySet())
                if (!equal(GraphValue.of(left.get(key)), GraphValue.of(right.get(key))))
                    return false;
            return true;
        }
        return Objects.equals(a.value(), b.value());
    }
}
