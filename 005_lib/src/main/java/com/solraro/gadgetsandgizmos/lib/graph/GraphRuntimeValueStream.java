/*
 * Turns journal updates into NBT for transfer and back. snapshot simply encodes each value in
 * place. Encoder.prepare builds the tag for one update, writing each value as a ValueDelta against
 * the last committed tag for the same channel and key whenever that delta is smaller, and commit
 * then makes the prepared state the baseline; a prepare without commit leaves the baseline
 * unchanged and is replaced by the next prepare. Decoder keeps the same baseline bookkeeping,
 * expanding deltas before handing the tag to GraphRuntimeNbt.read and rejecting tags whose stream
 * or Base do not match its state. EncodingCache memoizes encoded tags by object identity within
 * one epoch.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.nbt.CompoundTagDelta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Encodes runtime journal updates as NBT with per-key structure deltas against the last committed baseline. */
public final class GraphRuntimeValueStream {
    /**
     * Baselines are tracked per channel and key pair.
     */
    private record Key(GraphRuntimeJournal.Channel channel, String port) {}

    private GraphRuntimeValueStream() {}

    public static <V> GraphRuntimeJournal.Update<CompoundTag> snapshot(
            GraphRuntimeJournal.Update<V> update, Function<V, CompoundTag> encode) {
        var events = new ArrayList<GraphRuntimeJournal.Event<CompoundTag>>(update.events().size());
        for (var event : update.events()) {
            events.add(new GraphRuntimeJournal.Event<>(
                    event.sequence(), event.tick(), event.revision(), event.playerId(), event.channel(), event.key(),
                    event.value() == null ? null : encode.apply(event.value())));
        }
        return new GraphRuntimeJournal.Update<>(update.streamId(), update.sequence(), update.reset(), events);
    }

    /**
     * Caches encoded tags by value identity until the epoch changes, limited by
     * a byte budget and an entry cap.
     */
    public static final class EncodingCache<V> {
        private final Function<V, CompoundTag> encode;
        private final long limit;
        private final IdentityHashMap<V, CompoundTag> values = new IdentityHashMap<>();
        private long epoch = Long.MIN_VALUE;
        private long bytes;

        public EncodingCache(Function<V, CompoundTag> encode, long byteLimit) {
            this.encode = Objects.requireNonNull(encode);
            if (byteLimit < 0) throw new IllegalArgumentException("Negative encoding cache budget");
            limit = byteLimit;
        }

        public CompoundTag encode(V value, long epoch) {
            // Any change of epoch drops every cached tag; identity keys mean equal but distinct
            // values are cached separately.
            if (this.epoch != epoch) {
                values.clear();
                bytes = 0;
                this.epoch = epoch;
            }
            var encoded = values.get(value);
            if (encoded != null) return encoded;
            encoded = encode.apply(value);
            var size = encoded.sizeInBytes();
            // Once the working set would exceed the retained budget, return the
            // fresh tag instead of churning the identity map on every pass.
            if (values.size() < 4096 && size <= limit - bytes) {
                values.put(value, encoded);
                bytes += size;
            }
            return encoded;
        }

        public void clear() {
            values.clear();
            bytes = 0;
            epoch = Long.MIN_VALUE;
        }
    }

    /** Emits full values after a reset and per-entry structure deltas when they are smaller than the value. */
    public static final class Encoder<V> {
        private final Function<V, CompoundTag> encode;
        private Map<Key, CompoundTag> values = new HashMap<>();
        private UUID stream;
        private long sequence;
        private Prepared prepared;

        public Encoder(Function<V, CompoundTag> encode) {
            this.encode = encode;
        }

