/*
 * Cursor-style navigator over a nested GraphValue: a path of keys from the root plus a scroll
 * offset into the current collection's children, for paging through entries one window at a time.
 * The root is passed into each call, not held. current trims the path at the first key that no
 * longer resolves, so the state repairs itself when the value changes. enter, back, reset and
 * trimming all reset the offset to 0, and entries and scroll clamp it so the last page stays full.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GraphValueTree {
    private final List<String> path = new ArrayList<>();
    private int offset;

    public List<String> path() {
        // The live path is mutable, so callers only get an immutable copy.
        return List.copyOf(path);
    }

    public int offset() {
        return offset;
    }

    public GraphValue current(final GraphValue root) {
        var current = root;
        for (int index = 0; index < path.size(); index++) {
            final var next = child(current, path.get(index));
            if (next == null) {
                // The path is cut back to its deepest key that still resolves, and that value is
                // returned.
                path.subList(index, path.size()).clear();
                offset = 0;
                return current;
            }
            current = next;
        }
        return current;
    }

    /**
     * Unlike current, this never trims. It returns null at the root or when an ancestor fails to
     * resolve; the last key itself is not checked.
     */
    public GraphValue parent(final GraphValue root) {
        if (path.isEmpty()) {
            return null;
        }
        var current = root;
        for (int index = 0; index < path.size() - 1; index++) {
            current = child(current, path.get(index));
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    public List<Entry> entries(final GraphValue root, final int limit) {
        final var current = current(root);
        final var total = size(current);
        if (total == 0 || limit <= 0) {
            offset = 0;
            return List.of();
        }

        // The offset is clamped to [0, total - limit]. With 10 entries and limit 4, the maximum
        // offset is 6, so the last page shows entries 6 to 9. When limit is at least total, the
        // offset is 0.
        offset = Math.clamp(offset, 0, Math.max(0, total - Math.max(1, limit)));
        final List<Entry> entries = new ArrayList<>();
        if (current != null && current.value() instanceof Map<?, ?> values) {
            int index = 0;
            for (final var entry : values.entrySet()) {
                // Maps have no index access, so the entries before offset are skipped by counting
                // through the map's iteration order.
                if (index++ < offset) {
                    continue;
                }
                if (entries.size() >= limit) {
                    break;
                }
                entries.add(new Entry(String.valueOf(entry.getKey()), GraphValue.of(entry.getValue())));
            }
        } else if (current != null && current.value() instanceof List<?> values) {
            for (int index = offset; index < Math.min(values.size(), offset + limit); index++) {
                entries.add(new Entry(Integer.toString(index), GraphValue.of(values.get(index))));
            }
        }
        return List.copyOf(entries);
    }

    public boolean enter(final GraphValue root, final String key) {
        // Only an existing child key can be entered, and a failed enter leaves both path and
        // offset unchanged.
        if (child(current(root), key) == null) {
            return false;
        }
        path.add(key);
        offset = 0;
        return true;
    }

    public boolean back() {
        if (path.isEmpty()) {
            return false;
        }
        path.removeLast();
        offset = 0;
        return true;
    }

    public void reset() {
        path.clear();
        offset = 0;
    }

    public void scroll(final GraphValue root, final int delta, final int limit) {
        final var total = size(current(root));
        // Uses the same clamp as entries: offset 5, delta +3, total 10 and limit 4 give 6.
        offset = Math.clamp(offset + delta, 0, Math.max(0, total - Math.max(1, limit)));
    }

    public static int size(final GraphValue value) {
        // Values previewed as images count as having no children, the same as child returning null
        // for them, so images are leaves.
        if (value == null || GraphPortInspection.preview(value.type(), value) == GraphPortInspection.Preview.IMAGE) {
            return 0;
        }
        if (value.value() instanceof Map<?, ?> values) {
            return values.size();
        }
        return value.value() instanceof List<?> values ? values.size() : 0;
    }

    private static GraphValue child(final GraphValue value, final String key) {
        if (value == null || GraphPortInspection.preview(value.type(), value) == GraphPortInspection.Preview.IMAGE) {
            return null;
        }
        if (value.value() instanceof Map<?, ?> values) {
            for (final var entry : values.entrySet()) {
                // Map keys are matched through String.valueOf and the first match wins. List keys
                // must parse as an in-range index.
                if (String.valueOf(entry.getKey()).equals(key)) {
                    return GraphValue.of(entry.getValue());
                }
            }
            return null;
        }
        if (value.value() instanceof List<?> values) {
            try {
                final int index = Integer.parseInt(key);
                return index < 0 || index >= values.size() ? null : GraphValue.of(values.get(index));
            } catch (final NumberFormatException ex) {
                return null;
            }
        }
        return null;
    }

    public record Entry(String key, GraphValue value) {
    }
}
