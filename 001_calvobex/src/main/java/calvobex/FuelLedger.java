package calvobex;

import com.simibubi.create.api.contraption.storage.fluid.MountedFluidStorage;
import com.simibubi.create.api.contraption.storage.fluid.MountedFluidStorageWrapper;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.MountedStorageManager;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Charges liquid fuel burned out of Create's copy of a carriage's tanks to the real tank it stands for.
 *
 * <p>A drain is recorded as a debt when it happens and paid later, on the server tick of the level the
 * carriage lives in.
 */
public final class FuelLedger {

    /**
     * Read once when the class loads; when true, drained, settle and refresh return at once and
     * nothing is recorded or paid.
     */
    static final boolean OFF = Boolean.getBoolean("ctf.noLiquidFuelDebt");

    private FuelLedger() {}

    record Site(ServerLevel level, UUID entityId, BlockPos pos) {}

    private record Debt(Site site, FluidStack taken) {}

    /** Which real tank each of Create's fluid storages stands for. */
    private static final Map<MountedFluidStorage, Site> REGISTRY = new ConcurrentHashMap<>();
    /**
     * Concurrent, so drains can be recorded while settle polls, with no lock between them.
     */
    private static final ConcurrentLinkedQueue<Debt> DEBTS = new ConcurrentLinkedQueue<>();

    /** Per-thread nesting depth; while it is above zero, drains are not recorded. */
    private static final ThreadLocal<Integer> SUPPRESS = ThreadLocal.withInitial(() -> 0);

    /**
     * Running totals since the last clear(), read through the getters below.
     */
    private static int debits;
    private static int milliBucketsDebited;
    /** A drain with no registered tank. */
    private static int unattributed;
    /** Debts paid at less than they were taken, because the real tank held less than that. */
    private static int shortfalls;
    /**
     * The same {@code MountedFluidStorage} is claimed by two carriages. Neither is charged; charging the
     * wrong tank is worse than not charging.
     */
    private static int ambiguous;

    /**
     * Each makes its log message appear once per world; clear() sets them back to false.
     */
    private static boolean saidShortfall;
    private static boolean saidAmbiguous;
    private static boolean saidBound;

    /**
     * Records a debt for a drain from a registered storage. Nothing is recorded when off, when the
     * stack is null or empty, or while this thread is inside suppress().
     */
    public static void drained(MountedFluidStorage storage, FluidStack taken) {
        if (OFF || storage == null || taken == null || taken.isEmpty() || SUPPRESS.get() > 0) return;
        Site site = REGISTRY.get(storage);
        if (site == null) {
            unattributed++;
            why("a drain of " + taken.getAmount() + " mB landed on "
                + storage.getClass().getSimpleName() + " #" + Integer.toHexString(System.identityHashCode(storage))
                + " which is not registered; the registry holds " + REGISTRY.size() + " tank(s): "
                + registeredIds());
            return;
        }
        // Copied, so later changes the caller makes to its stack do not change what is owed.
        DEBTS.add(new Debt(site, taken.copy()));
    }

