/*
 * Builds, for each peripheral key, the list of peripherals that key can reach. Default partitions
 * merge with each other through any shared key. Isolated partitions are then added to each of
 * their own members' views only.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Indexes each peripheral once and applies an isolated group to every member. */
public final class StorageNetworkIndex {
    private StorageNetworkIndex() {}

    public static <K, T> Map<K, List<T>> build(
            Collection<StorageNetworkGroups.Partition<T>> partitions,
            Function<T, K> key
    ) {
        Map<K, LinkedHashMap<K, T>> ordinary = new LinkedHashMap<>();
        for (StorageNetworkGroups.Partition<T> partition : partitions) {
            if (partition.isolated()) continue;
            LinkedHashMap<K, T> group = new LinkedHashMap<>();
            for (T member : partition.members()) {
                K id = key.apply(member);
                group.putIfAbsent(id, member);
                // Folds in the earlier default group of this key. For example, partitions [a,b]
                // then [b,c] give one group {b,a,c}, and the loop below points a, b and c all at
                // it.
                group.putAll(ordinary.getOrDefault(id, new LinkedHashMap<>()));
            }
            for (K id : group.keySet()) {
                ordinary.put(id, group);
            }
        }

        Map<K, LinkedHashMap<K, T>> groups = new LinkedHashMap<>();
        // Each key gets its own copy here, so the isolated pass below can extend one key's view
        // without changing the others that shared the same default group.
        ordinary.forEach((id, members) -> groups.put(id, new LinkedHashMap<>(members)));
        for (StorageNetworkGroups.Partition<T> partition : partitions) {
            if (!partition.isolated()) continue;
            for (T member : partition.members()) {
                // A key with no default group starts empty. putIfAbsent keeps any peripheral
                // already stored under the same key.
                LinkedHashMap<K, T> group = groups.computeIfAbsent(key.apply(member), ignored -> new LinkedHashMap<>());
                for (T other : partition.members()) {
                    group.putIfAbsent(key.apply(other), other);
                }
            }
        }
        Map<K, List<T>> result = new LinkedHashMap<>();
        groups.forEach((id, members) -> result.put(id, List.copyOf(members.values())));
        return result;
    }
}
