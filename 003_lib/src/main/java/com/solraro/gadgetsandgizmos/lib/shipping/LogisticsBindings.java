/*
 * Keeps, for each logistics group, the block faces a machine is bound to, and saves them to and
 * loads them from NBT. Endpoints are keyed by sub-level and position, so each block appears at
 * most once per group and a later assignment replaces its face. Each group holds at most 4096
 * blocks. Reads return copies and each change stores a rebuilt set, so callers never hold a live
 * view.
 */
package com.solraro.gadgetsandgizmos.lib.shipping;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class LogisticsBindings {
    /**
     * Limit on distinct blocks per group, applied both when assigning and when reading saved
     * lists.
     */
    private static final int MAX_ENDPOINTS_PER_GROUP = 4096;

    public enum Group {
        ITEMS("items", "Items"),
        FLUIDS("fluids", "Fluids"),
        FUEL("fuel", "Fuel"),
        ENERGY("energy", "Energy"),
        FUEL_CONSUMER("fuel_consumer", "Fuel Consumer");

        private final String id;
        private final String label;

        Group(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public String id() { return id; }
        public String label() { return label; }

        /**
         * Returns null for an unknown id rather than throwing.
         */
        public static Group fromId(String id) {
            for (Group group : values()) if (group.id.equals(id)) return group;
            return null;
        }
    }

    public record Endpoint(UUID subLevelId, BlockPos position, Direction face) {
        /**
         * immutable() stops a mutable BlockPos passed in from changing the stored endpoint
         * afterwards.
         */
        public Endpoint { position = position.immutable(); }

        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            // A null sub-level or face is left out of the tag and reads back as null.
            if (subLevelId != null) tag.putUUID("SubLevelId", subLevelId);
            tag.putLong("Position", position.asLong());
            if (face != null) tag.putString("Face", face.getName());
            return tag;
        }

        public static Endpoint fromTag(CompoundTag tag) {
            return new Endpoint(tag.hasUUID("SubLevelId") ? tag.getUUID("SubLevelId") : null,
                    BlockPos.of(tag.getLong("Position")),
                    tag.contains("Face") ? Direction.byName(tag.getString("Face")) : null);
        }
    }

    /**
     * Identity of a block regardless of face, used to keep one endpoint per block.
     */
    private record BlockKey(UUID subLevelId, BlockPos position) { }

    private final EnumMap<Group, Set<Endpoint>> groups = new EnumMap<>(Group.class);

    /**
     * Set.copyOf returns an unmodifiable set whose iteration order is unspecified.
     */
    public Set<Endpoint> endpoints(Group group) { return Set.copyOf(groups.getOrDefault(group, Set.of())); }

    public void assign(Group group, List<Endpoint> endpoints) {
        LinkedHashMap<BlockKey, Endpoint> selected = new LinkedHashMap<>();
        // Existing endpoints are loaded first, so assign merges into the group rather than
        // replacing it.
        for (Endpoint endpoint : endpoints(group)) {
            selected.put(new BlockKey(endpoint.subLevelId(), endpoint.position()), endpoint);
        }
        for (Endpoint endpoint : endpoints) {
            BlockKey key = new BlockKey(endpoint.subLevelId(), endpoint.position());
            // A block already present is updated even at the cap, keeping its place in the map;
            // new blocks beyond 4096 are dropped without notice.
            if (selected.containsKey(key) || selected.size() < MAX_ENDPOINTS_PER_GROUP) {
                selected.put(key, endpoint);
            }
        }
        groups.put(group, new LinkedHashSet<>(selected.values()));
    }

    public void remove(Group group, Predicate<Endpoint> predicate) {
        Set<Endpoint> selected = new LinkedHashSet<>(endpoints(group));
        selected.removeIf(predicate);
        // The group is stored even when it ends up empty, which isEmpty treats the same as an
        // absent group.
        groups.put(group, selected);
    }

    public LogisticsBindings filtered(Predicate<Endpoint> predicate) {
        LogisticsBindings result = new LogisticsBindings();
        for (Group group : Group.values()) {
            // Each filtered group goes through assign, so the copy obeys the same per-block and
            // cap rules.
            result.assign(group, endpoints(group).stream().filter(predicate).toList());
        }
        return result;
    }

    public boolean isEmpty() {
        return groups.values().stream().allMatch(Set::isEmpty);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        // Sorting makes equivalent binding sets serialize identically.
        for (Group group : Group.values()) {
            ListTag entries = new ListTag();
            // Null sub-levels sort first and a missing face sorts as an empty name.
            endpoints(group).stream()
                    .sorted(Comparator.comparing(Endpoint::subLevelId, java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()))
                            .thenComparing(Endpoint::position)
                            .thenComparing(endpoint -> endpoint.face() == null ? "" : endpoint.face().getName()))
                    .forEach(endpoint -> entries.add(endpoint.toTag()));
            tag.put(group.id(), entries);
        }
        return tag;
    }

    public static LogisticsBindings fromTag(CompoundTag tag) {
        LogisticsBindings result = new LogisticsBindings();
        for (Group group : Group.values()) {
            // getList yields an empty list when the key is missing or holds another type, so
            // absent groups load as empty.
            ListTag entries = tag.getList(group.id(), Tag.TAG_COMPOUND);
            List<Endpoint> endpoints = new ArrayList<>();
            // Only the first 4096 saved entries per group are read; entries without a long
            // Position are skipped, and repeats of a block keep the last face.
            for (int index = 0; index < Math.min(entries.size(), MAX_ENDPOINTS_PER_GROUP); index++) {
                CompoundTag entry = entries.getCompound(index);
                if (entry.contains("Position", Tag.TAG_LONG)) {
                    endpoints.add(Endpoint.fromTag(entry));
                }
            }
            result.assign(group, endpoints);
        }
        return result;
    }
}
