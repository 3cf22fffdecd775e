package calvobex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * Solid fuel taken from a container on a train is charged to the real chest on the plot when
 * the level next settles, and what the burn leaves behind is put back into that chest.
 * Switched off by the system property {@code ctf.noSolidFuelDebt}.
 */
public final class SolidFuel {

    public static final boolean OFF = Boolean.getBoolean("ctf.noSolidFuelDebt");

    private SolidFuel() {}

    /**
     * Equality covers dimension, position and slot, so the position must not change after it is
     * used as a key.
     */
    record Key(ResourceKey<Level> dimension, BlockPos pos, int slot) {}

    /** Fuel that has been taken but not yet charged to the real chest. */
    private record Debt(ResourceKey<Level> dimension, BlockPos pos, int slot, int copySlots,
                        ItemStack taken, ItemStack remainder) {}

    /** A remainder that did not fit into the real chest yet. */
    private record Owed(ResourceKey<Level> dimension, BlockPos pos, int copySlots, ItemStack stack) {}

    private static final ConcurrentLinkedQueue<Debt> DEBTS = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Owed> OWED = new ConcurrentLinkedQueue<>();

    /** How much of each slot has been taken and not yet cleared after a census. */
    private static final Map<Key, Integer> PENDING = new ConcurrentHashMap<>();

    /** Paid debts, taken off PENDING after the next census of their level. */
    private static final List<Map.Entry<Key, Integer>> PAID = new ArrayList<>();

    /** The remainder of this thread's last debit, until something claims it. */
    private static final ThreadLocal<ItemStack> UNCLAIMED_REMAINDER = new ThreadLocal<>();

    /**
     * Returns 0 when nothing is pending for that slot.
     */
    static int pending(Level level, BlockPos pos, int slot) {
        Integer n = PENDING.get(new Key(level.dimension(), pos, slot));
        return n == null ? 0 : n;
    }

    static boolean isFuel(ItemStack stack) {
        // Empty stacks are rejected before any burn time is asked for.
        return !stack.isEmpty() && stack.getBurnTime(null) > 0;
    }

    /**
     * Records fuel taken from a slot, to be charged to the real chest when the level next
     * settles.
     */
    static void debit(ServerLevel level, BlockPos pos, int slot, int copySlots, ItemStack taken) {
        // A mutable position stored in PENDING or DEBTS would break lookups if the caller moved it
        // afterwards.
        BlockPos at = pos.immutable();
        // An empty remainder is kept as an empty stack in the debt. Only the thread-local slot
        // uses null.
        ItemStack remainder = taken.getCraftingRemainingItem().copy();

        // Counts add up per slot: debits of 1 and then 3 from the same slot leave 4 pending.
        PENDING.merge(new Key(level.dimension(), at, slot), taken.getCount(), Integer::sum);
        // The copy keeps later changes to the caller's stack out of the debt.
        DEBTS.add(new Debt(level.dimension(), at, slot, copySlots, taken.copy(), remainder));
        // This overwrites any earlier unclaimed remainder, so only the last debit on this thread
        // can be claimed.
        UNCLAIMED_REMAINDER.set(remainder.isEmpty() ? null : remainder);
    }

    /** Claims the remainder of this thread's last debit, if the stack matches it. */
    static boolean claimRemainder(ItemStack stack) {
        if (!canClaimRemainder(stack)) return false;
        // After one claim, a second matching stack is no longer claimable.
        UNCLAIMED_REMAINDER.remove();
        return true;
    }

    /** Whether the stack matches the unclaimed remainder, without claiming it. */
    static boolean canClaimRemainder(ItemStack stack) {
        ItemStack expected = UNCLAIMED_REMAINDER.get();
        return expected != null && ItemStack.isSameItemSameComponents(expected, stack)
                && stack.getCount() <= expected.getCount();
    }

