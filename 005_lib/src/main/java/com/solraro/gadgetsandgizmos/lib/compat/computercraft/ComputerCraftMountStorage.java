/*
 * Wraps a ComputerCraft Mount so script code can query, list, read and change files through the
 * ScriptFileStorage calls. Every path passes through ScriptFiles.path before it reaches the mount.
 * Every change goes through the private writable helper, which checks the path with
 * ScriptFiles.writable and then casts the mount to WritableMount. Reads are capped at 1 MiB twice:
 * once by the size the mount reports and once by the bytes actually read. localPath maps a path to
 * a real file on disk only for mounts that are a ScriptFileStorageProvider or expose a local root.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.mixin.ComputerCraftFileMountAccess;
import com.solraro.gadgetsandgizmos.lib.script.ScriptFileStorage;
import com.solraro.gadgetsandgizmos.lib.script.ScriptFileStorageProvider;
import com.solraro.gadgetsandgizmos.lib.script.ScriptFiles;

import dan200.computercraft.api.filesystem.Mount;
import dan200.computercraft.api.filesystem.WritableMount;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Adapts a ComputerCraft mount to the script file storage model. Writes are only possible when the
 * mount is a {@link WritableMount}; files are limited to 1 MiB on read.
 */
public final class ComputerCraftMountStorage implements ScriptFileStorage {
    /**
     * Every operation delegates to this mount; it is fixed at construction and never null.
     */
    private final Mount mount;

    public ComputerCraftMountStorage(Mount mount) {
        this.mount = Objects.requireNonNull(mount);
    }

    /** Identifies a path by the underlying mount and the validated path. */
    @Override
    public Location location(String path) {
        return new Location(mount, ScriptFiles.path(path));
    }

    @Override
    public Optional<Path> localPath(String path) throws IOException {
        // Delegates to the static variant, which can resolve local files for any mount without
        // first wrapping it in a storage.
        return localPath(mount, path);
    }

    /**
     * Resolves a path to a real local file when the mount is backed by one, returning empty when the
     * mount has no local root or the resolved file lies outside it.
     */
    public static Optional<Path> localPath(Mount mount, String path) throws IOException {
        // The result is unused; the call only applies ScriptFiles.path's checks before any mount
        // is consulted.
        ScriptFiles.path(path);
        // A mount that provides its own storage resolves the path itself, and it receives the path
        // unchanged.
        if (mount instanceof ScriptFileStorageProvider provider) {
            return provider.fileStorage().localPath(path);
        }
        if (mount instanceof ComputerCraftFileMountAccess access) {
            var root = access.gadgetsngizmos$root().toRealPath();
            // toRealPath follows symbolic links and throws an IOException when the file does not
            // exist, so a missing file raises an error rather than returning empty; comparing the
            // two real paths keeps a link or ".." that leads outside the root from resolving.
            var local = root.resolve(path).normalize().toRealPath();
            return local.startsWith(root) ? Optional.of(local) : Optional.empty();
        }
        return Optional.empty();
    }

    @Override
    public boolean exists(String path) throws IOException {
        return mount.exists(ScriptFiles.path(path));
    }

    @Override
    public boolean directory(String path) throws IOException {
        return mount.isDirectory(ScriptFiles.path(path));
    }

    @Override
    public boolean readOnly(String path) throws IOException {
        // A mount without write support counts as read-only for every path; otherwise the writable
        // mount decides per path.
        return !(mount instanceof WritableMount writable) || writable.isReadOnly(ScriptFiles.path(path));
    }

    @Override
    public List<Entry> list(String path) throws IOException {
        List<String> names = new ArrayList<>();
        // The mount fills the supplied list with child names rather than returning one.
        mount.list(ScriptFiles.path(path), names);
        List<Entry> entries = new ArrayList<>();
        for (String name : names) {
            String next = ScriptFiles.child(path, name);
            // Each child costs two more mount queries, directory and readOnly, and each of them
            // checks the joined path again.
            entries.add(new Entry(name, directory(next), readOnly(next)));
        }
        // The reversed boolean order puts directories first, then names compare
        // case-insensitively, so "b.lua", directory "src" and "A.txt" come out as src, A.txt,
        // b.lua.
        entries.sort(Comparator.comparing(Entry::directory).reversed()
                .thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(entries);
    }

    @Override
    public byte[] read(String path) throws IOException {
        ScriptFiles.path(path);
        // The reported size is checked first so an oversized file is refused without being opened.
        if (mount.getSize(path) > 1048576L) {
            throw new IOException("The file exceeds 1 MiB");
        }
        try (var stream = Channels.newInputStream(mount.openForRead(path))) {
            // Read one byte past the limit to detect files that grew after the size check.
            var data = stream.readNBytes(1048577);
            if (data.length > 1048576) throw new IOException("The file exceeds 1 MiB");
            return data;
        }
    }

    /**
     * Shared gate for mkdir, delete, write and move: the path is checked through
     * ScriptFiles.writable with this storage, then the mount is cast so its write operations can
     * be called.
     */
    private WritableMount writable(String path) throws IOException {
        ScriptFiles.writable(this, ScriptFiles.path(path));
        return (WritableMount) mount;
    }

    @Override
    public void write(String path, byte[] data) throws IOException {
        // CREATE together with TRUNCATE_EXISTING means a new file is made or an existing one is
        // fully replaced, never appended to.
        try (SeekableByteChannel channel = writable(path).openFile(path,
                Set.of(StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))) {
            var buffer = ByteBuffer.wrap(data);
            // Only partial file content may exist after an I/O failure.
            while (buffer.hasRemaining()) channel.write(buffer);
        }
    }

    @Override
    public void mkdir(String path) throws IOException {
        writable(path).makeDirectory(path);
    }

    @Override
    public void delete(String path) throws IOException {
        writable(path).delete(path);
    }

    @Override
    public void move(String path, String dest) throws IOException {
        // The destination is checked first, so a bad destination fails before the rename starts;
        // the rename receives the raw source and the checked destination.
        writable(dest);
        writable(path).rename(path, ScriptFiles.path(dest));
    }
}
