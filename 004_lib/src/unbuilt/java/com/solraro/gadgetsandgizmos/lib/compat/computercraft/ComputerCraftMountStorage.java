/*
 * Adapts a single ComputerCraft Mount to ScriptFileStorage, with paths relative to the mount's
 * root. Reads work on any mount, but every change goes through writable, which checks the path and
 * casts to WritableMount, so read-only mounts can only be browsed. localPath reaches a real file
 * when the mount exposes a directory root through ComputerCraftFileMountAccess.
 * ComputerCraftFileStorage reuses that static method for paths it resolves to a mount.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.mixin.ComputerCraftFileMountAccess;
import com.solraro.gadgetsandgizmos.lib.script.ScriptFileStorage;
import com.solraro.gadgetsandgizmos.lib.script.ScriptFiles;

import dan200.computercraft.api.filesystem.Mount;
import dan200.computercraft.api.filesystem.WritableMount;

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
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Exposes a ComputerCraft mount as script file storage.
 */
public final class ComputerCraftMountStorage implements ScriptFileStorage {
    private static final int MAX_FILE_BYTES = 1048576;

    private final Mount mount;

    /**
     * Wraps a mount; changes are only possible when it is a writable mount.
     */
    public ComputerCraftMountStorage(Mount mount) {
        this.mount = Objects.requireNonNull(mount);
    }

    @Override
    public Location location(String path) {
        return new Location(mount, ScriptFiles.path(path));
    }

    @Override
    public Optional<Path> localPath(String path) throws IOException {
        return localPath(mount, path);
    }

    /** Resolves a path to a real local file when the mount is directory-backed, staying inside its root. */
    public static Optional<Path> localPath(Mount mount, String path) throws IOException {
        ScriptFiles.path(path);
        if (mount instanceof ComputerCraftFileMountAccess access) {
            // Both sides are resolved with toRealPath, so symlinks and .. are followed before the
            // containment test; a path that doesn't exist makes toRealPath throw rather than
            // return empty.
            Path root = access.gadgetsngizmos$root().toRealPath();
            Path file = root.resolve(path).normalize().toRealPath();
            return file.startsWith(root) ? Optional.of(file) : Optional.empty();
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
        // Any mount that isn't a WritableMount reports every path as read-only.
        return !(mount instanceof WritableMount writable) || writable.isReadOnly(ScriptFiles.path(path));
    }

    @Override
    public List<Entry> list(String path) throws IOException {
        List<String> names = new ArrayList<>();
        mount.list(ScriptFiles.path(path), names);

        List<Entry> entries = new ArrayList<>();
        for (String name : names) {
            String next = ScriptFiles.child(path, name);
            // Child paths are joined onto the requested path, so directory and readOnly query full
            // mount-relative paths.
            entries.add(new Entry(name, directory(next), readOnly(next)));
        }

        entries.sort(Comparator.comparing(Entry::directory).reversed().thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(entries);
    }

    @Override
    public byte[] read(String path) throws IOException {
        ScriptFiles.path(path);
        // getSize rejects large files early, and reading at most 1048577 bytes catches a file that
        // turns out longer.
        if (mount.getSize(path) > MAX_FILE_BYTES) throw new IOException("The file exceeds 1 MiB");

        try (InputStream stream = Channels.newInputStream(mount.openForRead(path))) {
            byte[] data = stream.readNBytes(MAX_FILE_BYTES + 1);
            if (data.length > MAX_FILE_BYTES) {
                throw new IOException("The file exceeds 1 MiB");
            }
            return data;
        }
    }

    /**
     * Checks that the path is writable and returns the mount as a writable mount.
     */
    private WritableMount writable(String path) throws IOException {
        ScriptFiles.writable(this, ScriptFiles.path(path));
        // The cast succeeds only when the mount is a WritableMount; readOnly reports every other
        // mount as read-only.
        return (WritableMount) mount;
    }

    @Override
    public void write(String path, byte[] data) throws IOException {
        // The channel may accept only part of the buffer per write, so the loop drains it; CREATE
        // and TRUNCATE_EXISTING make the call create the file or replace its content.
        try (SeekableByteChannel channel = writable(path).openFile(path, Set.of(StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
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
        // The destination is checked first, then the source, whose check also yields the mount
        // used for rename.
        writable(dest);
        writable(path).rename(path, ScriptFiles.path(dest));
    }
}
