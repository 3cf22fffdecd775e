package calvobex;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Measures whether a buildable carriage moves while this mod is placing
 * sub-levels on their carriages, and names the {@code "Train Worker"} thread
 * if one exists.
 *
 * <p>For every tracked carriage it records how far it moved during the sync,
 * and how far it moved between the end of one sync and the start of the next.
 * After 400 measured ticks it logs a verdict.
 * {@code -Dctf.noTickOrderProbe=true} disables this class.
 */
public final class TickOrder {
    /** Set by {@code -Dctf.noTickOrderProbe=true}. */
    private static final boolean OFF = Boolean.getBoolean("ctf.noTickOrderProbe");

    private TickOrder() {}

    /**
     * The {@code "Train Worker"} thread, once found.
     *
     * <p>{@code null} when no such thread has been found.
     */
    private static Thread worker;
    /**
     * Caps thread scans at 10. After that, worker stays null for the run, because clear() resets
     * neither this nor worker.
     */
    private static int lookups;
    /**
     * May run a scan. Returns null when no thread of that name has been found.
     */
    public static String workerThreadName() {
        TickOrder.findWorker();
        return TickOrder.worker == null ? null : TickOrder.worker.getName();
    }

    /** Each carriage's pose at the start of the sync. */
    private static final Map<UUID, Vec3[]> atSyncStart = new HashMap<>();
    /** Each carriage's pose at the end of the last sync. */
    private static final Map<UUID, Vec3[]> atSyncEnd = new HashMap<>();
    /** The game tick each of those end poses was read in. */
    private static final Map<UUID, Long> atSyncEndTick = new HashMap<>();

    private static boolean saidWhere;
    /**
     * At most three stack dumps between clears, so a moving train cannot flood the log.
     */
    private static int stacksLeft = 3;
    private static boolean saidVerdict;

    /** Ticks in which at least one carriage was read at the start of the sync. */
    public static int ticksMeasured;
    /** Of those, ticks in which a carriage moved during the sync. */
    public static int ticksMovedInside;
    /** Retries so far: a verdict for a run in which nothing moved is retaken. */
    private static int degenerateWindows;
    /** Retries before the verdict goes quiet. */
    private static final int MAX_DEGENERATE_WINDOWS = 5;
    /** The most a carriage moved during the sync, across the whole run. */
    public static double worstInsideBlocks;
    /** And the most it turned. */
    public static double worstInsideDeg;
    /** The most it moved between two syncs. */
    public static double worstOutsideBlocks;

    /** Reads one carriage's position and +X axis, or null. */
    private static Vec3[] poseOf(final ServerLevel level, final UUID entityId) {
        // A missing, dead or non-contraption entity gives null, and that carriage is skipped for
        // the tick.
        final Entity entity = level.getEntity(entityId);
        if (!(entity instanceof AbstractContraptionEntity ace) || !ace.isAlive()) {
            return null;
        }
        try {
            // The carriage origin in the world and its rotated +X, at partial tick 1.
            return new Vec3[] {
                    ace.toGlobalVector(Vec3.ZERO, 1.0f),
                    ace.applyRotation(new Vec3(1, 0, 0), 1.0f),
            };
        } catch (final RuntimeException e) {
            return null;
        }
    }

    /**
     * Angle between two vectors in degrees. A zero-length vector gives 0.
     */
    private static double angleDeg(final Vec3 a, final Vec3 b) {
        final double la = a.length();
        final double lb = b.length();
        if (la < 1.0e-9 || lb < 1.0e-9) {
            return 0;
        }
        // Rounding can push the cosine just past ±1, where acos returns NaN. Clamping turns
        // 1.0000000000000002 into 1, which gives 0°.
        return Math.toDegrees(Math.acos(
                Math.clamp(a.dot(b) / (la * lb), -1.0, 1.0)));
    }

    /**
     * At the start of the sync.
     */
    static void before(final ServerLevel level) {
        if (OFF) return;
        sayWhereWeAre();
        // Cleared first, so carriages that are gone carry no old pose into this tick.
        atSyncStart.clear();
        for (final SubLevelLinks.Link link : SubLevelLinks.links()) {
            final Vec3[] pose = poseOf(level, link.entityId);
            if (pose != null) {
                atSyncStart.put(link.entityId, pose);
            }
        }
    }

