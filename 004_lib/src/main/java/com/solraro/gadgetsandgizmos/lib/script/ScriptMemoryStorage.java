/*
 * File storage kept in memory: directories and files in a sorted tree, limited to a capacity in
 * bytes (the sum of file sizes). The root always exists.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every operation that reads or changes the entries synchronizes on the instance. Keys come from
 * ScriptFiles.path, so the root is the empty string and nested entries look like "a/b".
 */
public final class ScriptMemoryStorage implements ScriptFileStorage, ScriptStorageCapacity {
    private final long capacity;
    /** Normalised path to file bytes, or to null for a directory. */
    private final Map<String, byte[]> entries = new TreeMap<>();

    public ScriptMemoryStorage(long capacity) {
        this.capacity = capacity;
        // The root is stored as the empty key mapped to null, which marks a directory; delete
        // refuses the empty key, so it stays.
        entries.put("", null);
    }

    @Override
    public long capacity() {
        return capacity;
    }

    @Override
    public synchronized long used() {
        long used = 0;
        // The total is recomputed by walking every entry on each call; directories hold null and
        // add nothing.
        for (byte[] data : entries.values()) if (data != null) used += data.length;
        return used;
    }

    @Override
    public synchronized boolean exists(String path) {
        return entries.containsKey(ScriptFiles.path(path));
    }

    @Override
    public synchronized boolean directory(String path) {
        String key = ScriptFiles.path(path);
        return entries.containsKey(key) && entries.get(key) == null;
    }

    @Override
    public boolean readOnly(String path) {
        // The result is discarded; the call only puts the path through ScriptFiles.path, so a path
        // it rejects fails here as it would elsewhere.
        ScriptFiles.path(path);
        return false;
    }

    @Override
    public synchronized List<Entry> list(String path) throws IOException {
        String key = ScriptFiles.path(path);
        if (!directory(key)) throw new IOException("Not a directory: /" + key);
        String prefix = key.isEmpty() ? "" : key + "/";
        List<Entry> result = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            String name = entry.getKey();
            // Keeps only direct children: listing "a" keeps "a/b" but skips "a/b/c", because that
            // key has another '/' after the prefix. The TreeMap yields names in sorted key order.
            if (name.isEmpty() || !name.startsWith(prefix) || name.indexOf('/', prefix.length()) >= 0) continue;
            result.add(new Entry(name.substring(prefix.length()), entry.getValue() == null, false));
        }
        return List.copyOf(result);
    }

    @Override
    public synchronized byte[] read(String path) throws IOException {
        String key = ScriptFiles.path(path);
        byte[] data = entries.get(key);
        // get gives null both for a directory and for a missing key, so containsKey is what picks
        // the message.
        if (data == null) throw new IOException((entries.containsKey(key) ? "Is a directory: /" : "No such file: /") + key);
        // Returns a copy, and write stores a copy, so a caller never shares the stored array.
        return data.clone();
    }

    @Override
    public synchronized void write(String path, byte[] data) throws IOException {
        String key = ScriptFiles.path(path);
        if (key.isEmpty() || directory(key)) throw new IOException("Is a directory: /" + key);
        if (!directory(ScriptFiles.parent(key))) throw new IOException("The parent directory is unavailable");
        byte[] previous = entries.get(key);
        // The file being replaced counts as free space. With capacity 100, used 90 and an old
        // 30-byte file, 40 bytes may be written.
        long available = capacity - used() + (previous == null ? 0 : previous.length);
        if (data.length > available) throw new ScriptStorageFullException(data.length, available);
        entries.put(key, data.clone());
    }

    @Override
    public synchronized void mkdir(String path) throws IOException {
        String key = ScriptFiles.path(path);
        if (entries.containsKey(key)) {
            if (entries.get(key) != null) throw new IOException("File exists: /" + key);
            return;
        }
        // Creates missing parents first, recursing up to the root, which always exists. A file
        // found on the way throws "File exists".
        if (!key.isEmpty()) mkdir(ScriptFiles.parent(key));
        entries.put(key, null);
    }

    @Override
    public synchronized void delete(String path) throws IOException {
        String key = ScriptFiles.path(path);
        if (key.isEmpty()) throw new IOException("Cannot delete the root");
        if (!entries.containsKey(key)) throw new IOException("No such file: /" + key);
        // Removes the entry and all its descendants; matching on key + "/" keeps "ab" when "a" is
        // deleted.
        entries.keySet().removeIf(name -> name.equals(key) || name.startsWith(key + "/"));
    }

    @Override
    public synchronized void move(String path, String dest) throws IOException {
        String from = ScriptFiles.path(path);
        String to = ScriptFiles.path(dest);
        if (!entries.containsKey(from)) throw new IOException("No such file: /" + from);
        // Also rejects moving "a" to "a/b". The root check comes after the existence check because
        // the root is always present.
        if (from.isEmpty() || to.equals(from) || to.startsWith(from + "/")) throw new IOException("Cannot move a directory into itself");
        if (entries.containsKey(to)) throw new IOException("File exists: /" + to);
        if (!directory(ScriptFiles.parent(to))) throw new IOException("The parent directory is unavailable");
        // Renamed copies are gathered first because entries cannot be changed while forEach walks
        // them. Moving "a" to "x" turns "a/f" into "x/f".
        Map<String, byte[]> moved = new TreeMap<>();
        entries.forEach((name, data) -> {
            if (name.equals(from)) moved.put(to, data);
            else if (name.startsWith(from + "/")) moved.put(to + name.substring(from.length()), data);
        });
        entries.keySet().removeIf(name -> name.equals(from) || name.startsWith(from + "/"));
        entries.putAll(moved);
    }
}
