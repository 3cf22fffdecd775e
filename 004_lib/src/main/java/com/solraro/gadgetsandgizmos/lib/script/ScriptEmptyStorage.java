/*
 * Implements ScriptFileStorage for when no data disk is present. Only the root exists, as an empty
 * directory, every path reports read-only, and reading or changing anything fails with the same
 * IOException.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.IOException;
import java.util.List;

/**
 * Empty read-only filesystem used when no data disk is present.
 */
public final class ScriptEmptyStorage implements ScriptFileStorage {
    @Override
    public boolean exists(String path) {
        // Only paths that ScriptFiles.path turns into empty text exist, and they are also the only
        // directories.
        return ScriptFiles.path(path).isEmpty();
    }

    @Override
    public boolean directory(String path) {
        return ScriptFiles.path(path).isEmpty();
    }

    @Override
    public boolean readOnly(String path) {
        return true;
    }

    @Override
    public List<ScriptFileStorage.Entry> list(String path) throws IOException {
        // Only paths that ScriptFiles.path turns into empty text can be listed, and they have no entries.
        if (!ScriptFiles.path(path).isEmpty()) throw missing();
        return List.of();
    }

    @Override
    public byte[] read(String path) throws IOException {
        throw missing();
    }

    @Override
    public void write(String path, byte[] data) throws IOException {
        throw missing();
    }

    @Override
    public void mkdir(String path) throws IOException {
        throw missing();
    }

    @Override
    public void delete(String path) throws IOException {
        throw missing();
    }

    @Override
    public void move(String path, String dest) throws IOException {
        throw missing();
    }

    /**
     * A new exception is built for each call, so every throw has its own stack trace.
     */
    private IOException missing() {
        return new IOException("No data disk is present");
    }
}
