/*
 * Accumulates per-instruction timing over repeated ticks, with counters indexed by each
 * instruction's position in the id list given to the constructor. beginTick and endTick bracket
 * one tick, and beginNode/endNode pairs nest inside it on an explicit stack, so time spent in a
 * nested instruction is subtracted from the enclosing one's self time. record adds a duration
 * measured elsewhere without touching the stack. snapshot may only be called between ticks and
 * folds the counters into a GraphProfile keyed by id.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.LongSupplier;

public final class GraphProfiler {
    private final String[] ids;
    private final long[] calls;
    private final long[] self;
    private final long[] inclusive;
    private final long[] peak;
    private final LongSupplier clock;

    /**
     * Parallel stacks indexed by depth hold the instruction index, its start time and the summed
     * inclusive time of its finished children; beginNode doubles all three together when they are
     * full.
     */
    private int[] stack = new int[32];
    private long[] starts = new long[32], children = new long[32];
    private int depth;
    private long ticks, total, last, maximum, tickStart, tickNodes, lastNodes;
    private boolean running;

    public GraphProfiler(List<String> ids) {
        this(ids, System::nanoTime);
    }

    public GraphProfiler(List<String> ids, LongSupplier clock) {
        this.ids = ids.toArray(String[]::new);
        this.clock = Objects.requireNonNull(clock);
        calls = new long[ids.size()];
        self = new long[ids.size()];
        inclusive = new long[ids.size()];
        peak = new long[ids.size()];
    }

    public void beginTick() {
        if (running) throw new IllegalStateException("A profiling tick is already running");
        running = true;
        tickNodes = 0;
        tickStart = clock.getAsLong();
    }

    public void endTick() {
        if (!running || depth != 0) throw new IllegalStateException("Unbalanced profiling scopes");
        // Clamped at zero so a clock that steps backwards never lowers the totals.
        last = Math.max(0, clock.getAsLong() - tickStart);
        total += last;
        maximum = Math.max(maximum, last);
        // tickNodes only gains time from top-level nodes, because nested time is already inside
        // its parent: an outer node of 10ns containing an inner one of 4ns adds 10, not 14.
        lastNodes = tickNodes;
        ticks++;
        running = false;
    }

    /** Records an externally measured duration for one instruction as both its own and inclusive time. */
    public void record(int idx, long nanos) {
        // No running-tick check here, so durations can be recorded outside a tick, and they are
        // never subtracted from a node on the stack.
        if (idx < 0 || idx >= ids.length) throw new IllegalStateException("Invalid profiling instruction");
        var val = Math.max(0, nanos);
        calls[idx]++;
        self[idx] += val;
        inclusive[idx] += val;
        peak[idx] = Math.max(peak[idx], val);
    }

    /** Returns the instruction time included in the previous tick. */
    public long lastNodeNanos() {
        return lastNodes;
    }

    /** Returns the currently running instruction, or -1 when none is running. */
    public int currentNode() {
        return depth == 0 ? -1 : stack[depth - 1];
    }

    public void beginNode(int idx) {
        if (!running || idx < 0 || idx >= ids.length)
            throw new IllegalStateException("Invalid profiling instruction");
        if (depth == stack.length) {
            var size = depth * 2;
            stack = Arrays.copyOf(stack, size);
            starts = Arrays.copyOf(starts, size);
            children = Arrays.copyOf(children, size);
        }
        stack[depth] = idx;
        children[depth] = 0L;
        starts[depth++] = clock.getAsLong();
    }

    public void endNode() {
        // The clock is read before any checks or bookkeeping so that this method's own work is not
        // charged to the node.
        var end = clock.getAsLong();
        if (depth == 0) throw new IllegalStateException("No profiling instruction is running");
        var slot = --depth;
        var idx = stack[slot];
        var elapsed = Math.max(0, end - starts[slot]);
        // Example: elapsed 10ns with children totalling 4ns gives own 6ns; peak tracks this own
        // time, not the inclusive time.
        var own = Math.max(0, elapsed - children[slot]);
        calls[idx]++;
        self[idx] += own;
        inclusive[idx] += elapsed;
        peak[idx] = Math.max(peak[idx], own);
        // The parent's children total grows by this node's inclusive time so the parent's own time
        // later excludes it.
        if (depth > 0) children[depth - 1] += elapsed;
        else tickNodes += elapsed;
    }

    public GraphProfile snapshot() {
        if (running) throw new IllegalStateException("Cannot publish an unfinished profiling tick");
        var nodes = new LinkedHashMap<String, GraphProfile.Node>();
        for (var idx = 0; idx < ids.length; idx++) {
            var val = new GraphProfile.Node(
                    calls[idx],
                    self[idx],
                    inclusive[idx],
                    peak[idx]);
            // Repeated ids collapse into one entry combined with Node::plus, kept at the position
            // of their first occurrence.
            nodes.merge(ids[idx], val, GraphProfile.Node::plus);
        }
        return new GraphProfile(ticks, total, last, maximum, nodes);
    }
}
