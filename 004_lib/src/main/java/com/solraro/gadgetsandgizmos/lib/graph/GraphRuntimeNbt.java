/*
 * Reads a runtime journal update back from the tag form GraphRuntimeValueStream writes: the
 * stream id, sequence and reset flag, and each event with its sequence, tick, revision, optional
 * player, channel, key and optional value.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class GraphRuntimeNbt {
    private GraphRuntimeNbt() {
    }

    public static <V> GraphRuntimeJournal.Update<V> read(CompoundTag root, Function<CompoundTag, V> decode) {
        if (!root.hasUUID("Stream")) throw new IllegalArgumentException("Runtime update has no stream");
        List<GraphRuntimeJournal.Event<V>> events = new ArrayList<>();
        var entries = root.getList("Events", Tag.TAG_COMPOUND);
        for (int index = 0; index < entries.size(); index++) {
            CompoundTag entry = entries.getCompound(index);
            // valueOf throws IllegalArgumentException on an unknown channel name.
            var channel = GraphRuntimeJournal.Channel.valueOf(entry.getString("Channel"));
            V value = entry.contains("Value", Tag.TAG_COMPOUND) ? decode.apply(entry.getCompound("Value")) : null;
            events.add(new GraphRuntimeJournal.Event<>(entry.getLong("Sequence"), entry.getLong("Tick"),
                    entry.getInt("Revision"), entry.hasUUID("Player") ? entry.getUUID("Player") : null,
                    channel, entry.getString("Key"), value));
        }
        return new GraphRuntimeJournal.Update<>(root.getUUID("Stream"), root.getLong("Sequence"),
                root.getBoolean("Reset"), events);
    }
}
