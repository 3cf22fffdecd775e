/*
 * Presents a supplied list of energy storages as one long-valued storage. Transfers walk the
 * members in list order, taking as much from each as needed until the request is met. Totals add
 * the members together, saturating at Long.MAX_VALUE. A storage reached twice, directly or through
 * adapters around the same IEnergyStorage, counts once. The plain form deduplicates on every call,
 * while the indexed form deduplicates once per distinct list instance and caches the result; adapt
 * wraps an int-based IEnergyStorage so it can join.
 */
package com.solraro.gadgetsandgizmos.lib.power;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.neoforged.neoforge.energy.IEnergyStorage;

public final class CombinedEnergyStorage implements LongEnergyStorage {
    private final Supplier<List<LongEnergyStorage>> members;
    private final boolean indexed;
    /**
     * Indexed mode only: the last list instance seen from the supplier, and its deduplicated copy.
     */
    private List<LongEnergyStorage> snapshot;
    private List<LongEnergyStorage> unique;

    public CombinedEnergyStorage(Supplier<List<LongEnergyStorage>> members) {
        this(members, false);
    }

    private CombinedEnergyStorage(Supplier<List<LongEnergyStorage>> members, boolean indexed) {
        this.members = Objects.requireNonNull(members);
        this.indexed = indexed;
    }

    public static CombinedEnergyStorage indexed(Supplier<List<LongEnergyStorage>> members) {
        return new CombinedEnergyStorage(members, true);
    }

    /**
     * Recomputes only when the supplier returns a different list instance by reference; the same
     * instance reuses the cached unique copy.
     */
    private List<LongEnergyStorage> current() {
        List<LongEnergyStorage> current = members.get();
        if (!indexed) return current;
        if (current != snapshot) {
            Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            ArrayList<LongEnergyStorage> result = new ArrayList<>();
            for (LongEnergyStorage storage : current) {
                // Identity rather than equals, so two adapters around one underlying storage
                // collapse to the first one seen.
                if (seen.add(identity(storage))) result.add(storage);
            }
            unique = List.copyOf(result);
            snapshot = current;
        }
        return unique;
    }

    public static LongEnergyStorage adapt(IEnergyStorage storage) {
        return new Adapter(Objects.requireNonNull(storage));
    }

    @Override
    public long receiveEnergy(long amount, boolean simulate) {
        return transfer(amount, simulate, true);
    }

    @Override
    public long extractEnergy(long amount, boolean simulate) {
        return transfer(amount, simulate, false);
    }

    @Override
    public long getEnergyStored() {
        return total(false);
    }

    @Override
    public long getMaxEnergyStored() {
        return total(true);
    }

    @Override
    public boolean canExtract() {
        for (LongEnergyStorage storage : current()) {
            if (storage.canExtract()) return true;
        }
        return false;
    }

    @Override
    public boolean canReceive() {
        for (LongEnergyStorage storage : current()) {
            if (storage.canReceive()) return true;
        }
        return false;
    }

    private long transfer(long amount, boolean simulate, boolean receive) {
        if (amount <= 0L) return 0L;
        long moved = 0L;
        // Indexed lists were already deduplicated in current(), so no set is built here.
        Set<Object> seen = indexed ? null : Collections.newSetFromMap(new IdentityHashMap<>());
        for (LongEnergyStorage storage : current()) {
            if (seen != null && !seen.add(identity(storage))) continue;
            if (receive ? !storage.canReceive() : !storage.canExtract()) continue;
            long remaining = amount - moved;
            long changed = receive
                    ? storage.receiveEnergy(remaining, simulate)
                    : storage.extractEnergy(remaining, simulate);
            // The clamp keeps a member that reports more than it was asked, or a negative amount,
            // from skewing the total. Example: with 100 requested, the first member moves 30, the
            // second is asked for 70 and takes it all, and the loop stops at 100.
            moved += Math.clamp(changed, 0L, remaining);
            if (moved == amount) break;
        }
        return moved;
    }

    private long total(boolean capacity) {
        long total = 0L;
        Set<Object> seen = indexed ? null : Collections.newSetFromMap(new IdentityHashMap<>());
        for (LongEnergyStorage storage : current()) {
            if (seen != null && !seen.add(identity(storage))) continue;
            long amount = Math.max(0L, capacity ? storage.getMaxEnergyStored() : storage.getEnergyStored());
            // Saturates instead of overflowing: once adding the next amount would pass
            // Long.MAX_VALUE, that value is returned at once.
            if (amount > Long.MAX_VALUE - total) return Long.MAX_VALUE;
            total += amount;
        }
        return total;
    }

    private static int bounded(long amount) {
        // Caps requests at Integer.MAX_VALUE and turns negatives into 0 before they reach the
        // int-based API.
        return Math.clamp(amount, 0, Integer.MAX_VALUE);
    }

    private static Object identity(LongEnergyStorage storage) {
        // Unwraps adapters so that deduplication compares the wrapped IEnergyStorage.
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

        @Override
        public long getEnergyStored() {
            return storage.getEnergyStored();
        }

        @Override
        public long getMaxEnergyStored() {
            return storage.getMaxEnergyStored();
        }

        @Override
        public boolean canExtract() {
            return storage.canExtract();
        }

        @Override
        public boolean canReceive() {
            return storage.canReceive();
        }
    }
}
