// Stand-in for CC: Tweaked: a read-only file tree mounted into a computer, written from this project's calls; not the real API.
package dan200.computercraft.api.filesystem;

public interface Mount {
    boolean exists(String path) throws java.io.IOException;

    boolean isDirectory(String path) throws java.io.IOException;

    void list(String path, java.util.List<String> contents) throws java.io.IOException;

    long getSize(String path) throws java.io.IOException;

    java.nio.channels.SeekableByteChannel openForRead(String path) throws java.io.IOException;
}
