/*
 * Orders a graph node's ports. It builds read-only, insertion-ordered port maps, stores and loads
 * a saved order as an NBT string list, and reconciles that saved order with the ports that
 * actually exist. The map builders all end in copy. merge overlays dynamic ports on declared ones
 * and hands the result to ordered, which applies a saved order and appends the rest. numberedKeys
 * is the shared sort step: keys with the same non-digit prefix are re-sorted by their trailing
 * number within the slots they already hold, so in2 comes before in10. grouped, withChildren and
 * withDescendants rearrange an existing order around groups, a parent's children, or a parent map.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Shared semantics for graph-node port order metadata. */
public final class GraphPortOrder {
    /**
     * Tag keys under which write stores port-name lists in node data, as GraphWebCatalog does for
     * inputs and outputs.
     */
    public static final String INPUT_ORDER = "InputOrder";
    public static final String OUTPUT_ORDER = "OutputOrder";
    public static final String ENTRY_ORDER = "EntryOrder";

    private GraphPortOrder() {
    }

    /**
     * Copies into a LinkedHashMap so the source's iteration order survives, then wraps it
     * read-only; a null key or value throws NullPointerException, and later changes to the
     * argument do not show in the result.
     */
    public static <K, V> Map<K, V> copy(Map<K, V> values) {
        Map<K, V> copy = new LinkedHashMap<>();
        values.forEach((key, val) -> copy.put(Objects.requireNonNull(key), Objects.requireNonNull(val)));
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Arguments alternate name and type, so ports("a", "number", "b", "string") gives {a=number,
     * b=string}; an odd count or a repeated name throws.
     */
    public static Map<String, String> ports(String... pairs) {
        if (pairs.length % 2 != 0)
            throw new IllegalArgumentException("Ports require name/type pairs");
        Map<String, String> ports = new LinkedHashMap<>();
        for (var idx = 0; idx < pairs.length; idx += 2) {
            // putIfAbsent returns the earlier type when a name repeats, which is how duplicates
            // are caught; null names or types are rejected first.
            if (ports.putIfAbsent(Objects.requireNonNull(pairs[idx]), Objects.requireNonNull(pairs[idx + 1])) != null)
                throw new IllegalArgumentException("Duplicate port: " + pairs[idx]);
        }
        return copy(ports);
    }

    /**
     * Same duplicate check as ports, but for prebuilt entries; a null key or value gets through
     * this loop and is rejected in copy.
     */
    @SafeVarargs
    public static <K, V> Map<K, V> entries(Map.Entry<K, V>... entries) {
        Map<K, V> result = new LinkedHashMap<>();
        for (var entry : entries) {
            if (result.putIfAbsent(entry.getKey(), entry.getValue()) != null)
                throw new IllegalArgumentException("Duplicate entry: " + entry.getKey());
        }
        return copy(result);
    }

    public static List<String> read(CompoundTag data, String key) {
        // getList yields an empty list when the key is absent or holds another tag type, so a
        // missing order reads as empty rather than failing.
        return data.getList(key, Tag.TAG_STRING).stream().map(Tag::getAsString).toList();
    }

    public static void write(CompoundTag data, String key, Collection<String> ports) {
        ListTag order = new ListTag();
        // The LinkedHashSet drops repeated names but keeps each name's first position; any
        // existing tag under the key is replaced.
        new LinkedHashSet<>(ports).forEach(port -> order.add(StringTag.valueOf(port)));
        data.put(key, order);
    }

    /**
     * Preferred names that exist come first, in preferred order, and preferred names that are not
     * available are dropped. The remaining available keys follow in numbered order, and the set
     * skips any already placed. Example: available [in2, in10, in1], preferred [in10] gives [in10,
     * in1, in2].
     */
    public static List<String> keys(Collection<String> available, Collection<String> preferred) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (var key : preferred)
            if (available.contains(key))
                result.add(key);
        result.addAll(numberedKeys(available));
        return List.copyOf(result);
    }

    /**
     * Lifts the children out of wherever they sit in the order and reinserts them as one block
     * right after the parent; if the parent is absent, they go at the end. Example: order [a, c,
     * p, b], parent p, children [c] gives [a, p, c, b].
     */
    public static List<String> withChildren(Collection<String> order, String parent, Collection<String> children) {
        List<String> result = new ArrayList<>();
        for (var port : order) {
            if (children.contains(port))
                continue;
            result.add(port);
            if (port.equals(parent))
                result.addAll(children);
        }
        for (var port : children)
            if (!result.contains(port))
                result.add(port);
        return List.copyOf(result);
    }

