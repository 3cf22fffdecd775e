// Stand-in for CC: Tweaked: the ways monitors can be drawn, written from this project's calls; not the real API.
package dan200.computercraft.shared.peripheral.monitor;

public enum MonitorRenderer {
    BEST,
    TBO,
    VBO
}
