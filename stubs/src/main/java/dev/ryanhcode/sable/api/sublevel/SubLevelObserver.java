// Stand-in for Sable: something told about a sub-level container's ticks and removals, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

public interface SubLevelObserver {
    /** After the container has ticked (and sent its sub-levels' poses). */
    default void tick(SubLevelContainer container) {
    }

    default void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
    }
}
