// Stand-in for CC: Tweaked: the base of what an API or peripheral sees of its computer (mounts it made, events), written from this project's calls; not the real API.
package dan200.computercraft.core.apis;

import dan200.computercraft.api.filesystem.Mount;
import dan200.computercraft.api.filesystem.WritableMount;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.WorkMonitor;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Records each location it mounts so unmount and unmountAll remove only those; in this stub getID
 * gives 0, queueEvent drops events and getMainThreadMonitor gives null, where the library hands
 * these to the computer's environment.
 */
public abstract class ComputerAccess implements IComputerAccess {
    private final IAPIEnvironment environment;
    private final Set<String> mounts = new LinkedHashSet<>();

    protected ComputerAccess(IAPIEnvironment environment) {
        this.environment = environment;
    }

    /** Removes every mount made through this access. */
    public void unmountAll() {
        dan200.computercraft.core.filesystem.FileSystem files = environment.getFileSystem();
        if (files != null) for (String location : mounts) files.unmount(location);
        mounts.clear();
    }

    @Override
    public synchronized String mount(String desiredLocation, Mount mount, String driveName) {
        dan200.computercraft.core.filesystem.FileSystem files = environment.getFileSystem();
        if (files == null) return null;
        files.mount(driveName, desiredLocation, mount);
        mounts.add(desiredLocation);
        return desiredLocation;
    }

    @Override
    public synchronized String mountWritable(String desiredLocation, WritableMount mount, String driveName) {
        return mount(desiredLocation, mount, driveName);
    }

    @Override
    public synchronized void unmount(String location) {
        if (location == null || !mounts.remove(location)) throw new IllegalStateException("You didn't mount this location");
        dan200.computercraft.core.filesystem.FileSystem files = environment.getFileSystem();
        if (files != null) files.unmount(location);
    }

    @Override
    public int getID() {
        return 0;
    }

    @Override
    public void queueEvent(String event, Object... arguments) {
    }

    @Override
    public WorkMonitor getMainThreadMonitor() {
        return null;
    }
}
