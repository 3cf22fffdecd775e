// Stand-in for CC: Tweaked: the main-thread work budget of a computer, written from this project's calls; not the real API.
package dan200.computercraft.api.peripheral;

public interface WorkMonitor {
    boolean canWork();

    boolean shouldWork();

    void trackWork(long time, java.util.concurrent.TimeUnit unit);
}
