// Stand-in for CC: Tweaked: what a computer's Lua APIs see of the computer, written from this project's calls; not the real API.
package dan200.computercraft.core.apis;

public interface IAPIEnvironment {
    dan200.computercraft.core.filesystem.FileSystem getFileSystem();

    /** Where the computer's metrics go. */
    default dan200.computercraft.core.metrics.MetricsObserver metrics() {
        return dan200.computercraft.core.metrics.MetricsObserver.discard();
    }

    default String getLabel() {
        return null;
    }
}
