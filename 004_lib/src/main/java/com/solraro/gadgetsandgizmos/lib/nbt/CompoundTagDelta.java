/*
 * Computes and applies structural differences between compound tags. A delta has up to three
 * optional parts: Values for added or replaced keys, Removed for keys to drop, and Children for
 * nested deltas of compounds and lists. apply replays these onto a mutable target in that order.
 * Lists of equal size and element type get per-index Entries, and any other list change becomes
 * one splice of the differing middle. affectsPath walks the same structure to tell whether a
 * change touches a key path.
 */
package com.solraro.gadgetsandgizmos.lib.nbt;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class CompoundTagDelta {
    private CompoundTagDelta() {
    }

    public static CompoundTag between(CompoundTag previous, CompoundTag next) {
        return difference(previous, next);
    }

    /**
     * Returns true as soon as a path key is set or removed at its level, and false once the path
     * leaves the Children tree. After the last key it reports whether a nested delta exists there.
     * Example: path ("a","b") with Children.a.Values.b returns true at the second step. With an
     * empty path it reports whether the delta is non-empty.
     */
    public static boolean affectsPath(CompoundTag delta, String... path) {
        var node = delta;
        for (var key : path) {
            if (node.getCompound("Values").contains(key)) return true;
            ListTag removed = node.getList("Removed", Tag.TAG_STRING);
            for (Tag child : removed) {
                if (key.equals(child.getAsString())) return true;
            }
            var children = node.getCompound("Children");
            if (!children.contains(key, Tag.TAG_COMPOUND)) return false;
            node = children.getCompound(key);
        }
        return !node.isEmpty();
    }

    public static void apply(CompoundTag target, CompoundTag delta) {
        // Removals run first, then whole values, then nested deltas.
        ListTag removed = delta.getList("Removed", Tag.TAG_STRING);
        for (Tag rawKey : removed) target.remove(rawKey.getAsString());

        var values = delta.getCompound("Values");
        for (String key : values.getAllKeys()) target.put(key, values.get(key).copy());

        var children = delta.getCompound("Children");
        for (String key : children.getAllKeys()) {
            // A nested delta needs an existing compound or list under the key. A missing key gives
            // null and falls through to the type error.
            Tag current = target.get(key);
            var childDelta = children.getCompound(key);
            if (current instanceof CompoundTag compound) {
                apply(compound, childDelta);
            } else if (current instanceof ListTag list) {
                if (childDelta.contains("SpliceStart")) {
                    int start = childDelta.getInt("SpliceStart");
                    int delete = childDelta.getInt("SpliceDelete");
                    // Example: for a list of 5, start 3 with delete 2 is allowed, but delete 3
                    // fails because 3 > 5 - 3.
                    if (start < 0 || delete < 0 || start > list.size() || delete > list.size() - start)
                        throw new IllegalArgumentException("Invalid list delta");
                    // Removing at the same index shifts later elements down, so this deletes
                    // delete consecutive elements.
                    for (int i = 0; i < delete; i++) list.remove(start);
                    var insert = childDelta.get("SpliceValues");
                    if (!(insert instanceof ListTag inserted)) throw new IllegalArgumentException("Missing list delta values");
                    // Inserting at start + i keeps the spliced values in their order.
                    for (int i = 0; i < inserted.size(); i++) list.add(start + i, inserted.get(i).copy());
                    continue;
                }

                var entries = childDelta.getCompound("Entries");
                for (String idxKey : entries.getAllKeys()) {
                    // Entry keys are the decimal indices written by difference. An entry without
                    // Value is a nested compound delta and is applied only if that element is
                    // still a compound.
                    int index = Integer.parseInt(idxKey);
                    var entry = entries.getCompound(idxKey);
                    if (entry.contains("Value")) list.set(index, entry.get("Value").copy());
                    else if (list.get(index) instanceof CompoundTag child) apply(child, entry);
                }
            } else {
                throw new IllegalArgumentException("Delta source type changed");
            }
        }
    }

    private static CompoundTag difference(CompoundTag previous, CompoundTag next) {
        var result = new CompoundTag();
        var values = new CompoundTag();
        var children = new CompoundTag();
        var removed = new ListTag();
        // Keys that are missing from next are listed for removal.
        for (String key : previous.getAllKeys()) if (!next.contains(key)) removed.add(StringTag.valueOf(key));

        for (String key : next.getAllKeys()) {
            Tag oldValue = previous.get(key);
            Tag newValue = next.get(key);
            // Equal values contribute nothing, so two equal tags give an empty delta.
            if (Objects.equals(oldValue, newValue)) continue;

            if (oldValue instanceof CompoundTag oldCompound && newValue instanceof CompoundTag newCompound) {
                children.put(key, difference(oldCompound, newCompound));
            } else if (oldValue instanceof ListTag oldList && newValue instanceof ListTag newList
                    && oldList.size() == newList.size() && oldList.getElementType() == newList.getElementType()) {
                var entries = new CompoundTag();
                for (int i = 0; i < newList.size(); i++) {
                    Tag old = oldList.get(i);
                    Tag replacement = newList.get(i);
                    if (Objects.equals(old, replacement)) continue;
                    CompoundTag entry;
                    if (old instanceof CompoundTag oldChild && replacement instanceof CompoundTag newChild) {
                        entry = difference(oldChild, newChild);
                    } else {
                        entry = new CompoundTag();
                        entry.put("Value", replacement.copy());
                    }
                    entries.put(Integer.toString(i), entry);
                }
                var child = new CompoundTag();
                child.put("Entries", entries);
                children.put(key, child);
            } else if (oldValue instanceof ListTag oldList && newValue instanceof ListTag newList) {
                // The splice keeps the common prefix and suffix. Bounding suffix by min - start
                // stops the two from overlapping. Example: old [1,2,3,4] and new [1,9,4] give
                // start 1, suffix 1, delete 2 and insert [9].
                int start = 0;
                int min = Math.min(oldList.size(), newList.size());
                while (start < min && Objects.equals(oldList.get(start), newList.get(start))) start++;
                int suffix = 0;
                while (suffix < min - start
                        && Objects.equals(oldList.get(oldList.size() - suffix - 1), newList.get(newList.size() - suffix - 1)))
                    suffix++;
                var child = new CompoundTag();
                child.putInt("SpliceStart", start);
                child.putInt("SpliceDelete", oldList.size() - start - suffix);
                var insert = new ListTag();
                for (int i = start; i < newList.size() - suffix; i++) insert.add(newList.get(i).copy());
                child.put("SpliceValues", insert);
                children.put(key, child);
            } else {
                // New keys, where oldValue is null, and changes of tag type are stored whole.
                values.put(key, newValue.copy());
            }
        }

        // Only non-empty parts are written, so an unchanged tag yields an empty compound, which
        // affectsPath reports as touching nothing.
        if (!values.isEmpty()) result.put("Values", values);
        if (!children.isEmpty()) result.put("Children", children);
        if (!removed.isEmpty()) result.put("Removed", removed);
        return result;
    }
}
