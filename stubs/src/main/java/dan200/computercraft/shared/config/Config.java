// Stand-in for CC: Tweaked: the server config values (the stand-in's defaults), written from this project's calls; not the real API.
package dan200.computercraft.shared.config;

public final class Config {
    /** Wireless modem range in blocks at low altitude. */
    public static int modemRange = 64;

    private Config() {
    }
}
