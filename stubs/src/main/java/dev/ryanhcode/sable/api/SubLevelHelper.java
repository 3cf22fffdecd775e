// Stand-in for Sable: helpers over connected sub-levels, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.List;

public final class SubLevelHelper {
    private SubLevelHelper() {
    }

    /** The bodies joined to this one (by constraints), itself first; the stand-in joins none. */
    public static List<SubLevel> getConnectedChain(SubLevel subLevel) {
        return subLevel == null ? List.of() : List.of(subLevel);
    }
}
