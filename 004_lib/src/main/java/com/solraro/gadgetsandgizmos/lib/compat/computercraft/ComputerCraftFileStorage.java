/*
 * Adapts a computer's live ComputerCraft filesystem to ScriptFileStorage, serializing every
 * operation on the FileSystem object's monitor. of obtains the filesystem from a computer that
 * exposes ComputerCraftStorageAccess. Each query or change then runs through the private access
 * helper, which holds the lock and turns FileSystemException into IOException. location maps a
 * path to the mount that owns it, which localPath uses to reach a real file and list uses to flag
 * mount points.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.mixin.ComputerCraftFileSystemAccess;
import com.solraro.gadgetsandgizmos.lib.mixin.ComputerCraftMountAccess;
import com.solraro.gadgetsandgizmos.lib.mixin.ComputerCraftStorageAccess;
import com.solraro.gadgetsandgizmos.lib.script.ScriptFileStorage;
import com.solraro.gadgetsandgizmos.lib.script.ScriptFiles;

import dan200.computercraft.api.filesystem.Mount;
import dan200.computercraft.core.filesystem.FileSystem;
import dan200.computercraft.core.filesystem.FileSystemException;
import dan200.computercraft.core.filesystem.FileSystemWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Exposes a computer's root filesystem as script file storage.
 */
public final class ComputerCraftFileStorage implements ScriptFileStorage {
    /**
     * 1048576 bytes is 1 MiB, the largest file read will return.
     */
    private static final int MAX_FILE_BYTES = 1048576;

    private final FileSystem files;

    /**
     * Wraps the already-initialized API filesystem.
     */
    private ComputerCraftFileStorage(FileSystem files) {
        this.files = files;
    }

    @Override
    public Optional<Path> localPath(String path) throws IOException {
        Location loc = location(path);
        return loc.volume() instanceof Mount mount ? ComputerCraftMountStorage.localPath(mount, loc.path()) : Optional.empty();
    }

    @Override
    public Location location(String path) throws IOException {
        // Called only for its checks; its return value is unused here.
        ScriptFiles.path(path);
        synchronized (files) {
            if (files instanceof ComputerCraftFileSystemAccess access) {
                // Pick the mount with the longest location that contains the path.
                ComputerCraftMountAccess found = null;
                // A location matches when it is empty, equals the path, or is a prefix followed by
                // a slash. With mounts at "", "rom" and "rom/apis", the path rom/apis/x.lua picks
                // rom/apis, while romfoo matches only the empty location.
                for (Object val : access.gadgetsngizmos$mounts().values()) {
                    if (val instanceof ComputerCraftMountAccess mount) {
                        String prefix = mount.gadgetsngizmos$location();
                        if ((prefix.isEmpty() || path.equals(prefix) || path.startsWith(prefix + "/"))
                                && (found == null || prefix.length() > found.gadgetsngizmos$location().length())) {
                            found = mount;
                        }
                    }
                }

                if (found != null) {
                    String prefix = found.gadgetsngizmos$location();
                    // The returned path is relative to the chosen mount: rom/apis/x.lua under
                    // rom/apis becomes x.lua, the mount location itself becomes the empty string,
                    // and an empty location leaves the path whole.
                    return new Location(found.gadgetsngizmos$mount(), prefix.isEmpty() ? path : path.equals(prefix) ? "" : path.substring(prefix.length() + 1));
                }
            }

            // Without the accessor or a matching mount, the whole filesystem is the volume and the
            // path is unchanged.
            return new Location(files, path);
        }
    }

    @Override
    public <T> T access(String path, ScriptFileStorage.Operation<T> operation) throws IOException {
        ScriptFiles.path(path);
        synchronized (files) {
            // No exception is caught or converted here, unlike in the private access helper.
            return operation.run();
        }
    }

    /**
     * Returns storage for the computer's filesystem, or null when it is not available.
     */
    public static ScriptFileStorage of(Object computer) {
        if (computer instanceof ComputerCraftStorageAccess access) {
            try {
                // A null filesystem, or any IllegalStateException raised along this chain, means
                // the storage is unavailable and null is returned.
                FileSystem files = access.gadgetsngizmos$computer().getAPIEnvironment().getFileSystem();
                return files == null ? null : new ComputerCraftFileStorage(files);
            } catch (IllegalStateException ex) {
                return null;
            }
        }
        return null;
    }

