package com.solraro.gadgetsandgizmos.lib.navigation;

/**
 * A share of server time per game tick for optional work (surveys, terrain scans): each claim may
 * run for at most the per-claim time, and all claims of one tick together for at most the per-tick
 * time. Times are in nanoseconds.
 */
public final class TickWorkBudget {
    private final long perTickNanos;
    private final long perClaimNanos;
    private long tick = Long.MIN_VALUE;
    private long usedNanos;

    public TickWorkBudget(long perTickNanos, long perClaimNanos) {
        this.perTickNanos = Math.max(0L, perTickNanos);
        this.perClaimNanos = Math.max(0L, perClaimNanos);
    }

    /** Starts a claim in the given game tick; a new tick gives the full budget back. */
    public synchronized Slice claim(long tick) {
        if (tick != this.tick) {
            this.tick = tick;
            usedNanos = 0L;
        }
        return new Slice(Math.min(perClaimNanos, Math.max(0L, perTickNanos - usedNanos)));
    }

    private synchronized void spend(long nanos) {
        usedNanos += nanos;
    }

    /** One running claim; closing it charges the time it ran to its tick. */
    public final class Slice implements AutoCloseable {
        private final long allowedNanos;
        private final long start = System.nanoTime();
        private boolean closed;

        private Slice(long allowedNanos) {
            this.allowedNanos = allowedNanos;
        }

        /** Whether this claim may still do work. */
        public boolean available() {
            return !closed && System.nanoTime() - start < allowedNanos;
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            spend(System.nanoTime() - start);
        }
    }
}
