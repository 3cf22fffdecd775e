/*
 * A file tree a script can use: paths are relative, '/'-separated and normalised by
 * ScriptFiles.path, the root is the empty path. Implementations back it with memory, a directory,
 * a ComputerCraft mount or several volumes. location, localPath and access have plain defaults:
 * the storage itself is the volume, no path maps to a real file, and an operation runs under the
 * storage's monitor.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public interface ScriptFileStorage {
    /** One listed child: its name, whether it is a directory, whether it is read-only, whether it is a mounted volume. */
    record Entry(String name, boolean directory, boolean readOnly, boolean mount) {
        public Entry(String name, boolean directory, boolean readOnly) {
            this(name, directory, readOnly, false);
        }
    }

    /** The volume that owns a path and the path inside that volume. */
    record Location(Object volume, String path) {}

    /** Work run as one step against the storage. */
    @FunctionalInterface
    interface Operation<T> {
        T run() throws IOException;
    }

    boolean exists(String path) throws IOException;

    boolean directory(String path) throws IOException;

    boolean readOnly(String path) throws IOException;

    List<Entry> list(String path) throws IOException;

    byte[] read(String path) throws IOException;

    void write(String path, byte[] data) throws IOException;

    void mkdir(String path) throws IOException;

    void delete(String path) throws IOException;

    void move(String path, String dest) throws IOException;

    default Location location(String path) throws IOException {
        return new Location(this, ScriptFiles.path(path));
    }

    default Optional<Path> localPath(String path) throws IOException {
        ScriptFiles.path(path);
        return Optional.empty();
    }

    default <T> T access(String path, Operation<T> operation) throws IOException {
        ScriptFiles.path(path);
        synchronized (this) {
            return operation.run();
        }
    }
}