    /** Runs a VFS operation under the filesystem lock, rethrowing filesystem errors as I/O errors. */
    private <T> T access(Operation<T> operation) throws IOException {
        synchronized (files) {
            try {
                return operation.run();
            } catch (FileSystemException ex) {
                // The message is kept and the FileSystemException becomes the cause.
                throw new IOException(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public boolean exists(String path) throws IOException {
        return access(() -> files.exists(ScriptFiles.path(path)));
    }

    @Override
    public boolean directory(String path) throws IOException {
        return access(() -> files.isDir(ScriptFiles.path(path)));
    }

    @Override
    public boolean readOnly(String path) throws IOException {
        return access(() -> files.isReadOnly(ScriptFiles.path(path)));
    }

    @Override
    public List<Entry> list(String path) throws IOException {
        return access(() -> {
            List<Entry> entries = new ArrayList<>();
            for (String name : files.list(ScriptFiles.path(path))) {
                String next = ScriptFiles.child(path, name);
                // A child counts as a mount point when location resolves it to the root of a
                // mount; calling location here re-enters the monitor already held, which Java's
                // reentrant locks allow.
                boolean mount = location(next).path().isEmpty();
                entries.add(new Entry(name, files.isDir(next), files.isReadOnly(next), mount));
            }

            // Booleans sort false first, so reversing puts directories ahead of files; names then
            // compare case-insensitively.
            entries.sort(Comparator.comparing(Entry::directory).reversed().thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
            return List.copyOf(entries);
        });
    }

    @Override
    public byte[] read(String path) throws IOException {
        return access(() -> {
            ScriptFiles.path(path);
            // The size check rejects large files before opening. Reading one byte past the limit
            // then catches a file larger than getSize reported, so a read that returns 1048577
            // bytes fails.
            if (files.getSize(path) > MAX_FILE_BYTES) throw new IOException("The file exceeds 1 MiB");

            try (FileSystemWrapper<SeekableByteChannel> handle = files.openForRead(path)) {
                InputStream stream = Channels.newInputStream(handle.get());
                byte[] data = stream.readNBytes(MAX_FILE_BYTES + 1);
                if (data.length > MAX_FILE_BYTES) {
                    throw new IOException("The file exceeds 1 MiB");
                }
                return data;
            }
        });
    }

    @Override
    public void write(String path, byte[] data) throws IOException {
        access(() -> {
            ScriptFiles.writable(this, path);
            try (FileSystemWrapper<SeekableByteChannel> handle = files.openForWrite(path, Set.of(StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))) {
                // A channel write may take only part of the buffer, so writing repeats until the
                // buffer is drained; TRUNCATE_EXISTING replaces any previous content.
                ByteBuffer buffer = ByteBuffer.wrap(data);
                while (buffer.hasRemaining()) handle.get().write(buffer);
            }
            return null;
        });
    }

    @Override
    public void mkdir(String path) throws IOException {
        access(() -> {
            ScriptFiles.writable(this, path);
            files.makeDir(path);
            return null;
        });
    }

    @Override
    public void delete(String path) throws IOException {
        access(() -> {
            ScriptFiles.writable(this, path);
            files.delete(path);
            return null;
        });
    }

    @Override
    public void move(String path, String dest) throws IOException {
        access(() -> {
            // Both source and destination are checked before the move is attempted.
            ScriptFiles.writable(this, path);
            ScriptFiles.writable(this, dest);
            files.move(path, ScriptFiles.path(dest));
            return null;
        });
    }

    /**
     * A ComputerCraft VFS operation that may throw filesystem exceptions.
     */
    @FunctionalInterface
    private interface Operation<T> {
        /**
         * Runs the operation after the VFS lock is held.
         *
         * @return the operation result
         * @throws FileSystemException when the VFS reports a filesystem error
         * @throws IOException when another I/O error occurs
         */
        T run() throws FileSystemException, IOException;
    }
}
