// Stand-in for CC: Tweaked: a writable mount held in memory (files as byte arrays, with a capacity), written from this project's calls; not the real API.
package dan200.computercraft.core.filesystem;

import dan200.computercraft.api.filesystem.WritableMount;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds files as byte arrays in a sorted map and directories in a set that starts with the root
 * "", so list finds children by path prefix and reports a nested entry by its first path part.
 * Capacity is checked against the summed file lengths: with capacity 10 and 8 bytes stored, a
 * 3-byte write fails. openFile stores the starting contents at once; they are empty unless the
 * file exists and TRUNCATE_EXISTING is absent. Its channel grows its own array by doubling and
 * writes a trimmed copy back under the mount's lock after every write. Read channels work on a
 * copy, so later writes don't reach them.
 */
public class MemoryMount implements WritableMount {
    private final long capacity;
    private final Map<String, byte[]> files = new TreeMap<>();
    private final Set<String> directories = new TreeSet<>(Set.of(""));

    public MemoryMount() {
        this(Long.MAX_VALUE);
    }

    public MemoryMount(long capacity) {
        this.capacity = capacity;
    }

    public MemoryMount addFile(String path, byte[] contents) {
        files.put(path, contents.clone());
        return this;
    }

    public MemoryMount addFile(String path, String contents) {
        return addFile(path, contents.getBytes(StandardCharsets.UTF_8));
    }

    private long used() {
        long total = 0;
        for (byte[] file : files.values()) total += file.length;
        return total;
    }

    @Override
    public synchronized boolean exists(String path) {
        return files.containsKey(path) || directories.contains(path);
    }

    @Override
    public synchronized boolean isDirectory(String path) {
        return directories.contains(path);
    }

    @Override
    public synchronized void list(String path, List<String> contents) throws IOException {
        if (!directories.contains(path)) throw new IOException("/" + path + ": Not a directory");
        String prefix = path.isEmpty() ? "" : path + "/";
        Set<String> names = new TreeSet<>();
        for (String entry : files.keySet()) if (entry.startsWith(prefix)) names.add(entry.substring(prefix.length()).split("/")[0]);
        for (String entry : directories) if (!entry.isEmpty() && entry.startsWith(prefix)) names.add(entry.substring(prefix.length()).split("/")[0]);
        contents.addAll(names);
    }

    @Override
    public synchronized long getSize(String path) throws IOException {
        if (directories.contains(path)) return 0;
        byte[] file = files.get(path);
        if (file == null) throw new IOException("/" + path + ": No such file");
        return file.length;
    }

    @Override
    public synchronized SeekableByteChannel openForRead(String path) throws IOException {
        byte[] file = files.get(path);
        if (file == null) throw new IOException("/" + path + ": No such file");
        return new Channel(path, file.clone(), false);
    }

    @Override
    public synchronized void makeDirectory(String path) {
        String current = "";
        for (String part : path.split("/")) {
            current = current.isEmpty() ? part : current + "/" + part;
            directories.add(current);
        }
    }

    @Override
    public synchronized void delete(String path) {
        files.keySet().removeIf(entry -> entry.equals(path) || entry.startsWith(path + "/"));
        if (!path.isEmpty()) directories.removeIf(entry -> entry.equals(path) || entry.startsWith(path + "/"));
    }

    @Override
    public synchronized void rename(String source, String dest) throws IOException {
        if (exists(dest)) throw new IOException("/" + dest + ": File exists");
        byte[] file = files.remove(source);
        if (file == null) throw new IOException("/" + source + ": No such file");
        files.put(dest, file);
    }

    @Override
    public synchronized SeekableByteChannel openFile(String path, Set<OpenOption> options) throws IOException {
        if (directories.contains(path)) throw new IOException("/" + path + ": Cannot write to directory");
        byte[] existing = files.get(path);
        boolean append = options.contains(StandardOpenOption.APPEND);
        boolean truncate = options.contains(StandardOpenOption.TRUNCATE_EXISTING) || existing == null;
        byte[] start = truncate ? new byte[0] : existing.clone();
        Channel channel = new Channel(path, start, true);
        if (append) channel.position(start.length);
        files.put(path, start);
        return channel;
    }

    @Override
    public synchronized long getRemainingSpace() {
        return Math.max(0, capacity - used());
    }

    @Override
    public long getCapacity() {
        return capacity;
    }

    /** A channel over a copy of a file; a writable one stores its bytes on every write. */
    private final class Channel implements SeekableByteChannel {
        private final String path;
        private final boolean writable;
        private byte[] data;
        private int size;
        private long position;
        private boolean open = true;

        Channel(String path, byte[] data, boolean writable) {
            this.path = path;
            this.data = data;
            this.size = data.length;
            this.writable = writable;
        }

        @Override
        public int read(ByteBuffer dst) {
            if (position >= size) return -1;
            int count = (int) Math.min(dst.remaining(), size - position);
            dst.put(data, (int) position, count);
            position += count;
            return count;
        }

        @Override
        public int write(ByteBuffer src) throws IOException {
            if (!writable) throw new java.nio.channels.NonWritableChannelException();
            int count = src.remaining();
            if (count > getRemainingSpace()) throw new IOException("Out of space");
            int end = (int) position + count;
            if (end > data.length) data = java.util.Arrays.copyOf(data, Math.max(end, data.length * 2));
            src.get(data, (int) position, count);
            position = end;
            size = Math.max(size, end);
            synchronized (MemoryMount.this) {
                files.put(path, java.util.Arrays.copyOf(data, size));
            }
            return count;
        }

        @Override
        public long position() {
            return position;
        }

        @Override
        public SeekableByteChannel position(long newPosition) {
            position = newPosition;
            return this;
        }

        @Override
        public long size() {
            return size;
        }

        @Override
        public SeekableByteChannel truncate(long newSize) {
            size = (int) Math.min(size, newSize);
            position = Math.min(position, size);
            return this;
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public void close() {
            open = false;
        }
    }
}
