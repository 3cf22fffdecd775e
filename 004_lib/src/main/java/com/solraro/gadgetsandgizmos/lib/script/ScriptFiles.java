/*
 * Path rules shared by every ScriptFileStorage. path normalises a script path: backslashes become
 * slashes, empty and "." segments are dropped and ".." steps back, so "a//b/./c/../d" is "a/b/d"
 * and "/" is the root (""). Stepping above the root and control characters are refused with
 * IllegalArgumentException. The other helpers build on normalised paths.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ScriptFiles {
    /** Longest accepted normalised path. */
    public static final int MAX_PATH = 1024;

    private ScriptFiles() {
    }

    public static String path(String raw) {
        if (raw == null) throw new IllegalArgumentException("A path is required");
        List<String> parts = new ArrayList<>();
        for (String part : raw.replace('\\', '/').split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) {
                if (parts.isEmpty()) throw new IllegalArgumentException("Path escapes the storage root: " + raw);
                parts.removeLast();
                continue;
            }
            for (int index = 0; index < part.length(); index++) {
                char current = part.charAt(index);
                if (current < 32 || current == 127)
                    throw new IllegalArgumentException("Path contains a control character");
            }
            parts.add(part);
        }
        String result = String.join("/", parts);
        if (result.length() > MAX_PATH) throw new IllegalArgumentException("Path is too long");
        return result;
    }

    /** The normalised path of a child of parent. */
    public static String child(String parent, String name) {
        String base = path(parent);
        return path(base.isEmpty() ? name : base + "/" + name);
    }

    /** The parent of a path; the root's parent is the root. */
    public static String parent(String raw) {
        String normal = path(raw);
        int index = normal.lastIndexOf('/');
        return index < 0 ? "" : normal.substring(0, index);
    }

    /** The last segment of a path; empty for the root. */
    public static String name(String raw) {
        String normal = path(raw);
        return normal.substring(normal.lastIndexOf('/') + 1);
    }

    /** Throws unless the path may be changed in the storage. */
    public static void writable(ScriptFileStorage storage, String path) throws IOException {
        if (storage.readOnly(path(path))) throw new IOException("Access denied: /" + path(path));
    }

    /**
     * Copies a file or a whole directory from one storage to another. The target must not exist
     * unless replace is set, and a directory cannot be copied into itself.
     */
    public static void copy(ScriptFileStorage from, String source, ScriptFileStorage to, String target, boolean replace)
            throws IOException {
        String src = path(source);
        String dest = path(target);
        if (!from.exists(src)) throw new IOException("No such file: /" + src);
        if (from == to && (dest.equals(src) || dest.startsWith(src.isEmpty() ? "" : src + "/")))
            throw new IOException("Cannot copy a directory into itself");
        writable(to, dest);
        if (to.exists(dest)) {
            if (!replace) throw new IOException("File exists: /" + dest);
            if (from == to && src.startsWith(dest.isEmpty() ? "" : dest + "/"))
                throw new IOException("Cannot replace a directory that contains the source");
            to.delete(dest);
        }
        if (!to.directory(parent(dest))) throw new IOException("The parent directory is unavailable");
        copyTree(from, src, to, dest);
    }

    private static void copyTree(ScriptFileStorage from, String src, ScriptFileStorage to, String dest) throws IOException {
        if (from.directory(src)) {
            to.mkdir(dest);
            for (ScriptFileStorage.Entry entry : from.list(src)) {
                copyTree(from, child(src, entry.name()), to, child(dest, entry.name()));
            }
        } else {
            to.write(dest, from.read(src));
        }
    }
}
