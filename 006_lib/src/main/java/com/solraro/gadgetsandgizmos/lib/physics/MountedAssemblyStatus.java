/*
 * Classifies a mounted assembly; UNAVAILABLE asks for a retry, BROKEN for disassembly, INVALID for
 * clearing, and PRESENT for nothing.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

public enum MountedAssemblyStatus {
    PRESENT,
    UNAVAILABLE,
    BROKEN,
    INVALID;

    public boolean shouldRetry() {
        return this == UNAVAILABLE;
    }

    public boolean shouldDisassemble() {
        return this == BROKEN;
    }

    public boolean shouldClear() {
        return this == INVALID;
    }
}