    /** Charges this level's debts and gives back what is owed, on the server thread. */
    public static void settle(ServerLevel level) {
        // When both queues are empty the call returns before any thread check.
        if (OFF || (DEBTS.isEmpty() && OWED.isEmpty()) || !ServerThread.here(level, "paying solid fuel")) return;
        ResourceKey<Level> here = level.dimension();
        // Entries of other levels are put back for their own settle.
        List<Debt> notOurs = new ArrayList<>();
        List<Owed> later = new ArrayList<>();
        try {
            // Bounded, so that the loop ends even while debts keep arriving.
            int bound = DEBTS.size() + 1024;
            Debt debt;
            while (bound-- > 0 && (debt = DEBTS.poll()) != null) {
                if (!debt.dimension().equals(here)) { notOurs.add(debt); continue; }
                try {
                    // A throwing debt is not requeued. pay records it in PAID first, so its
                    // pending count still clears.
                    pay(level, debt);
                } catch (RuntimeException e) {
                    TrainFunctionality.LOG.warn("[CTF] solid fuel: charging a burn at {} threw; "
                            + "it is forgiven (one free item of fuel) rather than retried",
                            debt.pos().toShortString(), e);
                }
            }
            // The size is read after the debt loop, so remainders queued by pay during this settle
            // are tried here too.
            int owedBound = OWED.size();
            Owed owed;
            while (owedBound-- > 0 && (owed = OWED.poll()) != null) {
                if (!owed.dimension().equals(here)) { later.add(owed); continue; }
                try {
                    ItemStack rest = giveBack(level, owed.pos(), owed.copySlots(), owed.stack());
                    if (!rest.isEmpty()) {
                        // Only the part that did not fit is carried forward.
                        later.add(new Owed(here, owed.pos(), owed.copySlots(), rest));
                    }
                } catch (RuntimeException e) {
                    later.add(owed);
                    TrainFunctionality.LOG.warn("[CTF] solid fuel: giving back {} at {} threw; "
                            + "kept for the next tick", owed.stack(), owed.pos().toShortString(), e);
                }
            }
        } finally {
            // Requeued in finally so that a throw outside the inner handlers cannot lose other
            // levels' entries or carried remainders.
            DEBTS.addAll(notOurs);
            OWED.addAll(later);
        }
    }

    /** Takes the fuel from the real chest and puts its remainder back. */
    private static void pay(ServerLevel level, Debt debt) {
        Key key = new Key(debt.dimension(), debt.pos(), debt.slot());
        // Recorded first, so the pending count is cleared even when the debt cannot be paid.
        PAID.add(Map.entry(key, debt.taken().getCount()));

        IItemHandler real = PlotStorage.realItems(level, debt.pos(), debt.copySlots());
        if (real == null) {
            if (!saidGone) {
                saidGone = true;
                TrainFunctionality.LOG.info("[CTF] solid fuel: a burn could not be charged because "
                        + "its chest is no longer on the train. One item of fuel was free. Said once.");
            }
            // With no chest, any remainder is withheld, not queued as owed.
            remaindersWithheld += debt.remainder().isEmpty() ? 0 : 1;
            return;
        }

        // debits counts only debts that found their chest.
        debits++;
        int got = take(real, debt.slot(), debt.taken());
        itemsPaid += got;
        // For a debt of 4 where only 1 could be taken, the 3 missing are forgiven and any
        // remainder is withheld.
        if (got < debt.taken().getCount()) {
            shortfalls++;
            remaindersWithheld += debt.remainder().isEmpty() ? 0 : 1;
            if (!saidShortfall) {
                saidShortfall = true;
                TrainFunctionality.LOG.info("[CTF] solid fuel: the chest at {} had only {} of {} {} "
                                + "left when the burn was charged (taken in between). The difference is "
                                + "forgiven, never carried, and what it would have left behind is NOT given back. Said once.",
                        debt.pos().toShortString(), got, debt.taken().getCount(), debt.taken().getItem());
            }
            return;
        }

        if (!debt.remainder().isEmpty()) {
            // Fills matching stacks first, then empty slots, and returns what did not fit.
            ItemStack rest = ItemHandlerHelper.insertItemStacked(real, debt.remainder().copy(), false);
            // Counted as given even when part of the remainder overflows into OWED.
            remaindersGiven++;
            if (!rest.isEmpty()) OWED.add(new Owed(debt.dimension(), debt.pos(), debt.copySlots(), rest));
        }

    }