        public CompoundTag prepare(GraphRuntimeJournal.Update<V> update) {
            // Also a reset when the update's stream differs from the committed one, including the
            // first prepare when none is committed.
            var reset = update.reset() || !update.streamId().equals(stream);
            var next = new HashMap<Key, CompoundTag>();
            var removed = new HashSet<Key>();
            var root = new CompoundTag();
            root.putUUID("Stream", update.streamId());
            root.putLong("Sequence", update.sequence());
            root.putBoolean("Reset", reset);
            // Base is the sequence of the last committed update, or -1 after a reset; Decoder
            // refuses a non-reset tag whose Base differs from its own.
            root.putLong("Base", reset ? -1 : sequence);
            root.putBoolean("StructuredDeltas", true);
            // Encodes each value object once per update even when several events carry it.
            var encoded = new IdentityHashMap<V, CompoundTag>();
            var entries = new ListTag();
            for (var event : update.events()) {
                var entry = new CompoundTag();
                entry.putLong("Sequence", event.sequence());
                entry.putLong("Tick", event.tick());
                entry.putInt("Revision", event.revision());
                if (event.playerId() != null) entry.putUUID("Player", event.playerId());
                entry.putString("Channel", event.channel().name());
                entry.putString("Key", event.key());
                var key = new Key(event.channel(), event.key());
                if (event.value() != null) {
                    var value = encoded.computeIfAbsent(event.value(), encode);
                    // The baseline for a key is an earlier event in this same update first,
                    // otherwise the committed tag unless this update resets or removed the key
                    // earlier, so deltas can chain within one update.
                    var previous = next.containsKey(key) ? next.get(key) :
                            !reset && !removed.contains(key) ? values.get(key) : null;
                    next.put(key, value);
                    removed.remove(key);
                    if (!reset && previous != null) {
                        var delta = CompoundTagDelta.between(previous, value);
                        // A delta is only sent when it is strictly smaller than the full value.
                        if (delta.sizeInBytes() < value.sizeInBytes()) entry.put("ValueDelta", delta);
                        else entry.put("Value", value);
                    } else entry.put("Value", value);
                } else if (event.channel() != GraphRuntimeJournal.Channel.PULSE) {
                    next.remove(key);
                    removed.add(key);
                }
                entries.add(entry);
            }
            root.put("Events", entries);
            prepared = new Prepared(update.streamId(), update.sequence(), reset, next, removed);
            return root;
        }

        public void commit() {
            if (prepared == null) throw new IllegalStateException("No prepared runtime update");
            stream = prepared.stream;
            sequence = prepared.sequence;
            // Removals are applied before the new values, so a key removed and set again in one
            // update ends up set.
            if (prepared.reset) values.clear();
            prepared.removed.forEach(values::remove);
            values.putAll(prepared.values);
            prepared = null;
        }

        public void clear() {
            values.clear();
            stream = null;
            sequence = 0;
            prepared = null;
        }

        private record Prepared(
                UUID stream, long sequence, boolean reset,
                Map<Key, CompoundTag> values, Set<Key> removed) {}
    }

    public static final class Decoder<V> {
        private final Function<CompoundTag, V> decode;
        private Map<Key, CompoundTag> values = new HashMap<>();
        private UUID stream;
        private long sequence;

        public Decoder(Function<CompoundTag, V> decode) {
            this.decode = decode;
        }

        public GraphRuntimeJournal.Update<V> read(CompoundTag root) {
            // Tags without the flag are read as plain updates and the baseline is dropped, so a
            // following delta tag must be a reset or it is rejected.
            if (!root.getBoolean("StructuredDeltas")) {
                clear();
                return GraphRuntimeNbt.read(root, decode);
            }
            var nextStream = root.getUUID("Stream");
            var reset = root.getBoolean("Reset");
            // A non-reset tag must continue the same stream from exactly the last decoded
            // sequence.
            if (!reset && (!nextStream.equals(stream) || root.getLong("Base") != sequence))
                throw new IllegalArgumentException("Runtime delta baseline does not match");
            var next = new HashMap<Key, CompoundTag>();
            var removed = new HashSet<Key>();
            // Deltas are expanded in a copy so the caller's tag keeps its original form.
            var expanded = root.copy();
            var entries = expanded.getList("Events", Tag.TAG_COMPOUND);
            for (var index = 0; index < entries.size(); index++) {
                var entry = entries.getCompound(index);
                var key = new Key(
                        GraphRuntimeJournal.Channel.valueOf(entry.getString("Channel")),
                        entry.getString("Key"));
                if (entry.contains("ValueDelta", Tag.TAG_COMPOUND)) {
                    var previous = next.containsKey(key) ? next.get(key) :
                            !reset && !removed.contains(key) ? values.get(key) : null;
                    if (previous == null) throw new IllegalArgumentException("Missing runtime value baseline");
                    // Applying the delta to a copy keeps the stored baseline tag unchanged.
                    var value = previous.copy();
                    CompoundTagDelta.apply(value, entry.getCompound("ValueDelta"));
                    entry.remove("ValueDelta");
                    entry.put("Value", value);
                }
                if (entry.contains("Value", Tag.TAG_COMPOUND)) {
                    next.put(key, entry.getCompound("Value"));
                    removed.remove(key);
                } else if (key.channel != GraphRuntimeJournal.Channel.PULSE) {
                    next.remove(key);
                    removed.add(key);
                }
            }
            // State is updated only after every delta expanded and GraphRuntimeNbt.read returned,
            // so an exception leaves the baseline intact.
            var result = GraphRuntimeNbt.read(expanded, decode);
            if (reset) values.clear();
            removed.forEach(values::remove);
            values.putAll(next);
            stream = nextStream;
            // This sequence becomes the Base required of the next non-reset tag.
            sequence = result.sequence();
            return result;
        }

        public void clear() {
            values.clear();
            stream = null;
            sequence = 0;
        }
    }
}
