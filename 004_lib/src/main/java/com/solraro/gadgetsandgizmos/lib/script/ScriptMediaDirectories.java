/*
 * The directories that hold portable media contents for one world: one directory per medium id
 * under <world>/gadgetsngizmos/media/<kind>/, opened as a ScriptDirectoryStorage with the
 * medium's capacity.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public final class ScriptMediaDirectories {
    public enum Kind { SSD, MINIDISK }

    private final Path root;

    private ScriptMediaDirectories(Path root) {
        this.root = root;
    }

    public static ScriptMediaDirectories forWorld(Path worldRoot) {
        return new ScriptMediaDirectories(worldRoot.resolve("gadgetsngizmos").resolve("media"));
    }

    public ScriptDirectoryStorage open(UUID id, Kind kind, long totalBytes) throws IOException {
        Objects.requireNonNull(id, "id");
        return new ScriptDirectoryStorage(root.resolve(kind.name().toLowerCase(Locale.ROOT)).resolve(id.toString()), totalBytes);
    }
}