    /** Inserts what is owed into the real chest; returns what did not fit. */
    private static ItemStack giveBack(ServerLevel level, BlockPos pos, int copySlots, ItemStack stack) {
        IItemHandler real = PlotStorage.realItems(level, pos, copySlots);
        if (real == null) return stack; // no real chest: all of it is kept for later
        // The copy keeps the owed stack itself unchanged by the insertion.
        return ItemHandlerHelper.insertItemStacked(real, stack.copy(), false);
    }

    /**
     * Takes the wanted fuel from its own slot first, then from any slot holding the same item;
     * returns how many were taken.
     */
    private static int take(IItemHandler real, int slot, ItemStack wanted) {
        int need = wanted.getCount();
        // The slot is range-checked because the real chest may have fewer slots than the index.
        if (slot >= 0 && slot < real.getSlots()
                && ItemStack.isSameItemSameComponents(real.getStackInSlot(slot), wanted)) {
            need -= real.extractItem(slot, need, false).getCount();
        }
        // For 5 wanted with 2 in the own slot and 10 in slot 7, this takes 2 and then 3, returning
        // 5.
        for (int s = 0; s < real.getSlots() && need > 0; s++) {
            if (ItemStack.isSameItemSameComponents(real.getStackInSlot(s), wanted)) {
                need -= real.extractItem(s, need, false).getCount();
            }
        }
        // Returns fewer than wanted when the chest ran short.
        return wanted.getCount() - need;
    }

    /**
     * Drops at the given point what is still owed to the containers of a train being taken apart.
     */
    public static void flushAtTakeApart(ServerLevel level, Set<BlockPos> containers, Vec3 at) {
        if (OWED.isEmpty()) return;
        List<Owed> keep = new ArrayList<>();
        int bound = OWED.size();
        Owed owed;
        while (bound-- > 0 && (owed = OWED.poll()) != null) {
            // Only this level's entries for the listed containers are dropped. The rest go back to
            // the queue in their order.
            if (owed.dimension().equals(level.dimension()) && containers.contains(owed.pos())) {
                level.addFreshEntity(new ItemEntity(level, at.x, at.y, at.z, owed.stack().copy()));
                remaindersDropped++;
                TrainFunctionality.LOG.info("[CTF] solid fuel: {} owed to a full chest on a train "
                        + "being taken apart was dropped at the carriage", owed.stack());
                continue;
            }
            keep.add(owed);
        }
        OWED.addAll(keep);
    }

    /** Takes this level's paid debts off the pending counts. */
    public static void afterCensus(ServerLevel level) {
        if (PAID.isEmpty()) return;
        PAID.removeIf(paid -> {
            if (!paid.getKey().dimension().equals(level.dimension())) return false;
            // Pending 4 minus a paid 3 leaves 1. Minus 4 removes the key, so pending() reads 0.
            PENDING.computeIfPresent(paid.getKey(), (k, v) -> {
                int left = v - paid.getValue();
                return left <= 0 ? null : left;
            });
            // Entries of other levels stay for their own census.
            return true;
        });
    }

    /** Forgets every debt, owed remainder and pending count. */
    public static void clear() {
        DEBTS.clear();
        OWED.clear();
        PENDING.clear();
        PAID.clear();
        // Clears only the calling thread's remainder.
        UNCLAIMED_REMAINDER.remove();
    }

    // Counters.

    public static int debits() { return debits; }
    public static int itemsPaid() { return itemsPaid; }
    public static int shortfalls() { return shortfalls; }
    public static int remaindersGiven() { return remaindersGiven; }
    public static int remaindersWithheld() { return remaindersWithheld; }
    public static int remaindersDropped() { return remaindersDropped; }
    /** Debts not yet settled. */
    public static int queued() { return DEBTS.size(); }
    public static int pendingTotal() {
        return PENDING.values().stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * Neither these counters nor the said-once flags below are reset by clear(), so they
     * accumulate for the whole process.
     */
    private static int debits, itemsPaid, shortfalls;
    private static int remaindersGiven, remaindersWithheld, remaindersDropped;
    private static boolean saidShortfall, saidGone;
}
