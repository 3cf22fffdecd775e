// Stand-in for CC: Tweaked: an open file handle of a computer's file system, written from this project's calls; not the real API.
package dan200.computercraft.core.filesystem;

public class FileSystemWrapper<T extends java.io.Closeable> implements java.io.Closeable {
    private final T closeable;

    public FileSystemWrapper(T closeable) {
        this.closeable = closeable;
    }

    public T get() {
        return closeable;
    }

    @Override
    public void close() throws java.io.IOException {
        closeable.close();
    }
}