    /**
     * Pay the debts owed on one level, against its tanks. Does nothing off the server thread.
     */
    public static void settle(ServerLevel level) {
        if (OFF || DEBTS.isEmpty()) return;
        // A level with no server is settled on whichever thread calls.
        if (level.getServer() != null && !level.getServer().isSameThread()) return;
        List<Debt> notOurs = new java.util.ArrayList<>();
        // Caps the polls at what was queued plus 1024, so debts added while paying cannot keep the
        // loop going; with 10 queued, at most 1034 polls.
        int bound = DEBTS.size() + 1024;
        for (Debt debt = DEBTS.poll(); debt != null && bound-- > 0; debt = DEBTS.poll()) {
            Site site = debt.site();
            if (site.level() != level) {
                // Another level's debt waits for that level's tick.
                notOurs.add(debt);
                // Counted on every pass, so a debt that waits several ticks is counted each time.
                deferred++;
                continue;
            }
            // A debt whose carriage is no longer linked is dropped, not put back.
            if (SubLevelLinks.linkFor(site.entityId()) == null) continue;
            IFluidHandler real = PlotStorage.fluidHandler(level, site.pos());
            if (real == null) {
                // The tank itself is gone, so there is nothing to pay.
                continue;
            }
            FluidStack want = debt.taken();
            // Capped, not carried: only what is in the real tank is taken.
            FluidStack got = real.drain(want.copy(), IFluidHandler.FluidAction.EXECUTE);
            // debits counts every paid debt, shortfalls included; milliBucketsDebited adds only
            // what the real tank gave.
            debits++;
            milliBucketsDebited += got.getAmount();
            if (got.getAmount() < want.getAmount()) {
                shortfalls++;
                if (!saidShortfall) {
                    saidShortfall = true;
                    TrainFunctionality.LOG.info("[CTF] liquid fuel: the real tank at {} only had {} mB of {} to "
                        + "give when {} mB had been burned out of Create's copy. The difference is dropped "
                        + "rather than carried, so a train can never end up owing fuel it cannot pay. Said once.",
                        site.pos(), got.getAmount(), want.getFluid(), want.getAmount());
                }
            }
        }
        // Debts not yet polled stay queued for the next tick.
        if (bound <= 0 && !saidBound) {
            saidBound = true;
            TrainFunctionality.LOG.warn("[CTF] liquid fuel: settle() stopped at its iteration bound with "
                + "debts still queued. That should be impossible - it means something is adding debts as "
                + "fast as they are paid. The remaining debts are left for the next tick rather than "
                + "spinning here. Please report this.");
        }
        // Put back only after the loop, so this call does not poll them again.
        DEBTS.addAll(notOurs);
    }

    /** Debts put back because they belong to another level. */
    private static int deferred;

    public static int deferred() {
        return deferred;
    }

    /** Queues a debt directly, for tests. */
    static void queueDebtForTest(ServerLevel owner, UUID entityId, BlockPos pos, FluidStack taken) {
        DEBTS.add(new Debt(new Site(owner, entityId, pos), taken));
    }

    /**
     * Rebuild the registry from the linked carriages present on one level.
     */
    public static void refresh(ServerLevel level) {
        if (OFF) return;

        // Prune first: tanks whose carriage is no longer linked belong to nobody.
        REGISTRY.entrySet().removeIf(e -> SubLevelLinks.linkFor(e.getValue().entityId()) == null);

        // getEntity returns null for carriages on other levels, so only this level's carriages are
        // registered here.
        for (SubLevelLinks.Link link : SubLevelLinks.links()) {
            Entity entity = level.getEntity(link.entityId);
            if (!(entity instanceof CarriageContraptionEntity cce)) continue;
            if (cce.getCarriage() == null) continue;

            Map<BlockPos, MountedFluidStorage> tanks = null;
            // The first candidate with a non-empty map is used; later ones are not read.
            for (Object candidate : managerCandidates(cce)) {
                tanks = railwaysFuelTanks(candidate, link.entityId);
                if (tanks != null && !tanks.isEmpty()) break;
            }
            if (tanks == null || tanks.isEmpty()) continue;

            Site site = null;
            for (Map.Entry<BlockPos, MountedFluidStorage> tank : tanks.entrySet()) {
                // The real tank's position is the plot origin plus the tank's local position:
                // origin (1000, 64, 0) and tank (2, 1, 0) give (1002, 65, 0).
                site = new Site(level, link.entityId, link.plotOrigin.offset(tank.getKey()));
                // putIfAbsent, never replace: a claim held by another carriage is not overwritten.
                Site already = REGISTRY.putIfAbsent(tank.getValue(), site);
                // Sites are records, so the same carriage registering the same tank again is equal
                // and not a dispute.
                if (already != null && !already.equals(site)) {
                    // Disputed, so owned by neither.
                    REGISTRY.remove(tank.getValue());
                    // A dispute that lasts is counted again on every refresh: the first carriage
                    // reclaims the freed entry, then the second disputes it.
                    ambiguous++;
                    if (!saidAmbiguous) {
                        saidAmbiguous = true;
                        TrainFunctionality.LOG.warn("[CTF] liquid fuel: the same fluid storage object is "
                            + "claimed by two carriages ({} and {}), so neither is charged for what is burned "
                            + "out of it - charging the wrong tank would destroy a player's fluid. Said once.",
                            already.pos(), site.pos());
                    }
                }
            }

        }
    }

