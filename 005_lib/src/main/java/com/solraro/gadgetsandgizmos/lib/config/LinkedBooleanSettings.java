/*
 * Keeps one remembered boolean that two linked options resolve to. resolve gets both options'
 * current values and records its answer, and the next call compares against it. reset forgets that
 * answer. Both methods lock the instance.
 */
package com.solraro.gadgetsandgizmos.lib.config;

/**
 * Links two boolean options to one shared value. The first option decides
 * when it differs from the last resolved value, otherwise the second one does;
 * a disabled parent always resolves to false.
 */
public final class LinkedBooleanSettings {
    private boolean initialized;
    private boolean value;

    public synchronized boolean resolve(boolean parentEnabled, boolean first, boolean second) {
        boolean next;
        if (!parentEnabled) {
            next = false;
        } else if (!initialized) {
            // On the first call, either option being on turns the shared value on.
            next = first || second;
        } else if (first != value) {
            // Example: the last value was true and first is now false, so the result is false; if
            // first were still true, second would decide instead.
            next = first;
        } else {
            next = second;
        }

        initialized = true;
        value = next;
        return next;
    }

    public synchronized void reset() {
        initialized = false;
        value = false;
    }
}
