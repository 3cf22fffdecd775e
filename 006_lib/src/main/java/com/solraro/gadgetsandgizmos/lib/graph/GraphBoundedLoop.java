/*
 * Counts a bounded loop as immutable state. Starting fixes the iteration count once, capped by a
 * maximum. Each advance returns the next state and a step saying which iteration runs and whether
 * the loop just finished. Callers keep the returned state and pass it into the next advance.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

/** Pure bounded-loop counter. Performer capacity/progress belongs to callers. */
public final class GraphBoundedLoop
{
    private GraphBoundedLoop() {}

    public static State start(final State state, final double iterations, final int maximum)
    {
        if (state.running())
            return state;
        // Iterations 7.9 with maximum 5 gives min(7, 5) = 5, because wholeCount truncates. A
        // negative maximum gives 0.
        return new State(Math.min(GraphCounters.wholeCount(iterations), Math.max(0, maximum)), 0, true);
    }

    public static Step advance(final State state)
    {
        // The index of the last completed iteration, reported when no new iteration runs.
        final int index = Math.max(0, state.completed() - 1);
        if (!state.running())
            return new Step(state, index, false, false);
        // A running loop of 0 iterations ends here on its first advance. It reports complete
        // without running any iteration.
        if (state.completed() >= state.iterations())
            return new Step(new State(state.iterations(), state.completed(), false), index, false, true);
        final int completed = state.completed() + 1;
        final boolean finished = completed == state.iterations();
        return new Step(new State(state.iterations(), completed, !finished), state.completed(), true, finished);
    }

    public record State(int iterations, int completed, boolean running)
    {
        public State
        {
            iterations = Math.max(0, iterations);
            completed = Math.clamp(completed, 0, iterations);
        }

        public static State idle()
        {
            return new State(0, 0, false);
        }
    }

    public record Step(State state, int index, boolean iteration, boolean complete) {}
}
