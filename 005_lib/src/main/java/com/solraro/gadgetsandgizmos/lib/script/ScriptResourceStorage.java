/*
 * Exposes one resource-pack directory as a read-only ScriptFileStorage. The constructor indexes
 * every resource under that path in the same namespace by its path relative to the directory.
 * Directories exist only as prefixes of those paths, and every mutating operation throws an
 * IOException.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ScriptResourceStorage implements ScriptFileStorage {
    /**
     * Keys are paths relative to the directory, so a resource at dir/lib/x.lua is stored under
     * lib/x.lua.
     */
    private final Map<String, Resource> files;

    public ScriptResourceStorage(ResourceManager resources, ResourceLocation directory) {
        String prefix = directory.getPath() + "/";
        LinkedHashMap<String, Resource> entries = new LinkedHashMap<>();
        resources.listResources(directory.getPath(), id -> id.getNamespace().equals(
                directory.getNamespace())).forEach((id, resource) -> entries.put(
                id.getPath().substring(prefix.length()), resource));
        files = Map.copyOf(entries);
    }

    @Override
    public boolean exists(String path) { return files.containsKey(ScriptFiles.path(path)) || directory(path); }

    @Override
    public boolean directory(String path) {
        path = ScriptFiles.path(path);
        String prefix = path.isEmpty() ? "" : path + "/";
        // The empty path, the root, is always a directory even with no files. Any other path is a
        // directory when some file key starts with it followed by a slash.
        return path.isEmpty() || files.keySet().stream().anyMatch(name -> name.startsWith(prefix));
    }

    @Override
    public boolean readOnly(String path) { ScriptFiles.path(path); return true; }

    @Override
    public List<Entry> list(String path) throws IOException {
        if (!directory(path)) throw new IOException("No such directory");
        path = ScriptFiles.path(path);
        String prefix = path.isEmpty() ? "" : path + "/";
        // Each key below the prefix is cut to its first segment and de-duplicated, then
        // directories come first and entries are sorted by name. Keys a.lua, lib/x.lua and
        // lib/y.lua listed at the root give lib, a directory, then a.lua.
        return files.keySet().stream().filter(name -> name.startsWith(prefix))
                .map(name -> name.substring(prefix.length()).split("/")[0]).distinct()
                .map(name -> new Entry(name, directory(prefix + name), true, true))
                .sorted(Comparator.comparing(Entry::directory).reversed()
                        .thenComparing(Entry::name)).toList();
    }

    @Override
    public byte[] read(String path) throws IOException {
        Resource resource = files.get(ScriptFiles.path(path));
        if (resource == null) throw new IOException("No such file");
        try (InputStream stream = resource.open()) {
            // Read one byte past the limit to detect oversized resources.
            byte[] data = stream.readNBytes(1048577);
            // A resource of exactly 1048576 bytes is accepted, and one more byte is rejected.
            if (data.length > 1048576) throw new IOException("Resource exceeds the file limit");
            return data;
        }
    }

    @Override public void write(String path, byte[] data) throws IOException { throw readOnly(); }
    @Override public void mkdir(String path) throws IOException { throw readOnly(); }
    @Override public void delete(String path) throws IOException { throw readOnly(); }
    @Override public void move(String path, String dest) throws IOException { throw readOnly(); }
    private IOException readOnly() { return new IOException("ROM is read only"); }
}
