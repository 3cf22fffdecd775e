/*
 * Keeps the current value for every channel and key alongside a bounded ring buffer of change
 * events numbered by a sequence that rises by one per event, so readers can catch up
 * incrementally. value stores or, for null, removes a current value and appends an event only when
 * it actually changed, while pulse always appends. Appending drops the oldest events when the
 * count cap or the weight budget is exceeded and remembers the last dropped sequence. read
 * compares a reader's stream id and last-seen sequence against the buffer to return either the
 * following events or a reset that replays the current values; clear starts a new stream, forcing
 * every reader into a reset.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

public final class GraphRuntimeJournal<V> {
    public enum Channel { INPUT, OUTPUT, VARIABLE, PULSE, STATUS }

    public record Event<V>(long sequence, long tick, int revision, UUID playerId, Channel channel, String key, V value) {}

    public record Update<V>(UUID streamId, long sequence, boolean reset, List<Event<V>> events) {
        public Update {
            // List.copyOf detaches the update from the caller's list and rejects null elements.
            events = List.copyOf(events);
        }
    }

    private record ValueKey(Channel channel, String key) {}

    private final int capacity;
    private final long maxWeight;
    private final ToLongFunction<V> weight;
    /**
     * Weights sit in the same slot as their event in the ring, so both arrays are always grown and
     * trimmed together.
     */
    private long[] eventWeights = new long[0];
    private long retainedWeight;
    private final Map<Channel, Map<String, V>> values = new EnumMap<>(Channel.class);
    private Event<V>[] events;
    private int head, size;
    private UUID streamId = UUID.randomUUID();
    private long sequence, discardedThrough;

    public GraphRuntimeJournal(int capacity) {
        // Every value weighs zero here, so each event costs only the fixed 64 and the unlimited
        // budget leaves the count cap as the only bound.
        this(capacity, Long.MAX_VALUE, value -> 0L);
    }

    public GraphRuntimeJournal(int capacity, long maxWeight, ToLongFunction<V> weight) {
        if (capacity < 1) throw new IllegalArgumentException("Runtime history must be positive");
        if (maxWeight < 1) throw new IllegalArgumentException("Runtime history weight must be positive");
        this.capacity = capacity;
        // The ring starts empty and grow allocates it lazily, never beyond capacity.
        events = new Event[0];
        this.maxWeight = maxWeight;
        this.weight = Objects.requireNonNull(weight);
        for (var channel : Channel.values()) values.put(channel, new LinkedHashMap<>());
    }

    public void value(Channel channel, String key, V val, long tick, int revision, UUID playerId) {
        if (channel == Channel.PULSE) throw new IllegalArgumentException("Use pulse for execution events");
        Objects.requireNonNull(key, "key");
        // prev is the replaced value, so setting an equal value again or removing a missing key
        // (null equals null) appends nothing.
        var prev = val == null ? values.get(channel).remove(key) : values.get(channel).put(key, val);
        if (Objects.equals(prev, val)) return;
        append(new Event<>(++sequence, tick, revision, playerId, channel, key, val));
    }

    public void pulse(String key, long tick, int revision, UUID playerId) {
        append(new Event<>(
                ++sequence,
                tick,
                revision,
                playerId,
                Channel.PULSE,
                Objects.requireNonNull(key, "key"),
                null));
    }

    public Update<V> read(UUID readerStream, long after) {
        return read(readerStream, after, Integer.MAX_VALUE);
    }

    public Update<V> read(UUID readerStream, long after, int maxEvents) {
        return read(readerStream, after, maxEvents, event -> true);
    }

    public Update<V> read(UUID readerStream, long after, int maxEvents, Predicate<Event<V>> include) {
        return read(readerStream, after, maxEvents, include, false);
    }

    /** Sends only the newest update for each value key while preserving discrete pulse events. */
    public Update<V> readCoalesced(
            UUID readerStream, long after, int maxEvents, Predicate<Event<V>> include) {
        return read(readerStream, after, maxEvents, include, true);
    }

    private Update<V> read(
            UUID readerStream,
            long after,
            int maxEvents,
            Predicate<Event<V>> include,
            boolean coalesced) {
        if (maxEvents < 1) throw new IllegalArgumentException("A positive event batch is required");
        Objects.requireNonNull(include);
        // A reader is reset when it belongs to another stream or its position lies outside the
        // retained history. With the oldest event at sequence 10, after = 9 can continue from
        // event 10, but after = 8 has lost event 9 and is reset.
        var reset = !streamId.equals(readerStream)
                || after < 0
                || after > sequence
                || after < discardedThrough
                || size > 0 && after < events[head].sequence() - 1;
        var res = new ArrayList<Event<V>>();
        if (!reset) {
            // Because sequences in the ring are contiguous, the first unread event sits at after -
            // head + 1: with head 10 and after 12, offset is 3, pointing at event 13.
            var offset = size == 0 ? 0 : (int) Math.min(size, Math.max(0, after - events[head].sequence() + 1));
            var through = after;
            Map<ValueKey, Event<V>> latest = coalesced ? new LinkedHashMap<>() : null;
            // Coalesced reads are not limited by res alone, since repeated keys collapse; the
            // limit is checked below instead.
            while (offset < size && (coalesced || res.size() < maxEvents)) {
                var event = events[(head + offset) % events.length];
                if (include.test(event)) {
                    if (coalesced) {
                        var key = event.channel() == Channel.PULSE
                                ? null
                                : new ValueKey(event.channel(), event.key());
                        // Stops before an event that would add a new output entry past maxEvents,
                        // while still letting a later event replace a key already collected.
                        if (res.size() + latest.size() >= maxEvents
                                && (key == null || !latest.containsKey(key))) break;
                        if (key == null) res.add(event);
                        else latest.put(key, event);
                    } else res.add(event);
                }
                offset++;
                // through advances past filtered-out events too, so the next read does not scan
                // them again.
                through = event.sequence();
            }
            if (coalesced) {
                res.addAll(latest.values());
                // Collected latest values are merged back among the pulses in sequence order.
                res.sort(Comparator.comparingLong(Event::sequence));
            }
            // Stopping early reports the last consumed sequence so the reader resumes there; a
            // complete read reports the journal's current sequence.
            if (offset < size) return new Update<>(streamId, through, false, res);
        } else {
            // A reset replays one synthetic event per current value, all stamped with the current
            // sequence, tick 0, revision 0 and no player; pulses are not replayed and maxEvents is
            // not applied.
            values.forEach((channel, entries) -> entries.forEach((key, val) -> {
                var event = new Event<>(
                        sequence, 0, 0, null, channel, key, val);
                if (include.test(event)) res.add(event);
            }));
        }
        return new Update<>(streamId, sequence, reset, res);
    }

    public void clear() {
        // A fresh stream id makes every reader's next read a reset.
        streamId = UUID.randomUUID();
        sequence = 0;
        discardedThrough = 0;
        events = Arrays.copyOf(events, 0);
        eventWeights = new long[0];
        head = 0;
        size = 0;
        retainedWeight = 0;
        values.values().forEach(Map::clear);
    }

    private void append(Event<V> evt) {
        // The count cap is enforced before growing, so the array only grows while it is shorter
        // than capacity.
        if (size == capacity) discardFirst();
        if (size == events.length) grow();
        var index = (head + size++) % events.length;
        events[index] = evt;
        // Each event costs a fixed 64 plus its value weight clamped to 0..maxWeight; a value
        // weighing 100 costs 164.
        var weight = evt.value() == null ? 64 :
                Math.min(maxWeight, Math.max(0, this.weight.applyAsLong(evt.value()))) + 64;
        eventWeights[index] = weight;
        retainedWeight += weight;
        while (size > 0 && retainedWeight > maxWeight) discardFirst();
    }

    private void discardFirst() {
        // discardedThrough lets read detect a reader behind trimmed history even when the ring is
        // empty.
        discardedThrough = events[head].sequence();
        retainedWeight -= eventWeights[head];
        events[head] = null;
        eventWeights[head] = 0;
        head = (head + 1) % events.length;
        size--;
    }

    private void grow() {
        // Doubles the size with a minimum of 16, capped at capacity, and copies events in order so
        // head returns to 0; 16 events grow to 32 slots.
        var length = (int) Math.min(capacity, Math.max(16, size * 2L));
        var next = Arrays.copyOf(events, length);
        var weights = new long[length];
        for (var index = 0; index < size; index++) {
            next[index] = events[(head + index) % events.length];
            weights[index] = eventWeights[(head + index) % events.length];
        }
        events = next;
        eventWeights = weights;
        head = 0;
    }

    public long retainedWeight() {
        return retainedWeight;
    }
}
