// Stand-in for CC: Tweaked: what one computer gets from its host (time, metrics, root mount), written from this project's calls; not the real API.
package dan200.computercraft.core.computer;

public interface ComputerEnvironment {
    int getDay();

    double getTimeOfDay();

    dan200.computercraft.core.metrics.MetricsObserver getMetrics();

    dan200.computercraft.api.filesystem.WritableMount createRootMount();
}
