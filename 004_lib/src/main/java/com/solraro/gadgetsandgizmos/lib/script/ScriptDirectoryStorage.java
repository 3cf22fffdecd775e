/*
 * File storage backed by a real directory, limited to a capacity in bytes (the sum of the sizes
 * of the files under it). Script paths never leave the directory: they are normalised by
 * ScriptFiles.path before they are resolved against it.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Keeps files in a real directory and enforces the byte capacity on write. Every method that
 * touches the disk except localPath is synchronized on this instance, the same monitor the
 * inherited access default locks, so an access operation cannot interleave with another call on
 * this storage.
 */
public final class ScriptDirectoryStorage implements ScriptFileStorage, ScriptStorageCapacity {
    private final Path root;
    private final long capacity;

    public ScriptDirectoryStorage(Path root, long capacity) throws IOException {
        // The root is made absolute and normalised once, so the equals(root) and startsWith checks
        // below compare like with like against paths built by resolve.
        this.root = root.toAbsolutePath().normalize();
        this.capacity = capacity;
        Files.createDirectories(this.root);
    }

    public Path root() {
        return root;
    }

    /**
     * Maps a script path to a real path. ScriptFiles.path throws IllegalArgumentException for ".."
     * above the root or for control characters, so every path it returns stays under root. The
     * empty path maps to root itself: "a/../b" becomes root/b, and "/" or "" becomes root.
     */
    private Path resolve(String path) {
        String normal = ScriptFiles.path(path);
        return normal.isEmpty() ? root : root.resolve(normal);
    }

    @Override
    public long capacity() {
        return capacity;
    }

    @Override
    public synchronized long used() throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            long total = 0;
            for (Path file : files.filter(Files::isRegularFile).toList()) total += Files.size(file);
            return total;
        }
    }

    @Override
    public Optional<Path> localPath(String path) {
        return Optional.of(resolve(path));
    }

    @Override
    public synchronized boolean exists(String path) {
        return Files.exists(resolve(path));
    }

    @Override
    public synchronized boolean directory(String path) {
        return Files.isDirectory(resolve(path));
    }

    @Override
    public boolean readOnly(String path) {
        // The path is still normalised so a malformed path throws, as it does everywhere else.
        // Nothing in a directory is read-only.
        ScriptFiles.path(path);
        return false;
    }

    @Override
    public synchronized List<Entry> list(String path) throws IOException {
        Path dir = resolve(path);
        if (!Files.isDirectory(dir)) throw new IOException("Not a directory: /" + ScriptFiles.path(path));
        List<Entry> entries = new ArrayList<>();
        try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
            for (Path child : children) entries.add(new Entry(child.getFileName().toString(), Files.isDirectory(child), false));
        }
        // Sorted by name so the listing order does not depend on the order the directory stream
        // returns.
        entries.sort(Comparator.comparing(Entry::name));
        return List.copyOf(entries);
    }

    @Override
    public synchronized byte[] read(String path) throws IOException {
        Path file = resolve(path);
        if (Files.isDirectory(file)) throw new IOException("Is a directory: /" + ScriptFiles.path(path));
        if (!Files.exists(file)) throw new IOException("No such file: /" + ScriptFiles.path(path));
        return Files.readAllBytes(file);
    }

    @Override
    public synchronized void write(String path, byte[] data) throws IOException {
        Path file = resolve(path);
        // Checking for the root first also guarantees that getParent on the next line is not null.
        if (file.equals(root) || Files.isDirectory(file)) throw new IOException("Is a directory: /" + ScriptFiles.path(path));
        if (!Files.isDirectory(file.getParent())) throw new IOException("The parent directory is unavailable");
        long previous = Files.exists(file) ? Files.size(file) : 0;
        // The old size of a file being overwritten is credited back. With capacity 1000, 900 used
        // and an existing 100-byte file, available is 200, so a 150-byte write fits.
        long available = capacity - used() + previous;
        if (data.length > available) throw new ScriptStorageFullException(data.length, available);
        Files.write(file, data);
    }

    @Override
    public synchronized void mkdir(String path) throws IOException {
        Path dir = resolve(path);
        if (Files.isRegularFile(dir)) throw new IOException("File exists: /" + ScriptFiles.path(path));
        Files.createDirectories(dir);
    }

    @Override
    public synchronized void delete(String path) throws IOException {
        Path target = resolve(path);
        if (target.equals(root)) throw new IOException("Cannot delete the root");
        if (!Files.exists(target)) throw new IOException("No such file: /" + ScriptFiles.path(path));
        try (Stream<Path> files = Files.walk(target)) {
            // In reverse order a directory's children sort before the directory itself, so each
            // directory is already empty when Files.delete reaches it.
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        }
    }

    @Override
    public synchronized void move(String path, String dest) throws IOException {
        Path from = resolve(path);
        Path to = resolve(dest);
        // Path.startsWith compares whole name elements, so "a/b" counts as inside "a" but "ab"
        // does not. It also rejects moving a path onto itself.
        if (from.equals(root) || to.startsWith(from)) throw new IOException("Cannot move a directory into itself");
        if (!Files.isDirectory(to.getParent())) throw new IOException("The parent directory is unavailable");
        try {
            // No copy options are given, so an existing target fails the move. The two NIO
            // exceptions are rewritten into the storage's own "/path" messages.
            Files.move(from, to);
        } catch (NoSuchFileException error) {
            throw new IOException("No such file: /" + ScriptFiles.path(path));
        } catch (FileAlreadyExistsException error) {
            throw new IOException("File exists: /" + ScriptFiles.path(dest));
        }
    }
}
