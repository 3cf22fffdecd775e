/*
 * Presents several energy storages as one long-valued storage whose member list is fetched from a
 * supplier on every call, so changes to that list apply at once. Receive and extract spread the
 * request over the members in list order through one shared loop, and the stored and capacity
 * totals are sums capped at Long.MAX_VALUE. Members are counted once by identity, and an adapter
 * is matched by the storage it wraps. Int-based storages join through the adapter, which clamps
 * requests to the int range only at that point.
 */
package com.solraro.gadgetsandgizmos.lib.power;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * {@link LongEnergyStorage} view over several child storages.
 *
 * <p>
 * Every receive, extract, and amount query delegates to the current child
 * storages, each counted once by identity. Capacity is the saturated sum exposed
 * by those children; int-based {@link IEnergyStorage}s are adapted with the int
 * bound applied only at that edge.</p>
 */
public final class CombinedEnergyStorage implements LongEnergyStorage {
    private final Supplier<List<LongEnergyStorage>> members;

    public CombinedEnergyStorage(Supplier<List<LongEnergyStorage>> members) {
        this.members = Objects.requireNonNull(members);
    }

    /**
     * Wraps the storage so it can sit in a member list; two adapters over the same storage count
     * as one member, because identity looks through the wrapper.
     */
    public static LongEnergyStorage adapt(IEnergyStorage storage) {
        return new Adapter(Objects.requireNonNull(storage));
    }

    @Override
    public long receiveEnergy(long amount, boolean simulate) { return transfer(amount, simulate, true); }

    @Override
    public long extractEnergy(long amount, boolean simulate) { return transfer(amount, simulate, false); }

    @Override
    public long getEnergyStored() { return total(false); }

    @Override
    public long getMaxEnergyStored() { return total(true); }

    @Override
    public boolean canExtract() { return members.get().stream().anyMatch(LongEnergyStorage::canExtract); }

    @Override
    public boolean canReceive() { return members.get().stream().anyMatch(LongEnergyStorage::canReceive); }

    /**
     * Each member is offered only what is still missing, so with a request of 100 and a first
     * member taking 70, the second is asked for 30. The loop stops early once the full amount has
     * moved. A request of zero or less moves nothing.
     */
    private long transfer(long amount, boolean simulate, boolean receive) {
        if (amount <= 0) return 0;
        long moved = 0;
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (LongEnergyStorage storage : members.get()) {
            // Skips members already seen and members that cannot move energy in the requested
            // direction.
            if (!seen.add(identity(storage))
                    || (receive ? !storage.canReceive() : !storage.canExtract())) continue;
            long remaining = amount - moved;
            long changed = receive ? storage.receiveEnergy(remaining, simulate)
                    : storage.extractEnergy(remaining, simulate);
            // Clamping keeps a member that reports a negative or an oversized result from pushing
            // moved below zero or past amount.
            moved += Math.clamp(changed, 0, remaining);
            if (moved == amount) break;
        }
        return moved;
    }

    private long total(boolean capacity) {
        long total = 0;
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (LongEnergyStorage storage : members.get()) {
            if (!seen.add(identity(storage))) continue;
            // Negative reports count as zero, so one bad member cannot lower the total.
            long amount = Math.max(0, capacity ? storage.getMaxEnergyStored() : storage.getEnergyStored());
            // Checked before adding, so the sum saturates instead of wrapping: a member reporting
            // Long.MAX_VALUE makes the whole total Long.MAX_VALUE.
            if (amount > Long.MAX_VALUE - total) return Long.MAX_VALUE;
            total += amount;
        }
        return total;
    }

    /**
     * Negative amounts become 0, and anything above Integer.MAX_VALUE becomes Integer.MAX_VALUE.
     */
    private static int bounded(long amount) { return Math.clamp(amount, 0, Integer.MAX_VALUE); }

    private static Object identity(LongEnergyStorage storage) {
        return storage instanceof Adapter adapter ? adapter.storage() : storage;
    }

    private record Adapter(IEnergyStorage storage) implements LongEnergyStorage {
        @Override
        public long receiveEnergy(long amount, boolean simulate) {
            return storage.receiveEnergy(bounded(amount), simulate);
        }

        @Override
        public long extractEnergy(long amount, boolean simulate) {
            return storage.extractEnergy(bounded(amount), simulate);
        }

        @Override public long getEnergyStored() { return storage.getEnergyStored(); }
        @Override public long getMaxEnergyStored() { return storage.getMaxEnergyStored(); }
        @Override public boolean canExtract() { return storage.canExtract(); }
        @Override public boolean canReceive() { return storage.canReceive(); }
    }
}
