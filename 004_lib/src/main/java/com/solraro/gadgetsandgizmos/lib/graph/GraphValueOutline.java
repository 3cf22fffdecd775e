/*
 * Holds expand/collapse and selection state for a tree view of a nested GraphValue and flattens
 * the visible part into rows. A path is a list of keys: map keys as strings, list indices as
 * decimal strings. Paths are resolved against whatever root the caller passes on each call, so a
 * path that goes stale falls back instead of failing. toggle and select change the state, and
 * snapshot reads it to build a depth-first list of rows capped at a row budget.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GraphValueOutline {
    /**
     * Paths are held as immutable lists so the set compares them by content. The constructor adds
     * the empty path so the root starts expanded.
     */
    private final Set<List<String>> expanded = new HashSet<>();
    private List<String> selected = List.of();

    public GraphValueOutline() {
        expanded.add(List.of());
    }

    public List<String> selected() {
        return selected;
    }

    public GraphValue selectedValue(final GraphValue root) {
        final var value = resolve(root, selected);
        // When the stored selection no longer resolves against this root, the selection resets to
        // the root and the root is returned.
        if (value == null) {
            selected = List.of();
            return root;
        }
        return value;
    }

    public void select(final GraphValue root, final List<String> path) {
        // A path that doesn't resolve is ignored and the previous selection stays.
        if (resolve(root, path) != null) {
            selected = List.copyOf(path);
        }
    }

    public boolean toggle(final GraphValue root, final List<String> path) {
        // Only maps and lists that are not images can be expanded, and anything else returns false
        // with no state change. remove returning false means the path was collapsed, so it is
        // added; paths that later disappear stay in the set.
        if (!isCollection(resolve(root, path))) {
            return false;
        }
        final var key = List.copyOf(path);
        if (!expanded.remove(key)) {
            expanded.add(key);
        }
        return true;
    }

    public Snapshot snapshot(final GraphValue root, final int maximumRows) {
        final List<Row> rows = new ArrayList<>();
        if (root == null || maximumRows <= 0) {
            return new Snapshot(List.of(), false);
        }
        // truncated is true when the row budget or the depth cap stopped the walk early.
        final boolean finished = append(rows, root, List.of(), "", maximumRows, 0);
        return new Snapshot(List.copyOf(rows), !finished);
    }

    public static boolean isCollection(final GraphValue value) {
        // "image" values are never collections, even when backed by a map or list, so they show as
        // leaves.
        return value != null
                && !"image".equals(value.type())
                && (value.value() instanceof Map<?, ?> || value.value() instanceof List<?>);
    }

    public static GraphValue resolve(final GraphValue root, final List<String> path) {
        var current = root;
        for (final var key : path) {
            if (!isCollection(current)) {
                return null;
            }
            if (current.value() instanceof Map<?, ?> map) {
                Object value = null;
                var found = false;
                for (final var entry : map.entrySet()) {
                    // Map keys are compared through String.valueOf, so a non-string key such as 1
                    // matches the path element "1", and the first matching entry wins.
                    if (String.valueOf(entry.getKey()).equals(key)) {
                        value = entry.getValue();
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return null;
                }
                current = GraphValue.of(value);
                continue;
            }
            final List<?> list = (List<?>) current.value();
            try {
                // A list element needs an in-range decimal index. Anything else makes the whole
                // path unresolvable.
                final int index = Integer.parseInt(key);
                if (index < 0 || index >= list.size()) {
                    return null;
                }
                current = GraphValue.of(list.get(index));
            } catch (final NumberFormatException ignored) {
                return null;
            }
        }
        return current;
    }

    private boolean append(
            final List<Row> rows,
            final GraphValue value,
            final List<String> path,
            final String key,
            final int maximumRows,
            final int depth) {
        // The budget is checked before adding a row, so at most maximumRows rows are produced, and
        // false marks truncation. With maximumRows 3 and an expanded root of five leaf children,
        // the result is the root and two children, then false.
        if (rows.size() >= maximumRows) {
            return false;
        }
        final var collection = isCollection(value);
        final var open = collection && expanded.contains(path);
        rows.add(new Row(path, key, value, depth, collection, open));
        if (!open) {
            return true;
        }
        // Children below depth 64 are not walked, and that counts as truncation, which bounds
        // recursion on deeply nested values.
        if (depth >= 64) {
            return false;
        }
        if (value.value() instanceof Map<?, ?> map) {
            for (final var entry : map.entrySet()) {
                final var child = String.valueOf(entry.getKey());
                if (!append(rows, GraphValue.of(entry.getValue()), childPath(path, child), child, maximumRows, depth + 1)) {
                    return false;
                }
            }
        } else if (value.value() instanceof List<?> list) {
            for (int index = 0; index < list.size(); index++) {
                final var child = Integer.toString(index);
                // List children show "[i]" as their key but use the plain index in their path, so
                // resolve can parse it.
                if (!append(rows, GraphValue.of(list.get(index)), childPath(path, child), "[" + index + "]", maximumRows, depth + 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static List<String> childPath(final List<String> parent, final String child) {
        final List<String> result = new ArrayList<>(parent);
        result.add(child);
        return List.copyOf(result);
    }

    public record Row(List<String> path, String key, GraphValue value, int depth, boolean collection, boolean expanded) {
        public Row {
            // The path is copied so rows stay immutable even if the caller's list changes.
            path = List.copyOf(path);
        }
    }

    public record Snapshot(List<Row> rows, boolean truncated) {
    }
}