    /**
     * Each group is pulled together at the position of its first member in order, with members
     * kept in group order. Example: order [x, a, y, b] with groups [[b, a]] gives [x, b, a, y].
     * Ports outside every group keep their places.
     */
    public static List<String> grouped(Collection<String> order,
                                       Collection<? extends Collection<String>> groups) {
        // Null and blank names are dropped and duplicates collapse, so a null order yields an
        // empty result.
        LinkedHashSet<String> available = new LinkedHashSet<>();
        if (order != null) {
            for (var port : order)
                if (port != null && !port.isBlank())
                    available.add(port);
        }

        Map<String, Integer> owners = new LinkedHashMap<>();
        List<List<String>> sections = new ArrayList<>();
        if (groups != null) {
            for (var group : groups) {
                if (group == null)
                    continue;
                List<String> members = new ArrayList<>();
                for (var port : group)
                    if (available.contains(port) && owners.putIfAbsent(port, sections.size()) == null)
                        members.add(port);
                // Added even when empty, so each section's index always matches the value stored
                // in owners.
                sections.add(members);
            }
        }

        List<String> result = new ArrayList<>();
        // Records which sections have been written, so each group is emitted once, at its earliest
        // member.
        LinkedHashSet<Integer> emitted = new LinkedHashSet<>();
        for (var port : available) {
            Integer owner = owners.get(port);
            if (owner == null) {
                result.add(port);
            } else if (emitted.add(owner)) {
                result.addAll(sections.get(owner));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Returns the roots and everything below them in depth-first preorder, with siblings in
     * order's sequence; ports not reachable from a root are left out. Example: roots [a], parents
     * {b=a, c=b, d=a}, order [d, b, c] gives [a, d, b, c].
     */
    public static List<String> withDescendants(Collection<String> order, Collection<String> roots,
                                               Map<String, String> parents) {
        Map<String, List<String>> children = new LinkedHashMap<>();
        if (order != null && parents != null && !parents.isEmpty()) {
            for (var port : order) {
                if (port == null || port.isBlank())
                    continue;
                var parent = parents.get(port);
                // A port naming itself as parent is skipped so it cannot become its own child.
                if (parent != null && !parent.isBlank() && !parent.equals(port))
                    children.computeIfAbsent(parent, ignored -> new ArrayList<>()).add(port);
            }
        }

        List<String> seeds = new ArrayList<>();
        if (roots != null) {
            for (var port : roots)
                if (port != null && !port.isBlank())
                    seeds.add(port);
        }
        ArrayDeque<String> pending = new ArrayDeque<>();
        // Pushing in reverse makes the stack pop roots in their given order; the branch loop below
        // does the same for siblings.
        for (var idx = seeds.size() - 1; idx >= 0; idx--)
            pending.push(seeds.get(idx));
        LinkedHashSet<String> result = new LinkedHashSet<>();
        while (!pending.isEmpty()) {
            var port = pending.pop();
            // An already-emitted port is skipped, which ends cycles in the parent map and ignores
            // repeated roots.
            if (!result.add(port))
                continue;
            var branch = children.getOrDefault(port, List.of());
            for (var idx = branch.size() - 1; idx >= 0; idx--)
                pending.push(branch.get(idx));
        }
        return List.copyOf(result);
    }

    /**
     * Names in order that have no port are dropped, and ports the order does not mention are
     * appended in their map order; copy rejects null values.
     */
    public static <V> Map<String, V> ordered(Map<String, V> ports, Collection<String> order) {
        Map<String, V> result = new LinkedHashMap<>();
        for (var port : order)
            if (ports.containsKey(port))
                result.put(port, ports.get(port));
        ports.forEach(result::putIfAbsent);
        return copy(result);
    }

    /**
     * Every dynamic key, numbered or not, overrides the declared type of the same name or is added
     * as a port; added keys follow in numbered order.
     */
    public static Map<String, String> merge(Map<String, String> declared,
                                            CompoundTag dynamic,
                                            Collection<String> order) {
        Map<String, String> ports = new LinkedHashMap<>(declared);
        // getString yields an empty string for a key whose tag is not a string tag, so such a
        // dynamic entry becomes an empty type.
        for (var key : numberedKeys(dynamic.getAllKeys()))
            ports.put(key, dynamic.getString(key));
        return ordered(ports, order);
    }

    /**
     * Keys with trailing digits are grouped by the text before those digits. Each group is sorted
     * by the numeric value (BigInteger, so long digit runs cannot overflow) and written back into
     * the slots that prefix held, while keys without digits stay put. Example: [b, in10, x, in2]
     * gives [b, in2, x, in10].
     */
    public static List<String> numberedKeys(Collection<String> keys) {
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (var key : keys) {
            var start = ordinalStart(key);
            if (start < key.length())
                groups.computeIfAbsent(key.substring(0, start), ignored -> new ArrayList<>()).add(key);
        }
        groups.values().forEach(group -> group.sort((a, b) -> new BigInteger(a.substring(ordinalStart(a)))
                .compareTo(new BigInteger(b.substring(ordinalStart(b))))));
        Map<String, Integer> indices = new LinkedHashMap<>();
        List<String> result = new ArrayList<>();
        for (var key : keys) {
            var start = ordinalStart(key);
            if (start == key.length()) {
                result.add(key);
            } else {
                var prefix = key.substring(0, start);
                var idx = indices.getOrDefault(prefix, 0);
                result.add(groups.get(prefix).get(idx));
                indices.put(prefix, idx + 1);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Returns the index where the trailing run of ASCII digits starts, or the key's length when
     * there is none; "in12" gives 2.
     */
    private static int ordinalStart(String key) {
        var start = key.length();
        while (start > 0 && key.charAt(start - 1) >= '0' && key.charAt(start - 1) <= '9')
            start--;
        return start;
    }
}
