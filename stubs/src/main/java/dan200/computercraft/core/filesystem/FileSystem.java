// Stand-in for CC: Tweaked: a computer's file system, made of mounts at locations (paths go to the deepest mount holding them), written from this project's calls; not the real API.
package dan200.computercraft.core.filesystem;

/**
 * Keeps mounts by location, with the root at the empty location, and sends each path to the mount
 * whose location is longest among those equal to the path or a folder prefix of it, so with mounts
 * at "" and "rom" the path rom/a goes to the rom mount. Each operation uses the wrapper's local
 * path and turns an IOException into a FileSystemException reading "/path: message"; writes need a
 * WritableMount, and move needs both paths on one mount. Unlike the library, this stub uses paths
 * and mount locations as given, with no normalising or checks.
 */
public class FileSystem {
    private final java.util.Map<String, MountWrapper> mounts = new java.util.LinkedHashMap<>();

    public FileSystem(String rootLabel, dan200.computercraft.api.filesystem.Mount rootMount) {
        mounts.put("", new MountWrapper("", rootMount));
    }

    public synchronized void mount(String label, String location, dan200.computercraft.api.filesystem.Mount mount) {
        mounts.put(location, new MountWrapper(location, mount));
    }

    public synchronized void mountWritable(String label, String location, dan200.computercraft.api.filesystem.WritableMount mount) throws FileSystemException {
        mount(label, location, mount);
    }

    public synchronized void unmount(String location) {
        mounts.remove(location);
    }

    private MountWrapper find(String path) throws FileSystemException {
        MountWrapper found = null;
        for (MountWrapper wrapper : mounts.values()) {
            String location = wrapper.getLocation();
            boolean under = location.isEmpty() || path.equals(location) || path.startsWith(location + "/");
            if (under && (found == null || location.length() > found.getLocation().length())) found = wrapper;
        }
        if (found == null) throw new FileSystemException("/" + path + ": Invalid Path");
        return found;
    }

    private static FileSystemException failure(String path, java.io.IOException error) {
        return new FileSystemException("/" + path + ": " + error.getMessage());
    }

    public synchronized boolean exists(String path) throws FileSystemException {
        MountWrapper wrapper = find(path);
        try {
            return wrapper.getMount().exists(wrapper.local(path));
        } catch (java.io.IOException error) {
            throw failure(path, error);
        }
    }

    public synchronized boolean isDir(String path) throws FileSystemException {
        MountWrapper wrapper = find(path);
        try {
            return wrapper.getMount().isDirectory(wrapper.local(path));
        } catch (java.io.IOException error) {
            throw failure(path, error);
        }
    }

    public synchronized boolean isReadOnly(String path) throws FileSystemException {
        MountWrapper wrapper = find(path);
        try {
            return !(wrapper.getMount() instanceof dan200.computercraft.api.filesystem.WritableMount writable)
                || writable.isReadOnly(wrapper.local(path));
        } catch (java.io.IOException error) {
            throw failure(path, error);
        }
    }

    public synchronized String[] list(String path) throws FileSystemException {
        MountWrapper wrapper = find(path);
        java.util.List<String> names = new java.util.ArrayList<>();
        try {
            wrapper.getMount().list(wrapper.local(path), names);
        } catch (java.io.IOException error) {
            throw failure(path, error);
        }
        for (MountWrapper other : mounts.values()) {
            String location = other.getLocation();
            int slash = location.lastIndexOf('/');
            String parent = slash < 0 ? "" : location.substring(0, slash);
            if (!location.isEmpty() && parent.equals(path) && !names.contains(location.substring(slash + 1)))
                names.add(location.substring(slash + 1));
        }
        java.util.Collections.sort(names);
        return names.toArray(String[]::new);
    }

    public synchronized long getSize(String path) throws FileSystemException {
        MountWrapper wrapper = find(path);
        try {
            return wrapper.getMount().getSize(wrapper.local(path));
        } catch (java.io.IOException error) {
            throw failure(path, error);
        }
    }

    public synchronized FileSystemWrapper<java.nio.channels.SeekableByteChannel> openForRead(String path) throws FileSystemException {
        MountWrapper wrapper = find(path);
        try {
            return new FileSystemWrapper<>(wrapper.getMount().openForRead(wrapper.local(path)));
        } catch (java.io.IOException error) {
            throw failure(path, error);
        }
    }

    public synchronized FileSystemWrapper<java.nio.channels.SeekableByteChannel> openForWrite(String path,
            java.util.Set<java.nio.file.OpenOption> options) throws FileSystemException {
        MountWrapper wrapper = find(path);
        try {
            return new FileSystemWrapper<>(writable(wrapper, path).openFile(wrapper.local(path), options));
        } catch (java.io.IOException error) {
            throw failure(path, error);
        }
    }

    public synchronized void makeDir(String path) throws FileSystemException {
        MountWrapper wrapper = find(path);
        try {
            writable(wrapper, path).makeDirectory(wrapper.local(path));
        } catch (java.io.IOException error) {
            throw failure(path, error);
        }
    }

    public synchronized void delete(String path) throws FileSystemException {
        MountWrapper wrapper = find(path);
        try {
            writable(wrapper, path).delete(wrapper.local(path));
        } catch (java.io.IOException error) {
            throw failure(path, error);
        }
    }

    public synchronized void move(String source, String dest) throws FileSystemException {
        MountWrapper from = find(source);
        MountWrapper to = find(dest);
        if (from != to) throw new FileSystemException("Cannot move across mounts");
        try {
            writable(from, source).rename(from.local(source), to.local(dest));
        } catch (java.io.IOException error) {
            throw failure(source, error);
        }
    }

    private static dan200.computercraft.api.filesystem.WritableMount writable(MountWrapper wrapper, String path)
            throws FileSystemException {
        if (wrapper.getMount() instanceof dan200.computercraft.api.filesystem.WritableMount writable) return writable;
        throw new FileSystemException("/" + path + ": Access denied");
    }
}
