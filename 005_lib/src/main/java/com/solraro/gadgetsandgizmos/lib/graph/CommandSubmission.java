/*
 * Distinguishes pulse and refresh command submissions, and decides whether a new submission leaves
 * an existing request in place; PULSE never does.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

public enum CommandSubmission {
    PULSE,
    REFRESH;

    /// Only a refresh of the same request that is still active or already completed keeps the existing one.
    public boolean retainsExisting(boolean sameRequest, boolean active, boolean completed) {
        return this == REFRESH && sameRequest && (active || completed);
    }
}
