package calvobex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What was skipped, and said once where somebody can see it.
 */
public final class Skips {
    private Skips() {}

    /** One entry per test, per run. */
    private static final Map<String, String> SKIPPED = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Idempotent: a test that re-runs must not double-count. Never throws. */
    public static void record(String test, String why) {
        try {
            // The first reason recorded stays. A later record of the same test with a different
            // reason is ignored.
            SKIPPED.putIfAbsent(test, why);
        } catch (RuntimeException e) {
            // Losing the tally must never fail a test
            TrainFunctionality.LOG.debug("[CTF] could not record a skip ({})", e.toString());
        }
    }

    public static int count() {
        return SKIPPED.size();
    }

    /** Never throws - a last act of the process must not be able to become the reason it dies. */
    static void sayAtTheEnd() {
        try {
            // A run with no skips says nothing at all.
            if (SKIPPED.isEmpty()) return;
            StringBuilder list = new StringBuilder();
            // The lock is held for the whole walk, so a concurrent record cannot change the map
            // mid-iteration.
            synchronized (SKIPPED) {
                SKIPPED.forEach((test, why) -> list.append("\n    ").append(test).append(" - ").append(why));
            }
            TrainFunctionality.LOG.warn(
                    "[CTF] {} TEST(S) MEASURED NOTHING THIS RUN, because the mod each one tests was not in this game folder. "
                            + "The run can still report every test as passed - a skip is not a failure - so read this before quoting that figure as evidence of compatibility. "
                            + "The bigger folders (run_priority, 223 jars) run most of these for real; the default twelve-jar folder cannot.{}",
                    SKIPPED.size(), list);
        } catch (RuntimeException e) {
            TrainFunctionality.LOG.debug("[CTF] could not say the skip summary ({})", e.toString());
        }
    }

    /**
     * Needed between runs. Otherwise putIfAbsent would keep the previous run's entries and a
     * repeat skip would not show as new.
     */
    static void clear() {
        SKIPPED.clear();
    }
}
