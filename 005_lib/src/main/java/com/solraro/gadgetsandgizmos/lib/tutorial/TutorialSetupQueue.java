/*
 * Holds an ordered list of setup actions and, on each advance call, tries only the head action.
 * The caller's ready predicate gates it, apply performs it, and success pops it. Waiting time runs
 * from the first unready call on the caller-supplied clock, so a head that stays unready for
 * timeoutMillis, or any failed apply, drops everything left and records how many were dropped. The
 * revision counter lets begin or clear be called from inside either predicate without the
 * in-progress call touching the new queue.
 */
package com.solraro.gadgetsandgizmos.lib.tutorial;

import java.util.ArrayDeque;
import java.util.List;
import java.util.function.Predicate;

/**
 * Queue of tutorial setup actions applied one at a time once each is ready. If the head action stays
 * unavailable for longer than the timeout, or an action fails to apply, the remaining actions are dropped.
 */
public final class TutorialSetupQueue {
    private final ArrayDeque<GuidedTutorial.Setup> pending = new ArrayDeque<>();
    private final long timeoutMillis;
    /**
     * -1 means no wait is in progress; it is reset when an action applies and by clear.
     */
    private long waitingSince = -1L;
    /**
     * Count of actions dropped by the last timeout or failure, the head included; only clear sets
     * it back to zero.
     */
    private int failed;
    /**
     * Bumped by every clear, and so by every begin, which lets advance see that a callback
     * replaced the queue.
     */
    private long revision;

    public TutorialSetupQueue() {
        this(2_000L);
    }

    public TutorialSetupQueue(long timeoutMillis) {
        if (timeoutMillis < 1L) throw new IllegalArgumentException("Setup timeout must be positive");
        this.timeoutMillis = timeoutMillis;
    }

    /** Replaces all outstanding setup with the given list. No setup is applied immediately. */
    public void begin(List<GuidedTutorial.Setup> actions) {
        clear();
        pending.addAll(actions);
    }

    public void clear() {
        pending.clear();
        waitingSince = -1L;
        failed = 0;
        revision++;
    }

    public boolean pending() { return !pending.isEmpty(); }
    public int failed() { return failed; }

    /** The action at the head of the queue, or null when nothing is pending. */
    public GuidedTutorial.Setup current() { return pending.peekFirst(); }

    /**
     * Applies at most one action per call. {@code ready} decides whether the head action may be applied
     * yet; {@code apply} applies it and reports success.
     */
    public void advance(long now, Predicate<GuidedTutorial.Setup> ready, Predicate<GuidedTutorial.Setup> apply) {
        if (pending.isEmpty()) return;
        GuidedTutorial.Setup setup = pending.getFirst();
        long currentRevision = revision;
        boolean available = ready.test(setup);
        if (revision != currentRevision) return; // A callback replaced or cancelled this queue.
        if (!available) {
            if (waitingSince < 0L) waitingSince = now;
            // Example with the 2000 ms default: the first unready call at now=5000 sets
            // waitingSince to 5000, and a call at 7000 reaches the timeout and drops every pending
            // action.
            if (now - waitingSince >= timeoutMillis) {
                failed = pending.size();
                pending.clear();
            }
            return;
        }
        boolean applied = apply.test(setup);
        // Same check as above, for an apply callback that restarted or cleared the queue; the new
        // contents are left untouched.
        if (revision != currentRevision) return;
        if (!applied) {
            failed = pending.size();
            pending.clear();
            return;
        }
        pending.removeFirst();
        // Resets the wait so the next head gets its own full timeout.
        waitingSince = -1L;
    }
}
