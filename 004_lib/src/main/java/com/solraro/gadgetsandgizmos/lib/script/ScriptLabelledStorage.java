/*
 * Storage whose medium carries a label: every file call goes to the wrapped storage, and the
 * label is read and written through the given functions. A setter that refuses (throws an
 * unchecked exception) is reported as an IOException.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Every file call, including location, localPath and access, goes straight to the wrapped storage.
 * Locking and volume identity therefore come from that storage, not from this wrapper.
 */
public final class ScriptLabelledStorage implements ScriptFileStorage, ScriptMediaLabel {
    private final ScriptFileStorage storage;
    /**
     * Reads the current label on each call; nothing is cached here.
     */
    private final Supplier<String> label;
    /**
     * Receives the new label and may refuse it by throwing an unchecked exception.
     */
    private final Consumer<String> setLabel;

    public ScriptLabelledStorage(ScriptFileStorage storage, Supplier<String> label, Consumer<String> setLabel) {
        this.storage = storage;
        this.label = label;
        this.setLabel = setLabel;
    }

    @Override
    public String label() {
        return label.get();
    }

    @Override
    public void label(String value) throws IOException {
        try {
            setLabel.accept(value);
        } catch (RuntimeException error) {
            // The refusal's message becomes the IOException message, and the original exception is
            // kept as its cause.
            throw new IOException(error.getMessage(), error);
        }
    }

    @Override public boolean exists(String path) throws IOException { return storage.exists(path); }
    @Override public boolean directory(String path) throws IOException { return storage.directory(path); }
    @Override public boolean readOnly(String path) throws IOException { return storage.readOnly(path); }
    @Override public List<Entry> list(String path) throws IOException { return storage.list(path); }
    @Override public byte[] read(String path) throws IOException { return storage.read(path); }
    @Override public void write(String path, byte[] data) throws IOException { storage.write(path, data); }
    @Override public void mkdir(String path) throws IOException { storage.mkdir(path); }
    @Override public void delete(String path) throws IOException { storage.delete(path); }
    @Override public void move(String path, String dest) throws IOException { storage.move(path, dest); }
    /**
     * Delegated so that the location names the wrapped storage's volume rather than this wrapper.
     */
    @Override public Location location(String path) throws IOException { return storage.location(path); }
    @Override public Optional<Path> localPath(String path) throws IOException { return storage.localPath(path); }
    @Override public <T> T access(String path, Operation<T> operation) throws IOException { return storage.access(path, operation); }
}
