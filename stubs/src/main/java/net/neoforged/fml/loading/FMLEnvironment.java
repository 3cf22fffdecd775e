// Stand-in for NeoForge FML: the running side and whether this is a production run, written from this project's calls; not the real API.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Set by the host before any mod is constructed. */
    public static Dist dist = Dist.DEDICATED_SERVER;
    /** A development run unless the host says otherwise. */
    public static boolean production = false;

    private FMLEnvironment() {
    }
}
