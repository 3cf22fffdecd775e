// Stand-in for CC: Tweaked: what the computers of one host share (global environment, scheduler, generic methods), written from this project's calls; not the real API.
package dan200.computercraft.core;

import dan200.computercraft.core.computer.GlobalEnvironment;
import dan200.computercraft.core.computer.mainthread.MainThread;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Bundles a global environment, a main-thread scheduler and a frozen copy of generic methods,
 * built through the builder; close and ensureClosed in this stub only set a flag and ignore the
 * timeout, while the library's stop its computer threads.
 */
public final class ComputerContext implements AutoCloseable {
    private final GlobalEnvironment globalEnvironment;
    private final MainThread mainThread;
    private final List<Object> genericMethods;
    private boolean closed;

    private ComputerContext(GlobalEnvironment globalEnvironment, MainThread mainThread, List<Object> genericMethods) {
        this.globalEnvironment = globalEnvironment;
        this.mainThread = mainThread;
        this.genericMethods = genericMethods;
    }

    public static Builder builder(GlobalEnvironment environment) {
        return new Builder(environment);
    }

    public GlobalEnvironment globalEnvironment() {
        return globalEnvironment;
    }

    public MainThread mainThreadScheduler() {
        return mainThread;
    }

    public List<Object> genericMethods() {
        return genericMethods;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Stops the computer threads, waiting at most the given time (the stand-in has none to wait for). */
    public void ensureClosed(long timeout, TimeUnit unit) throws InterruptedException {
        closed = true;
    }

    @Override
    public void close() {
        closed = true;
    }

    public static final class Builder {
        private final GlobalEnvironment environment;
        private MainThread mainThread = new MainThread();
        private List<Object> genericMethods = List.of();

        private Builder(GlobalEnvironment environment) {
            this.environment = environment;
        }

        public Builder mainThreadScheduler(MainThread mainThread) {
            this.mainThread = mainThread;
            return this;
        }

        public Builder genericMethods(Collection<?> methods) {
            this.genericMethods = List.copyOf(methods);
            return this;
        }

        public ComputerContext build() {
            return new ComputerContext(environment, mainThread, genericMethods);
        }
    }
}