    /**
     * At the end of the sync.
     */
    static void after(final ServerLevel level) {
        // A tick in which no carriage was read at the start is not counted toward the 400.
        if (OFF || atSyncStart.isEmpty()) {
            return;
        }
        ticksMeasured++;

        double inside = 0;
        double insideDeg = 0;
        double outside = 0;
        UUID worst = null;

        for (final SubLevelLinks.Link link : SubLevelLinks.links()) {
            final Vec3[] start = atSyncStart.get(link.entityId);
            final Vec3[] now = poseOf(level, link.entityId);
            if (start == null || now == null) {
                continue;
            }
            // inside keeps the largest move of any carriage, and worst names the carriage that
            // made it.
            final double moved = now[0].distanceTo(start[0]);
            final double turned = angleDeg(start[1], now[1]);
            if (moved > inside) {
                inside = moved;
                worst = link.entityId;
            }
            insideDeg = Math.max(insideDeg, turned);

            // How far it moved between the end of the last sync and the start
            // of this one.
            final Vec3[] lastEnd = atSyncEnd.get(link.entityId);
            // A carriage's first measured sync has no previous end, and an end read before the
            // last tick is too old to compare with, so neither adds anything to outside.
            if (lastEnd != null && atSyncEndTick.getOrDefault(link.entityId, Long.MIN_VALUE) == level.getGameTime() - 1) {
                outside = Math.max(outside, start[0].distanceTo(lastEnd[0]));
            }
            atSyncEnd.put(link.entityId, now);
            atSyncEndTick.put(link.entityId, level.getGameTime());
        }

        worstInsideBlocks = Math.max(worstInsideBlocks, inside);
        worstInsideDeg = Math.max(worstInsideDeg, insideDeg);
        worstOutsideBlocks = Math.max(worstOutsideBlocks, outside);

        // Any move above 1e-9 blocks counts as the carriage moving during the sync.
        if (inside > 1.0e-9) {
            ticksMovedInside++;
            report(worst, inside, insideDeg, outside);
        }
        // 400 measured ticks is about twenty seconds at 20 ticks per second.
        if (!saidVerdict && ticksMeasured >= 400) {
            saidVerdict = true;
            verdict();
        }
    }

    private static void sayWhereWeAre() {
        if (saidWhere) {
            return;
        }
        saidWhere = true;
        TickOrder.findWorker();
        TrainFunctionality.LOG.info("[CTF] tick order: sub-levels are placed on their carriages "
                        + "on the thread \"{}\"; Create's train tick {}",
                Thread.currentThread().getName(),
                worker == null
                        ? "runs on this same thread from the same event, so LOWEST puts this mod "
                        + "behind it (no \"Train Worker\" thread found)"
                        : "runs on the thread \"" + worker.getName()
                        + "\", started before this event and joined after it (Create: Threaded Trains)");
    }

