// Stand-in for CC: Tweaked: the API entry point mods register their additions with, written from this project's calls; not the real API.
package dan200.computercraft.api;

import dan200.computercraft.api.lua.GenericSource;
import dan200.computercraft.impl.GenericSources;

public final class ComputerCraftAPI {
    private ComputerCraftAPI() {
    }

    /** Adds a generic source's Lua functions to the objects its methods take. */
    public static void registerGenericSource(GenericSource source) {
        GenericSources.register(source);
    }
}
