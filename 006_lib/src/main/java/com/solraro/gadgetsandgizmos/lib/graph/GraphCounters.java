/*
 * Provides pure step functions for counter-style graph nodes. They convert doubles to loop bounds,
 * limit how many pulses pass, keep a signed running counter and toggle a flag after a set number
 * of skipped triggers. Each function takes the previous state and returns the next, so callers
 * keep state between pulses.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Arrays;
import java.util.List;

/** Reusable numeric behavior for counter- and limit-style graph nodes. */
public final class GraphCounters
{
    private GraphCounters() {}

    /** Converts a control-plane count to a whole, non-negative loop bound. */
    public static int wholeCount(final double value)
    {
        if (!Double.isFinite(value) || value <= 0)
            return 0;
        // Fractions truncate toward zero and huge values saturate: 3.9 gives 3, and 1e12 gives
        // Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, value);
    }

    public record LimitedPulse(int count, boolean passed) {}

    /** Applies one inclusive pass per ordered reset-then-pulse delivery. */
    public static LimitedPulse limitedPulse(final int current, final int amount, final boolean reset)
    {
        // Reset is applied before the pulse is judged, so a reset pulse can itself pass. With
        // amount 2, counts 0 and 1 pass and become 1 and 2; count 2 blocks and stays 2.
        final int count = reset ? 0 : Math.max(0, current);
        final boolean passed = count < Math.max(0, amount);
        return new LimitedPulse(passed ? count + 1 : count, passed);
    }

    public enum Direction
    {
        INCREMENT("increment"), DECREMENT("decrement");

        private final String id;
        Direction(final String id) { this.id = id; }
        public String id() { return id; }
        /**
         * Any id other than decrement in any case, including null, falls back to INCREMENT.
         */
        public static Direction fromId(final String id)
        { return "decrement".equalsIgnoreCase(id) ? DECREMENT : INCREMENT; }
        public static List<String> optionIds() { return List.of("increment", "decrement"); }
    }

    /** Applies one signed counter step; direction remains orthogonal to reset. */
    public static double step(final double previous, final double amount, final Direction direction)
    {
        // A non-finite previous value restarts from 0. A non-finite amount, or a step that
        // overflows to infinity, leaves the value unchanged.
        final double current = Double.isFinite(previous) ? previous : 0.0;
        if (!Double.isFinite(amount))
            return current;
        final double next = current + (direction == Direction.DECREMENT ? -amount : amount);
        return Double.isFinite(next) ? next : current;
    }

    public static double step(final double previous, final double amount, final Direction direction,
                              final boolean reset)
    {
        // Reset wins over the step and yields 0 whatever the direction.
        return reset ? 0.0 : step(previous, amount, direction);
    }

    public static double step(final double previous, final double amount, final boolean decrement,
                              final boolean reset)
    {
        return step(previous, amount, decrement ? Direction.DECREMENT : Direction.INCREMENT, reset);
    }

    public enum FlipMode
    {
        EVERY_PULSE("Every Pulse"),
        EVERY_SECOND_PULSE("Every Second Pulse"),
        EVERY_NTH_PULSE("Every Nth Pulse");

        private final String label;
        FlipMode(final String label) { this.label = label; }
        public String label() { return label; }
        public static List<String> optionLabels() { return Arrays.stream(values()).map(FlipMode::label).toList(); }
        public static FlipMode fromId(final String id)
        {
            // Matches enum names, not display labels, after turning spaces into underscores. So
            // Every Second Pulse and every_second_pulse both resolve, and anything unknown gives
            // EVERY_PULSE.
            final String canonical = id == null ? "" : id.trim().replace(' ', '_');
            for (final FlipMode mode : values())
                if (mode.name().equalsIgnoreCase(canonical))
                    return mode;
            return EVERY_PULSE;
        }
    }

    /**
     * skipped counts consecutive triggers that left the value alone. flipped reports whether this
     * trigger toggled it.
     */
    public record FlipPulse(boolean value, int skipped, boolean flipped) {}

    /**
     * Evaluates one explicit flip trigger. "Every Nth" means that exactly N
     * matching triggers leave the value unchanged, and the next one flips it.
     */
    public static FlipPulse flipPulse(final boolean value, final int skipped, final FlipMode mode,
                                      final double interval)
    {
        // With EVERY_NTH_PULSE and interval 2, the first two triggers return unchanged with
        // skipped 1 and then 2. The third sees 2 >= 2, flips and resets skipped to 0. An interval
        // of 0 or less flips every time.
        final int requiredSkips = switch (mode)
        {
            case EVERY_PULSE -> 0;
            case EVERY_SECOND_PULSE -> 1;
            case EVERY_NTH_PULSE -> wholeCount(interval);
        };
        if (Math.max(0, skipped) >= requiredSkips)
            return new FlipPulse(!value, 0, true);
        return new FlipPulse(value, Math.max(0, skipped) + 1, false);
    }
}
