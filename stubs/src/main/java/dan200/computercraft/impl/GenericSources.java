// Stand-in for CC: Tweaked: the registered generic sources, written from this project's calls; not the real API.
package dan200.computercraft.impl;

import dan200.computercraft.api.lua.GenericSource;
import java.util.ArrayList;
import java.util.List;

public final class GenericSources {
    private static final List<GenericSource> SOURCES = new ArrayList<>();

    private GenericSources() {
    }

    public static synchronized void register(GenericSource source) {
        SOURCES.add(source);
    }

    /** The Lua methods of every registered source (the stand-in lists the sources themselves). */
    public static synchronized List<Object> getAllMethods() {
        return List.copyOf(SOURCES);
    }

    /** The registered sources, in registration order (the stand-in's view of them). */
    public static synchronized List<GenericSource> sources() {
        return List.copyOf(SOURCES);
    }
}
