// Stand-in for Sable: what Sable adds to a ClipContext (a raycast's settings), written from this project's calls; not the real API.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

import dev.ryanhcode.sable.sublevel.SubLevel;

public interface ClipContextExtension {
    /** The ray is not moved into sub-level plots. */
    void sable$setDoNotProject(boolean doNotProject);

    /** The ray passes through this sub-level. */
    void sable$setIgnoredSubLevel(SubLevel subLevel);
}
