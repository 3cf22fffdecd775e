// Stand-in for Sable: why a sub-level left its container, written from this project's calls; not the real API.
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
    /** Gone for good. */
    REMOVED,
    /** Saved away with its chunks. */
    UNLOADED
}
