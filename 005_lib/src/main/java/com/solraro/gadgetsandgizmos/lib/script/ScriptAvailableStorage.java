/*
 * Wraps another `ScriptFileStorage` and runs the availability check before delegating each
 * operation, throwing `IOException` when the supplier reports false. The supplier is asked again
 * on every call, so the same wrapper starts failing once the medium disappears and recovers if it
 * returns. The check happens only before a call starts; a call already handed to the inner storage
 * runs to completion.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

/**
 * Fails every storage operation with an {@link IOException} once the medium is no
 * longer available.
 */
public final class ScriptAvailableStorage implements ScriptFileStorage {

    private final ScriptFileStorage storage;
    private final BooleanSupplier available;

    public ScriptAvailableStorage(
            final ScriptFileStorage storage, final BooleanSupplier available) {
        this.storage = storage;
        this.available = available;
    }

    /**
     * Every public operation calls this before touching the inner storage, so a disconnected
     * medium is reported the same way no matter which operation ran.
     */
    private void check() throws IOException {
        if (!available.getAsBoolean()) {
            throw new IOException("The media is no longer connected");
        }
    }

    @Override
    public <T> T access(final String path, final Operation<T> operation) throws IOException {
        check();
        // The caller's operation reaches the inner storage only after the check passes.
        return storage.access(path, operation);
    }

    @Override
    public Optional<Path> localPath(final String path) throws IOException {
        check();
        return storage.localPath(path);
    }

    @Override
    public Location location(final String path) throws IOException {
        check();
        return storage.location(path);
    }

    @Override
    public boolean exists(final String path) throws IOException {
        check();
        return storage.exists(path);
    }

    @Override
    public boolean directory(final String path) throws IOException {
        check();
        return storage.directory(path);
    }

    @Override
    public boolean readOnly(final String path) throws IOException {
        check();
        return storage.readOnly(path);
    }

    @Override
    public List<Entry> list(final String path) throws IOException {
        check();
        return storage.list(path);
    }

    @Override
    public byte[] read(final String path) throws IOException {
        check();
        return storage.read(path);
    }

    @Override
    public void write(final String path, final byte[] data) throws IOException {
        check();
        storage.write(path, data);
    }

    @Override
    public void mkdir(final String path) throws IOException {
        check();
        storage.mkdir(path);
    }

    @Override
    public void delete(final String path) throws IOException {
        check();
        storage.delete(path);
    }

    @Override
    public void move(final String source, final String target) throws IOException {
        // One check covers both paths, since the source and target are on the same medium.
        check();
        storage.move(source, target);
    }
}