    /**
     * The storage managers to look for railways' fuel tanks on: the contraption's {@code storage} field,
     * its getter, and the carriage's own, each once.
     */
    private static List<Object> managerCandidates(CarriageContraptionEntity cce) {
        // At most three candidates, in this order: the field, the getter, the carriage's storage.
        // Duplicates are skipped by equals.
        List<Object> out = new java.util.ArrayList<>(3);
        Contraption contraption = cce.getContraption();
        if (contraption != null) {
            try {
                Field f = Contraption.class.getDeclaredField("storage");
                f.setAccessible(true);
                Object own = f.get(contraption);
                if (own != null) out.add(own);
            } catch (ReflectiveOperationException | RuntimeException e) {
                why("could not read Contraption.storage: " + e);
            }
            Object viaGetter = contraption.getStorage();
            if (viaGetter != null && !out.contains(viaGetter)) out.add(viaGetter);
        }
        if (cce.getCarriage() != null && cce.getCarriage().storage != null
            && !out.contains(cce.getCarriage().storage)) {
            out.add(cce.getCarriage().storage);
        }
        return out;
    }

    /**
     * Reads {@code railways$getFluidFuels()} reflectively off a storage manager and returns its
     * {@code storages} map, or null when there is none to read.
     */
    private static Map<BlockPos, MountedFluidStorage> railwaysFuelTanks(Object manager, UUID carriage) {
        if (manager == null) return null;
        try {
            Method getter = fuelGetter(manager.getClass());
            if (getter == null) {
                why("no railways$getFluidFuels on " + manager.getClass().getSimpleName());
                return null;
            }
            // Tells two null results apart: a manager with no tanks at all, which is logged
            // quietly once per type, and a null despite tanks, which is logged as a reason.
            Object wrapper = getter.invoke(manager);
            if (wrapper == null) {
                if (hasAnyFluidStorage(manager)) {
                    why("railways$getFluidFuels returned NULL on " + manager.getClass().getSimpleName()
                        + " for carriage " + carriage);
                    return null;
                }
                noTanks(manager.getClass().getSimpleName());
                return null;
            }
            // getField finds only public fields.
            Object storages = wrapper.getClass().getField("storages").get(wrapper);
            if (storages instanceof Map<?, ?> map) {
                if (map.isEmpty()) {
                    why("the fuel wrapper on " + manager.getClass().getSimpleName() + " has an EMPTY storages map");
                }
                // Returned as read, not copied, and returned even when empty; refresh then tries
                // the next candidate.
                return (Map<BlockPos, MountedFluidStorage>) map;
            }
            why("storages on " + wrapper.getClass().getName() + " is " + storages);
            return null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            why("reading railways fuel tanks off " + manager.getClass().getSimpleName() + " threw " + e);
            return null;
        }
    }

    private static final Set<String> SAID_WHY = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Logs each distinct reason once, for the first 12 reasons.
     */
    private static void why(String reason) {
        // Checking size before add means at most 12 distinct reasons are ever logged and repeats
        // never are. The reasons embed identity hashes and counts, so near-identical events can
        // use up that budget.
        if (SAID_WHY.size() < 12 && SAID_WHY.add(reason)) {
            TrainFunctionality.LOG.info("[CTF] liquid fuel: {} - so fuel burned out of Create's copy there "
                + "is not charged to the real tank (each distinct reason said once).", reason);
        }
    }