    private static void findWorker() {
        if (TickOrder.worker != null || TickOrder.lookups >= 10) {
            return;
        }
        TickOrder.lookups++;
        // Climbs to the root group so that threads in any group are found.
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root != null && root.getParent() != null) {
            root = root.getParent();
        }
        if (root == null) {
            return;
        }
        // activeCount is only an estimate, and threads can start before enumerate. The 32 spare
        // slots leave room for them, since enumerate drops whatever does not fit.
        final Thread[] all = new Thread[root.activeCount() + 32];
        final int n = root.enumerate(all, true);
        for (int i = 0; i < n; i++) {
            if (all[i] != null && "Train Worker".equals(all[i].getName())) {
                TickOrder.worker = all[i];
                return;
            }
        }
    }

    private static void report(final UUID entityId, final double inside,
                               final double insideDeg, final double outside) {
        TickOrder.findWorker();
        // The worker lookup above still runs after the three stack dumps are spent.
        if (stacksLeft <= 0) {
            return;
        }
        stacksLeft--;
        final StringBuilder frames = new StringBuilder();
        if (TickOrder.worker != null) {
            frames.append(" | \"").append(TickOrder.worker.getName()).append("\" is ")
                    .append(TickOrder.worker.getState()).append(" at:");
            final StackTraceElement[] stack = TickOrder.worker.getStackTrace();
            // Only the first 8 frames are printed.
            for (int i = 0; i < stack.length && i < 8; i++) {
                frames.append("\n    ").append(stack[i]);
            }
            if (stack.length == 0) {
                frames.append(" (no frames: it had finished by the time this was asked)");
            }
        } else {
            frames.append(" | no \"Train Worker\" thread exists, so something else moved it");
        }
        TrainFunctionality.LOG.warn("[CTF] tick order: carriage {} moved {} blocks and {} degrees "
                        + "WHILE this mod was placing sub-levels on their carriages (it moved {} "
                        + "blocks between the end of the last sync and the start of this one, "
                        + "which is the properly ordered part). The pose used to place its "
                        + "sub-level was that stale, at best.{}",
                entityId, String.format("%.4f", inside), String.format("%.3f", insideDeg),
                String.format("%.4f", outside), frames);
    }

    private static void verdict() {
        // There are three outcomes: movement during the sync, movement only between syncs (at
        // least 1e-4 blocks), or no movement at all, which is retried.
        if (ticksMovedInside == 0) {
            // A level with nothing moving in it measures nothing.
            if (worstOutsideBlocks < 1.0e-4) {
                // Measured again a limited number of times, then quiet.
                final boolean again =
                        degenerateWindows++ < MAX_DEGENERATE_WINDOWS;
                TrainFunctionality.LOG.warn("[CTF] tick order: PROVES NOTHING THIS RUN. In {} ticks "
                                + "no carriage moved during the sync - but none moved BETWEEN syncs "
                                + "either ({} blocks), so nothing was moving at all and there was "
                                + "no movement to catch. Every fobbed train was parked. The "
                                + "ordering claim is safe by construction for a separate reason - "
                                + "the entity pose is written on the server thread - but this "
                                + "instrument did not test it. Drive a fobbed train for twenty "
                                + "seconds to get a real reading. {}",
                        ticksMeasured, String.format("%.4f", worstOutsideBlocks),
                        again
                                ? "Measuring again from now (" + degenerateWindows + " of "
                                        + MAX_DEGENERATE_WINDOWS + " retries)."
                                : "That was the last retry; this instrument is now quiet "
                                        + "for the rest of the run.");
                // ticksMovedInside is already 0 here. The pose maps and stacksLeft carry over into
                // the new window.
                if (again) {
                    ticksMeasured = 0;
                    worstInsideBlocks = 0;
                    worstInsideDeg = 0;
                    worstOutsideBlocks = 0;
                    // Lets another 400 measured ticks produce a fresh verdict.
                    saidVerdict = false;
                }
                return;
            }
            TrainFunctionality.LOG.info("[CTF] tick order: in {} ticks of placing sub-levels on "
                            + "their carriages, no carriage moved during the sync (the most any "
                            + "moved between syncs was {} blocks, so there WAS movement to catch). "
                            + "This mod reads a settled pose.",
                    ticksMeasured, String.format("%.4f", worstOutsideBlocks));
            return;
        }
        TrainFunctionality.LOG.warn("[CTF] tick order: a carriage moved DURING the sync in {} of "
                        + "{} ticks, by as much as {} blocks and {} degrees, against {} blocks of "
                        + "properly ordered movement between syncs. Another thread is moving the "
                        + "carriages while this mod reads them, so the pose each sub-level is "
                        + "placed on can be up to that much behind the carriage it belongs to.",
                ticksMovedInside, ticksMeasured,
                String.format("%.4f", worstInsideBlocks), String.format("%.3f", worstInsideDeg),
                String.format("%.4f", worstOutsideBlocks));
    }

    /** Resets the measurements. */
    public static void clear() {
        atSyncStart.clear();
        atSyncEnd.clear();
        atSyncEndTick.clear();
        ticksMeasured = 0;
        ticksMovedInside = 0;
        worstInsideBlocks = 0;
        worstInsideDeg = 0;
        worstOutsideBlocks = 0;
        degenerateWindows = 0;
        stacksLeft = 3;
        saidVerdict = false;
    }
}
