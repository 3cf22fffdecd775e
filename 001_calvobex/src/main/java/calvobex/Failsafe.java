package calvobex;

import java.util.Arrays;

/**
 * Records a throw from one stage of the mod's server tick, so the stages
 * after it can still run. Each stage logs at most once per RE_ARM_TICKS.
 *
 * Kill switch: -Dctf.noFailsafe=true.
 */
public final class Failsafe {

    private Failsafe() {}

    /** The stages of the mod's server tick. */
    public enum Stage {
        SETTLE,
        DEV_SETUP,
        AUTO_CONVERT,
        TICK_ORDER_BEFORE,
        SYNC,
        TICK_ORDER_AFTER,
        REGISTRY,
        VILLAGERS,
        CONDUCTORS,
        SPLITS,
        FUEL_REFRESH,
        CENSUS
    }

    public static final boolean OFF = Boolean.getBoolean("ctf.noFailsafe");

    /** How many game ticks pass before a stage may log again. */
    private static final long RE_ARM_TICKS = 1200L;

    /** Sweeps that got all the way through. */
    private static int sweepsCompleted;

    /**
     * These arrays are indexed by stage ordinal and sized from the enum, so a new stage gets a
     * slot without any other change.
     */
    private static final int[] CAUGHT = new int[Stage.values().length];
    private static final long[] SAID_AT = new long[Stage.values().length];
    private static final boolean[] EVER_SAID = new boolean[Stage.values().length];
    private static int total;

    /** Counts a throw from a stage and logs it; a VM error or ThreadDeath is rethrown. */
    public static void record(Stage stage, Throwable t, long gameTime) {
        // VM errors and ThreadDeath are never swallowed. They go back to the caller uncounted.
        if (t instanceof VirtualMachineError || t instanceof ThreadDeath) throw (Error) t;
        int i = stage.ordinal();
        // A throw is counted even when its log line is held back below.
        CAUGHT[i]++;
        total++;
        // EVER_SAID lets the very first throw log even when the game time is under 1200. A first
        // throw at tick 500 logs, one at 1000 stays quiet, and one at 1700 logs again.
        if (EVER_SAID[i] && gameTime - SAID_AT[i] < RE_ARM_TICKS) return;
        EVER_SAID[i] = true;
        SAID_AT[i] = gameTime;
        TrainFunctionality.LOG.warn("[CTF FAILSAFE] the {} stage of this mod's server tick threw "
                + "and was skipped for this tick; the stages after it still ran, and it will be "
                + "tried again next tick. That is {} time(s) for this stage. Nothing has been "
                + "disabled. If this repeats, THIS is the line to report. Control: "
                + "-Dctf.noFailsafe=true restores the old behaviour, where the rest of the tick "
                + "was abandoned too.", stage, CAUGHT[i], t);
    }

    /** The sweep ran to the end, stages thrown or not. */
    public static void sweepCompleted() { sweepsCompleted++; }

    public static int sweeps() { return sweepsCompleted; }

    public static int caught(Stage stage) { return CAUGHT[stage.ordinal()]; }

    public static int total() { return total; }

    /** Resets every count and the test hook. */
    public static void clear() {
        Arrays.fill(CAUGHT, 0);
        Arrays.fill(SAID_AT, 0L);
        Arrays.fill(EVER_SAID, false);
        total = 0;
        sweepsCompleted = 0;
        // clear also disarms the test hook.
        injectAt = null;
        injected = 0;
    }

    /** Test hook: the stage that throws once when it next runs. Null afterwards. */
    static volatile Stage injectAt;

    /** How often the hook fired. */
    static int injected;

    /** Throws once when the test hook names this stage. */
    static void injectIfAsked(Stage stage) {
        // The field is volatile, so a stage set from another thread is seen here.
        if (injectAt != stage) return;
        // It is cleared before the throw, so the hook fires once per setting.
        injectAt = null;
        injected++;
        throw new IllegalStateException("[CTF FAILSAFE] injected test throw at " + stage);
    }

    public static int injected() { return injected; }
}
