/*
 * Holds named storage groups keyed by random UUID strings in insertion order, capped at 64 groups
 * and 16,384 members per group. Groups are replaced, never edited in place, so every change builds
 * a new immutable Group. merge and read stage their work in a copy and swap it in only on success,
 * so a thrown limit leaves the current groups unchanged. partition turns the groups into isolated
 * peripheral sets plus one default set, and toTag and read carry them through NBT.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Named storage groups and the pure policy used to isolate their peripherals. */
public final class StorageNetworkGroups {
    public static final int MAX_GROUPS = 64;
    public static final int MAX_MEMBERS = 16_384;

    /**
     * Copies members into an unmodifiable insertion-ordered set, so later changes to the caller's
     * collection do not reach the group.
     */
    public record Group(String id, String name, Set<String> members) {
        public Group {
            members = Collections.unmodifiableSet(new LinkedHashSet<>(members));
        }
    }

    /**
     * isolated is true for a named group's selection and false for the leftover default set.
     */
    public record Partition<T>(List<T> members, boolean isolated) {
        public Partition { members = List.copyOf(members); }
    }

    /**
     * Insertion order here fixes the order of partitions and of saved groups.
     */
    private final Map<String, Group> groups = new LinkedHashMap<>();

    public List<Group> groups() {
        return List.copyOf(groups.values());
    }

    public Group get(String id) {
        return groups.get(id);
    }

    /**
     * Adds only ids not already present and silently stops adding at 64 groups. Existing groups
     * keep their members untouched.
     */
    public void mergeMissing(StorageNetworkGroups other) {
        for (Group group : other.groups()) {
            if (!groups.containsKey(group.id()) && groups.size() < MAX_GROUPS) {
                groups.put(group.id(), group);
            }
        }
    }

    /**
     * New ids are added, throwing at the group cap. A shared id keeps this side's name and takes
     * the union of members, e.g. {a,b} merged with {b,c} gives {a,b,c}.
     */
    public void merge(StorageNetworkGroups other) {
        Map<String, Group> copy = new LinkedHashMap<>(groups);
        for (Group group : other.groups()) {
            Group existing = copy.get(group.id());
            if (existing == null) {
                if (copy.size() >= MAX_GROUPS) {
                    throw new IllegalArgumentException("Too many storage networks");
                }
                copy.put(group.id(), group);
                continue;
            }
            Set<String> members = new LinkedHashSet<>(existing.members());
            members.addAll(group.members());
            if (members.size() > MAX_MEMBERS) {
                throw new IllegalArgumentException("Too many network members");
            }
            copy.put(existing.id(), new Group(existing.id(), existing.name(), members));
        }
        groups.clear();
        groups.putAll(copy);
    }

    public String create(String name) {
        if (groups.size() >= MAX_GROUPS) {
            throw new IllegalArgumentException("Too many storage networks");
        }
        String id = UUID.randomUUID().toString();
        groups.put(id, new Group(id, name(name), Set.of()));
        return id;
    }

    public void rename(String id, String name) {
        Group group = require(id);
        groups.put(id, new Group(id, name(name), group.members()));
    }

    public void remove(String id) {
        groups.remove(id);
    }

    /**
     * Replaces the whole member set. The size cap counts the input before duplicates collapse.
     * Input is validated before the id is looked up, so an invalid member is reported even for an
     * unknown id.
     */
    public void members(String id, Collection<String> members) {
        if (members.size() > MAX_MEMBERS) {
            throw new IllegalArgumentException("Too many network members");
        }
        if (members.stream().anyMatch(member -> member == null || member.isBlank() || member.length() > 512)) {
            throw new IllegalArgumentException("Invalid network member");
        }
        Group group = require(id);
        groups.put(id, new Group(id, group.name(), new LinkedHashSet<>(members)));
    }

    /**
     * Each group, in map order, yields an isolated partition of the inputs whose key it lists, so
     * a key listed in two groups appears in both. Inputs whose key is in no group form one final
     * non-isolated partition, and empty partitions are omitted. Example: groups G1{x} and G2{y}
     * with keys x, y, z give [x] isolated, [y] isolated, then [z] default.
     */
    public <T> List<Partition<T>> partition(List<T> members, Function<T, String> key) {
        List<Partition<T>> result = new ArrayList<>();
        Set<String> assigned = new HashSet<>();
        for (Group group : groups.values()) {
            List<T> selected = members.stream().filter(member -> group.members().contains(key.apply(member))).toList();
            if (!selected.isEmpty()) result.add(new Partition<>(selected, true));
            assigned.addAll(group.members());
        }
        List<T> defaults = members.stream().filter(member -> !assigned.contains(key.apply(member))).toList();
        if (!defaults.isEmpty()) result.add(new Partition<>(defaults, false));
        return List.copyOf(result);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Group group : groups.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Id", group.id());
            entry.putString("Name", group.name());
            ListTag members = new ListTag();
            group.members().forEach(member -> members.add(StringTag.valueOf(member)));
            entry.put("Members", members);
            list.add(entry);
        }
        tag.put("Groups", list);
        return tag;
    }

    public void read(CompoundTag tag) {
        Map<String, Group> read = new LinkedHashMap<>();
        // A missing Groups list reads as empty and clears every group.
        ListTag list = tag.getList("Groups", Tag.TAG_COMPOUND);
        if (list.size() > MAX_GROUPS) {
            throw new IllegalArgumentException("Too many storage networks");
        }
        for (Tag entry : list) {
            CompoundTag value = (CompoundTag) entry;
            // Invalid UUIDs are rejected by UUID.fromString.
            String id = UUID.fromString(value.getString("Id")).toString();
            ListTag members = value.getList("Members", Tag.TAG_STRING);
            Set<String> decoded = new LinkedHashSet<>();
            if (members.size() > MAX_MEMBERS) {
                throw new IllegalArgumentException("Too many network members");
            }
            for (Tag member : members) {
                String stored = member.getAsString();
                if (stored.isBlank() || stored.length() > 512) {
                    throw new IllegalArgumentException("Invalid network member");
                }
                decoded.add(stored);
            }
            // Names pass the same validation as create, so a bad stored name fails the whole read.
            if (read.putIfAbsent(id, new Group(id, name(value.getString("Name")), decoded)) != null) {
                throw new IllegalArgumentException("Duplicate storage network");
            }
        }
        groups.clear();
        groups.putAll(read);
    }

    private Group require(String id) {
        Group group = groups.get(id);
        if (group == null) {
            throw new IllegalArgumentException("Unknown storage network");
        }
        return group;
    }

    /**
     * Rejects null, blank, over 64 characters after stripping, or any ISO control character
     * anywhere, even one stripping would remove. Otherwise returns the stripped text, e.g. "  Ores
     * " becomes "Ores".
     */
    private static String name(String raw) {
        if (raw == null || raw.isBlank() || raw.strip().length() > 64 || raw.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Invalid network name");
        }
        return raw.strip();
    }
}
