/*
 * Adapts script file storage to a CC:T writable mount. Metadata calls go straight to the storage,
 * while free space is reported by a separate capacity source. Files are opened as in-memory
 * channels that load the whole file on open and write the whole file back on every write or
 * truncation. `connected` rebuilds a mount from the storage's disk volumes and gates it with an
 * activity check.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.script.ScriptAvailableStorage;
import com.solraro.gadgetsandgizmos.lib.script.ScriptDirectoryStorage;
import com.solraro.gadgetsandgizmos.lib.script.ScriptFileStorage;
import com.solraro.gadgetsandgizmos.lib.script.ScriptFileStorageProvider;
import com.solraro.gadgetsandgizmos.lib.script.ScriptPooledStorage;
import com.solraro.gadgetsandgizmos.lib.script.ScriptStorageCapacity;

import dan200.computercraft.api.filesystem.WritableMount;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/// CC:T writable mount over script file storage, with capacity reported by a separate capacity source.
public final class PortableMediaMount implements WritableMount, ScriptFileStorageProvider {
    private final ScriptFileStorage storage;
    private final ScriptStorageCapacity capacity;

    /**
     * Directory storage acts as both the file storage and its own capacity source.
     */
    public PortableMediaMount(ScriptDirectoryStorage storage) { this(storage, storage); }
    public PortableMediaMount(ScriptFileStorage storage, ScriptStorageCapacity capacity) {
        this.storage = storage; this.capacity = capacity;
    }
    @Override public ScriptFileStorage fileStorage() { return storage; }

    /// The root volume of each disk in order; non-pooled storage yields its own root volume.
    public static List<Object> signature(ScriptFileStorage storage) throws IOException {
        // Pooled storage yields one volume per disk in pool order, while any other storage yields
        // a single volume.
        List<ScriptFileStorage> disks = storage instanceof ScriptPooledStorage pool ? pool.disks() : List.of(storage);
        List<Object> volumes = new ArrayList<>();
        for (ScriptFileStorage disk : disks) volumes.add(disk.location("").volume());
        return List.copyOf(volumes);
    }
    /// Rebuilds the storage from its volumes and guards it with the given activity check.
    public static PortableMediaMount connected(ScriptFileStorage storage, BooleanSupplier active) throws IOException {
        List<ScriptFileStorage> disks = new ArrayList<>();
        for (Object disk : signature(storage)) {
            // Every volume must itself be file storage; otherwise the storage cannot be rebuilt
            // and mounting fails.
            if (!(disk instanceof ScriptFileStorage files)) throw new IOException("Storage cannot be mounted");
            disks.add(files);
        }
        // A pool is rebuilt with its original reservation; otherwise the single disk is used
        // directly. Capacity is measured on this unwrapped storage at its root.
        ScriptFileStorage files = storage instanceof ScriptPooledStorage pool ? new ScriptPooledStorage(disks, pool.reservation()) : disks.getFirst();
        return new PortableMediaMount(new ScriptAvailableStorage(files, active), ScriptStorageCapacity.of(files, ""));
    }
    public boolean exists(String path) throws IOException { return storage.exists(path); }
    public boolean isDirectory(String path) throws IOException { return storage.directory(path); }
    public void list(String path, List<String> contents) throws IOException {
        storage.list(path).forEach(entry -> contents.add(entry.name()));
    }
    /**
     * Directories report size 0, and a file's size is found by reading its whole contents.
     */
    public long getSize(String path) throws IOException { return storage.directory(path) ? 0 : storage.read(path).length; }
    public long getCapacity() { return capacity.capacity(); }
    /**
     * The result of `exists` is discarded; only an `IOException` it may throw matters. Space is
     * clamped at zero, so capacity 100 with 120 used reports 0.
     */
    public long getRemainingSpace() throws IOException { storage.exists(""); return Math.max(0, capacity.capacity() - capacity.used()); }
    public void makeDirectory(String path) throws IOException { storage.mkdir(path); }
    public void delete(String path) throws IOException { storage.delete(path); }
    public void rename(String path, String destination) throws IOException { storage.move(path, destination); }
    public SeekableByteChannel openForRead(String path) throws IOException { return new Channel(path, false, false, false); }
    public SeekableByteChannel openFile(String path, Set<OpenOption> options) throws IOException {
        // `APPEND` alone also opens for writing, and `CREATE` is not consulted, so any writable
        // open creates a missing file.
        boolean writes = options.contains(StandardOpenOption.WRITE) || options.contains(StandardOpenOption.APPEND);
        return new Channel(path, writes, options.contains(StandardOpenOption.TRUNCATE_EXISTING), options.contains(StandardOpenOption.APPEND));
    }

    /// In-memory file channel that writes the whole file back to storage on every change.
    private final class Channel implements SeekableByteChannel {
        private final String path; private final boolean writable;
        private byte[] data; private int position; private boolean open = true;
        private Channel(String path, boolean writable, boolean truncate, boolean append) throws IOException {
            this.path = path; this.writable = writable;
            // A truncating open starts from an empty array; otherwise an existing file's contents
            // are loaded.
            data = !truncate && storage.exists(path) ? storage.read(path) : new byte[0];
            // Truncated or newly created files are written at once, so the file exists in storage
            // before any write.
            if (writable && (truncate || !storage.exists(path))) storage.write(path, data);
            if (!writable && !storage.exists(path)) throw new NoSuchFileException(path);
            // Append mode starts at the end of the loaded data; otherwise the position is 0.
            position = append ? data.length : 0;
        }
        /**
         * The `exists` call's result is ignored; it is made only so that storage failures surface
         * on every channel operation.
         */
        private void check() throws IOException { if (!open) throw new ClosedChannelException(); storage.exists(path); }
        public int read(ByteBuffer destination) throws IOException {
            // Returns -1 at or past the end, including after the position is set beyond the data.
            check(); if (position >= data.length) return -1;
            int count = Math.min(destination.remaining(), data.length - position);
            destination.put(data, position, count); position += count; return count;
        }
        public int write(ByteBuffer source) throws IOException {
            check(); if (!writable) throw new NonWritableChannelException();
            int count = source.remaining();
            // Writes may not end past 1 MiB: at position 1048000, a 1000-byte write fails because
            // only 576 bytes remain.
            if (count > 1048576 - position) throw new IOException("The file exceeds 1 MiB");
            // Writing past the end grows the array, and `copyOf` zero-fills any gap; with 10 bytes
            // of data and position 20, a 5-byte write gives 25 bytes, with bytes 10–19 zero.
            byte[] next = Arrays.copyOf(data, Math.max(data.length, position + count));
            // The whole file is rewritten to storage before the in-memory copy and position are
            // updated.
            source.get(next, position, count); storage.write(path, next); data = next; position += count; return count;
        }
        public long position() throws IOException { check(); return position; }
        public SeekableByteChannel position(long value) throws IOException {
            // Positions up to the 1 MiB limit are allowed even past the current data length.
            check(); if (value < 0 || value > 1048576L) throw new IOException("Invalid file position");
            position = (int) value; return this;
        }
        public long size() throws IOException { check(); return data.length; }
        public SeekableByteChannel truncate(long size) throws IOException {
            check(); if (!writable) throw new NonWritableChannelException();
            if (size < 0 || size > Integer.MAX_VALUE) throw new IOException("Invalid file size");
            // Only shrinking changes the file; a larger size leaves it as is. The position is then
            // clamped to the new length.
            if (size < data.length) { byte[] next = Arrays.copyOf(data, (int) size); storage.write(path, next); data = next; }
            position = Math.min(position, data.length); return this;
        }
        public boolean isOpen() { return open; }
        /**
         * Closing only marks the channel closed; nothing is flushed, because every change was
         * already written.
         */
        public void close() { open = false; }
    }
}
