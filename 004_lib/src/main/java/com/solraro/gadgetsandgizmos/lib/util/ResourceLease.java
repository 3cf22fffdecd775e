/*
 * Reports a resource idle once a fixed duration has passed since its last renewal; the caller
 * supplies every timestamp, in nanoseconds.
 */
package com.solraro.gadgetsandgizmos.lib.util;

/**
 * Tracks an owned resource that becomes eligible for cleanup after a period of inactivity.
 */
public final class ResourceLease {
    private final long duration;
    private long renewed;
    private boolean active;

    public ResourceLease(long idleNanos) {
        if (idleNanos < 0) {
            throw new IllegalArgumentException("Idle duration must not be negative");
        }
        this.duration = idleNanos;
    }

    public void renew(long now) {
        renewed = now;
        active = true;
    }

    /**
     * Determines whether the resource can be cleaned up at {@code now}.
     */
    public boolean isExpired(long now) {
        // A lease never renewed is always expired, and with duration 0 it expires at the renewal
        // instant itself.
        return !active || now - renewed >= duration;
    }
}
