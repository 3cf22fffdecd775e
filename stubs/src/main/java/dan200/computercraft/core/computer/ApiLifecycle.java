// Stand-in for CC: Tweaked: the lifecycle hooks an API gets from its computer, written from this project's calls; not the real API.
package dan200.computercraft.core.computer;

public interface ApiLifecycle {
    default void startup() {
    }

    default void update() {
    }

    default void shutdown() {
    }
}
