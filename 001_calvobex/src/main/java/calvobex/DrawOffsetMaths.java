package calvobex;

/**
 * The maths behind the draw offset that shifts Sable's delay toward a target
 * delay, and the verdicts that report on it.
 *
 * Pure functions, here so they are testable without a game.
 */
public final class DrawOffsetMaths {

    /** The delay the visible train is held behind, in ticks. */
    public static final double TARGET_DELAY = 4.7;

    /** The top of Sable's delay band, in ticks. */
    public static final double SABLE_BAND_TOP = 1.5;

    /** The largest offset offsetFor returns. */
    public static final double MAX_OFFSET = 5.0;

    /** The most the offset changes in one ramp step. */
    public static final double RAMP_PER_TICK = 0.25;

    public static final int STALL_TICKS = 10;

    /** Readings closer than this, in ticks, count as together. */
    public static final double TOGETHER_TICKS = 0.3;

    private DrawOffsetMaths() {}

    /**
     * The offset that brings Sable's delay up to the target delay, clamped
     * between 0 and MAX_OFFSET. Zero when either input is not finite.
     */
    public static double offsetFor(double sableDelay, double targetDelay) {
        // A NaN or infinite input gives no offset at all rather than a clamped one.
        if (!Double.isFinite(sableDelay) || !Double.isFinite(targetDelay)) return 0.0;
        double offset = targetDelay - sableDelay;
        // With Sable at 1.5 and the target at 4.7 the offset is 3.2. Sable at -1 gives 5.7,
        // clamped to 5.0. Sable at 6 gives -1.3, clamped to 0.
        return Math.max(0.0, Math.min(MAX_OFFSET, offset));
    }

    /**
     * One step of the ramp toward {@code target}, clamped to RAMP_PER_TICK.
     * When the gap is smaller than a step the ramp lands on the target, so a
     * steady value is reached exactly rather than approached forever.
     * Zero when either input is not finite.
     */
    public static double ramp(double current, double target) {
        if (!Double.isFinite(current) || !Double.isFinite(target)) return 0.0;
        double step = target - current;
        // The gap is compared with <=, so a gap of exactly one step also lands on the target.
        if (Math.abs(step) <= RAMP_PER_TICK) return target;
        // copySign makes the ramp work in both directions. From 0 toward 3.2 it goes 0.25, 0.5 and
        // so on to 3.0, then lands on 3.2 at the 13th step.
        return current + Math.copySign(RAMP_PER_TICK, step);
    }

    /** Why the offset is or is not being applied. */
    public enum Verdict {
        /** The handler has never run. */
        NEVER_APPLIED,
        /** The handler runs but is switched off. */
        DISABLED,
        /** The offset does not apply on this side. */
        REMOTE,
        /** No carriage is in scope. */
        NOT_SCOPED,
        /** Applied, but the offset is zero. */
        ZERO,
        /** The offset is being applied. */
        APPLIED
    }

    /** True when the verdict is APPLIED. */
    public static boolean isApplied(Verdict v) {
        return v == Verdict.APPLIED;
    }

    /** Whether the offset applies here: always on a local server, elsewhere only when forced. */
    public static boolean appliesOn(boolean localServer, boolean forcedOnServers) {
        return localServer || forcedOnServers;
    }

    /** The verdict where the offset applies on this side. */
    public static Verdict verdict(long handlerCalls, boolean enabled, boolean anyScoped, double offset) {
        // This overload treats the offset as applying here, so it never returns REMOTE.
        return verdict(handlerCalls, enabled, true, anyScoped, offset);
    }

    /** The first reason, in order, that the offset is not applied; APPLIED or ZERO otherwise. */
    public static Verdict verdict(long handlerCalls, boolean enabled, boolean appliesHere, boolean anyScoped,
            double offset) {
        // The checks run in this order, so only the first failing reason is reported. A negative
        // call count counts as never run.
        if (handlerCalls <= 0L) return Verdict.NEVER_APPLIED;
        if (!enabled) return Verdict.DISABLED;
        if (!appliesHere) return Verdict.REMOTE;
        if (!anyScoped) return Verdict.NOT_SCOPED;
        // Offsets within 1e-6 of zero, of either sign, count as ZERO.
        return Math.abs(offset) > 1e-6 ? Verdict.APPLIED : Verdict.ZERO;
    }

    /**
     * Whether the pointer lies between the buffer's oldest and newest game
     * ticks, with a small tolerance. Never for an empty buffer.
     */
    public static boolean bracketed(double pointer, boolean bufferEmpty, int oldestGameTick, int newestGameTick) {
        // The 1e-9 margin keeps a pointer that lands on an end tick, give or take rounding,
        // counted as inside.
        return !bufferEmpty && pointer >= oldestGameTick - 1e-9 && pointer <= newestGameTick + 1e-9;
    }

    /** What one frame's separation reading means. */
    public enum Separation {
        /** No sample, or a reading that is not finite. */
        NO_SAMPLE,
        /** The two readings were not from the same frame. */
        NOT_SAME_FRAME,
        /** One of the two halves is not calibrated. */
        UNCALIBRATED,
        /** Moving slower than the minimum step. */
        TOO_SLOW,
        /** The readings are within TOGETHER_TICKS of each other. */
        TOGETHER,
        /** The readings are TOGETHER_TICKS or more apart. */
        APART
    }

    /**
     * The reading for one frame: checks, in order, that there is a sample,
     * that both readings are from the same frame, that both halves are
     * calibrated and that the step is at least minStep, before comparing the
     * body's ticks with the carriage's.
     */
    public static Separation separation(double samples, boolean sameFrame,
            boolean bodyCalibrated, boolean carriageCalibrated,
            double step, double minStep, double bodyTicks, double carriageTicks) {
        // Written as !(x >= 1.0) so a NaN sample count also gives NO_SAMPLE.
        if (!(samples >= 1.0)) return Separation.NO_SAMPLE;
        if (!sameFrame) return Separation.NOT_SAME_FRAME;
        if (!bodyCalibrated || !carriageCalibrated) return Separation.UNCALIBRATED;
        // The negated form sends a NaN step to TOO_SLOW as well.
        if (!(step >= minStep)) return Separation.TOO_SLOW;
        // This runs after the other checks, so a non-finite reading from a calibrated, moving
        // frame is NO_SAMPLE and never APART.
        if (!Double.isFinite(bodyTicks) || !Double.isFinite(carriageTicks)) return Separation.NO_SAMPLE;
        // The comparison is strict, so readings exactly 0.3 apart are APART. For example, 4.7 and
        // 4.45 are 0.25 apart and so TOGETHER.
        return Math.abs(bodyTicks - carriageTicks) < TOGETHER_TICKS
            ? Separation.TOGETHER : Separation.APART;
    }

    /** Whether the reading is a measurement: TOGETHER or APART. */
    public static boolean isMeasurement(Separation s) {
        return s == Separation.TOGETHER || s == Separation.APART;
    }
}