    /**
     * Whether Create's manager may hold fluid tanks. Anything that is not a {@code MountedStorageManager},
     * or cannot be read, counts as holding some.
     */
    private static boolean hasAnyFluidStorage(Object manager) {
        // Unreadable counts as holding tanks, so a null fuel list is then logged as a reason
        // instead of as no tanks.
        if (manager instanceof MountedStorageManager m) {
            try {
                MountedFluidStorageWrapper fluids = m.getFluids();
                return fluids == null || fluids.storages == null || !fluids.storages.isEmpty();
            } catch (RuntimeException e) {
                return true;
            }
        }
        return true;
    }

    /** Manager types already reported as having no tanks. */
    private static final Set<String> SAID_NO_TANKS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Logs once per manager type that there is no fluid storage aboard, which is not a failure.
     */
    private static void noTanks(String managerType) {
        if (SAID_NO_TANKS.add(managerType)) {
            TrainFunctionality.LOG.info("[CTF] liquid fuel: no fluid storage aboard on {} - railways' fuel "
                + "list is empty because there are no tanks to list, which is a NON-EVENT and not a failure "
                + "to charge anything. Said once per manager type. A train that really burns liquid fuel "
                + "will not reach this line.", managerType);
        }
    }

    /**
     * Memoised per class, misses cached too.
     */
    private static final Map<Class<?>, java.lang.reflect.Method> FUEL_GETTER = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.lang.reflect.Method ABSENT;
    static {
        java.lang.reflect.Method absent = null;
        try { absent = FuelLedger.class.getDeclaredMethod("settle", ServerLevel.class); }
        catch (ReflectiveOperationException ignored) {}
        ABSENT = absent;
    }

    private static java.lang.reflect.Method fuelGetter(Class<?> type) {
        java.lang.reflect.Method cached = FUEL_GETTER.computeIfAbsent(type, k -> {
            try {
                // getMethod finds public methods only, inherited ones included.
                java.lang.reflect.Method m = k.getMethod("railways$getFluidFuels");
                m.setAccessible(true);
                return m;
            } catch (ReflectiveOperationException | RuntimeException e) {
                return ABSENT; // a sentinel, so a miss is not recomputed
            }
        });
        return cached == ABSENT ? null : cached;
    }

    /** Nestable: each call needs a matching {@link #release()}. */
    public static void suppress() { SUPPRESS.set(SUPPRESS.get() + 1); }
    /**
     * Going to zero or below removes the thread's entry. A release with no matching suppress
     * leaves the depth at 0. For example, two suppress calls give 2, then release gives 1, and a
     * second release removes the entry.
     */
    public static void release() {
        int depth = SUPPRESS.get() - 1;
        if (depth <= 0) SUPPRESS.remove();
        else SUPPRESS.set(depth);
    }

    /**
     * Reset between worlds.
     */
    public static void clear() {
        REGISTRY.clear();
        DEBTS.clear();
        // SAID_NO_TANKS is not cleared, so the no-tanks message stays once per manager type for
        // the whole process.
        debits = milliBucketsDebited = unattributed = shortfalls = ambiguous = deferred = 0;
        saidShortfall = saidAmbiguous = saidBound = false;
        SAID_WHY.clear();
    }

    public static int ambiguous() { return ambiguous; }
    public static int debits() { return debits; }
    public static int milliBucketsDebited() { return milliBucketsDebited; }
    public static int unattributed() { return unattributed; }
    public static int shortfalls() { return shortfalls; }
    public static int tracked() { return REGISTRY.size(); }
    public static int pending() { return DEBTS.size(); }

    /**
     * Uses the same class name and hex identity hash as the message in drained, so the two can be
     * matched.
     */
    private static String registeredIds() {
        StringBuilder out = new StringBuilder();
        REGISTRY.forEach((storage, site) -> out
            .append(out.length() == 0 ? "" : ", ")
            .append(storage.getClass().getSimpleName()).append(" #")
            .append(Integer.toHexString(System.identityHashCode(storage))).append(" at ")
            .append(site.pos().toShortString()));
        return out.length() == 0 ? "(none)" : out.toString();
    }
}
