/*
 * Spreads one energy pool across a list of members, each holding its own amount that is read and
 * written through the supplied functions. Capacity is a function of the member count and is split
 * evenly, rounded up, into a per-member cap. The total, free space and two cursors are cached per
 * list instance and adjusted on each real transfer, while a new list instance or invalidate forces
 * a full recount. Receiving fills members forward from one cursor and extracting drains them
 * forward from the other, so later calls skip full or empty leading members.
 */
package com.solraro.gadgetsandgizmos.lib.power;

import java.util.List;
import java.util.Objects;
import java.util.function.LongUnaryOperator;
import java.util.function.ObjLongConsumer;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

public final class DistributedEnergyStorage<T> implements LongEnergyStorage {
    private final Supplier<List<T>> members;
    private final ToLongFunction<T> read;
    private final ObjLongConsumer<T> write;
    private final LongUnaryOperator capacity;
    private List<T> snapshot;
    private long stored;
    private long maximum;
    private long space;
    private long memberCapacity;
    private int receiveCursor;
    private int extractCursor;

    public DistributedEnergyStorage(
            Supplier<List<T>> members,
            ToLongFunction<T> read,
            ObjLongConsumer<T> write,
            LongUnaryOperator capacity
    ) {
        this.members = Objects.requireNonNull(members);
        this.read = Objects.requireNonNull(read);
        this.write = Objects.requireNonNull(write);
        this.capacity = Objects.requireNonNull(capacity);
    }

    /**
     * Forces the next call to recount, for example after member amounts changed outside this class
     * while the list instance stayed the same.
     */
    public void invalidate() {
        snapshot = null;
    }

    private List<T> refresh() {
        List<T> current = members.get();
        if (current == snapshot) return current;
        // The capacity function gets the member count; a negative result is treated as zero.
        maximum = current.isEmpty() ? 0L : Math.max(0L, capacity.applyAsLong(current.size()));
        // Ceiling division: a maximum of 10 over 3 members gives 3 + 1 = 4 each, so the caps can
        // add up to more than the maximum, which receiveEnergy limits separately.
        memberCapacity = current.isEmpty()
                ? 0L
                : maximum / current.size() + (maximum % current.size() == 0L ? 0 : 1);
        long total = 0L;
        long available = 0L;
        for (T member : current) {
            long amount = Math.max(0L, read.applyAsLong(member));
            // Both sums saturate at Long.MAX_VALUE instead of wrapping.
            total = amount > Long.MAX_VALUE - total ? Long.MAX_VALUE : total + amount;
            long room = Math.max(0L, memberCapacity - amount);
            available = room > Long.MAX_VALUE - available ? Long.MAX_VALUE : available + room;
        }
        stored = total;
        space = available;
        extractCursor = 0;
        receiveCursor = 0;
        snapshot = current;
        return current;
    }

    @Override
    public long getEnergyStored() {
        refresh();
        return stored;
    }

    @Override
    public long getMaxEnergyStored() {
        refresh();
        return maximum;
    }

    @Override
    public boolean canExtract() {
        return true;
    }

    @Override
    public boolean canReceive() {
        return true;
    }

    @Override
    public long receiveEnergy(long amount, boolean simulate) {
        if (amount <= 0L) return 0L;
        List<T> current = refresh();
        // Bounded by the request, the room left under the member caps, and the headroom under the
        // overall maximum. Example: maximum 10, cap 4, members holding 4, 4 and 0 give space 4 and
        // headroom 2, so a request of 5 accepts 2.
        long accepted = Math.min(amount, Math.min(space, Math.max(0L, maximum - stored)));
        if (simulate || accepted == 0L) return accepted;
        long remaining = accepted;
        for (int idx = receiveCursor; idx < current.size(); idx++) {
            T member = current.get(idx);
            long energy = Math.max(0L, read.applyAsLong(member));
            long inserted = Math.min(remaining, Math.max(0L, memberCapacity - energy));
            if (inserted == 0L) {
                // A member with no room moves the cursor past it, so later calls start after it.
                receiveCursor = idx + 1;
                continue;
            }
            stored += inserted;
            space -= inserted;
            // The member just received energy, so extraction must be able to start at or before
            // it.
            extractCursor = Math.min(extractCursor, idx);
            // The cursor stays on a partly filled member and moves past a full one.
            receiveCursor = energy + inserted >= memberCapacity ? idx + 1 : idx;
            write.accept(member, energy + inserted);
            if ((remaining -= inserted) == 0L) break;
        }
        return accepted - remaining;
    }

    @Override
    public long extractEnergy(long amount, boolean simulate) {
        if (amount <= 0L) return 0L;
        List<T> current = refresh();
        // Bounded only by the cached total; the loop returns less if the member reads come to
        // less.
        long requested = Math.min(amount, stored);
        if (simulate || requested == 0L) return requested;
        long remaining = requested;
        for (int idx = extractCursor; idx < current.size(); idx++) {
            T member = current.get(idx);
            long energy = Math.max(0L, read.applyAsLong(member));
            long removed = Math.min(remaining, energy);
            if (removed == 0L) {
                extractCursor = idx + 1;
                continue;
            }
            stored -= removed;
            // Space grows only by the room freed below the cap. Example: with cap 4, a member at 6
            // that gives up 3 is left at 3, so space gains 1 - 0 = 1.
            space += Math.max(0L, memberCapacity - (energy - removed))
                    - Math.max(0L, memberCapacity - energy);
            receiveCursor = Math.min(receiveCursor, idx);
            // The cursor moves past a member drained to zero and stays on a partly drained one.
            extractCursor = energy == removed ? idx + 1 : idx;
            write.accept(member, energy - removed);
            if ((remaining -= removed) == 0L) break;
        }
        return requested - remaining;
    }
}
