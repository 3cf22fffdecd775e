// Stand-in for CC: Tweaked: a file tree a computer can change, written from this project's calls; not the real API.
package dan200.computercraft.api.filesystem;

public interface WritableMount extends Mount {
    void makeDirectory(String path) throws java.io.IOException;

    void delete(String path) throws java.io.IOException;

    void rename(String source, String dest) throws java.io.IOException;

    java.nio.channels.SeekableByteChannel openFile(String path, java.util.Set<java.nio.file.OpenOption> options) throws java.io.IOException;

    long getRemainingSpace() throws java.io.IOException;

    default long getCapacity() {
        return Long.MAX_VALUE;
    }

    default boolean isReadOnly(String path) throws java.io.IOException {
        return false;
    }
}
