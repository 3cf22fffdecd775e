/*
 * Presents one file tree made of a root storage and named volumes. The first path segment picks a
 * volume when it matches a mount name, and the rest of the path is passed to that volume. Any
 * other path goes to the root unchanged. Mutating calls check writability against the owning
 * volume first, and the root listing shows the mounts alongside the root's own entries.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ScriptMountedStorage implements ScriptFileStorage {
    private final ScriptFileStorage root;
    /**
     * Mounts are kept in the order they are added, and mounting an existing name replaces it.
     */
    private final Map<String, ScriptFileStorage> mounts = new LinkedHashMap<>();

    public ScriptMountedStorage(ScriptFileStorage root) {
        this.root = root;
    }

    public ScriptMountedStorage mount(String name, ScriptFileStorage storage) {
        // The result is discarded, so only any exception this call throws matters here.
        ScriptFiles.path(name);
        if (name.isEmpty() || name.contains("/"))
            throw new IllegalArgumentException("A volume name is required");
        mounts.put(name, storage);
        return this;
    }

    private record Resolved(ScriptFileStorage storage, String path) {
    }

    /**
     * With a volume "disk" mounted, "disk/a/b" resolves to (disk, "a/b"), "disk" resolves to
     * (disk, ""), and "other/x" resolves to (root, "other/x").
     */
    private Resolved resolve(String path) {
        ScriptFiles.path(path);
        int idx = path.indexOf('/');
        String name = idx < 0 ? path : path.substring(0, idx);
        ScriptFileStorage storage = mounts.get(name);
        return storage == null ? new Resolved(root, path) :
                new Resolved(storage, idx < 0 ? "" : path.substring(idx + 1));
    }

    private Resolved writable(String path) throws IOException {
        Resolved loc = resolve(path);
        // The check receives the volume and the volume-relative path, not the full path.
        ScriptFiles.writable(loc.storage, loc.path);
        return loc;
    }

    @Override
    public Location location(String path) throws IOException {
        Resolved loc = resolve(path);
        return loc.storage.location(loc.path);
    }

    @Override
    public Optional<Path> localPath(String path) throws IOException {
        Resolved loc = resolve(path);
        return loc.storage.localPath(loc.path);
    }

    @Override
    public <T> T access(String path, Operation<T> operation) throws IOException {
        Resolved loc = resolve(path);
        return loc.storage.access(loc.path, operation);
    }

    @Override
    public boolean exists(String path) throws IOException {
        Resolved loc = resolve(path);
        return loc.storage.exists(loc.path);
    }

    @Override
    public boolean directory(String path) throws IOException {
        Resolved loc = resolve(path);
        return loc.storage.directory(loc.path);
    }

    @Override
    public boolean readOnly(String path) throws IOException {
        Resolved loc = resolve(path);
        return loc.storage.readOnly(loc.path);
    }

    @Override
    public List<Entry> list(String path) throws IOException {
        Resolved loc = resolve(path);
        List<Entry> entries = new ArrayList<>(loc.storage.list(loc.path));
        // Mount entries are added only to the root listing. An empty path never matches a mount,
        // because mount rejects empty names.
        if (ScriptFiles.path(path).isEmpty()) for (var mount : mounts.entrySet()) {
            // A root entry with a volume's name is hidden by that volume.
            entries.removeIf(entry -> entry.name().equals(mount.getKey()));
            entries.add(new Entry(mount.getKey(), true, mount.getValue().readOnly(""), true));
        }
        // Entries that are directories come first, then names in case-insensitive order.
        entries.sort(Comparator.comparing(Entry::directory).reversed()
                .thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(entries);
    }

    @Override
    public byte[] read(String path) throws IOException {
        Resolved loc = resolve(path);
        return loc.storage.read(loc.path);
    }

    @Override
    public void write(String path, byte[] data) throws IOException {
        Resolved loc = writable(path);
        loc.storage.write(loc.path, data);
    }

    @Override
    public void mkdir(String path) throws IOException {
        Resolved loc = writable(path);
        loc.storage.mkdir(loc.path);
    }

    @Override
    public void delete(String path) throws IOException {
        Resolved loc = writable(path);
        loc.storage.delete(loc.path);
    }

    @Override
    public void move(String path, String dest) throws IOException {
        // Both ends must pass the writability check, even though only the source is read.
        Resolved src = writable(path);
        Resolved target = writable(dest);
        // The two paths must resolve to the same storage instance, so moving between volumes is
        // refused.
        if (src.storage != target.storage)
            throw new IOException("Use cut and paste to move between volumes");
        src.storage.move(src.path, target.path);
    }
}
