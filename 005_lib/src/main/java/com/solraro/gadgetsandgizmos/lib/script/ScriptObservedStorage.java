/*
 * Wraps another ScriptFileStorage and forwards every operation to it unchanged. After each write,
 * mkdir, delete or move returns normally, it reports a Change to the consumer. Queries and reads
 * never produce notifications.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Forwards to a storage and reports each completed mutation.
 */
public final class ScriptObservedStorage implements ScriptFileStorage {
	/**
	 * One completed mutation.
	 */
	public record Change(String path, String destination) {
	}

	/**
	 * Delegate that performs every operation.
	 */
	private final ScriptFileStorage storage;
	/**
	 * Receives one Change per successful mutation, called on the caller's thread after the
	 * delegate returns.
	 */
	private final Consumer<Change> changed;

	/**
	 * Wraps one storage delegate.
	 */
	public ScriptObservedStorage(ScriptFileStorage storage, Consumer<Change> changed) {
		this.storage = storage;
		this.changed = changed;
	}

	@Override
	public <T> T access(String path, Operation<T> operation) throws IOException {return storage.access(path, operation);}

	@Override
	public Location location(String path) throws IOException {return storage.location(path);}

	@Override
	public Optional<Path> localPath(String path) throws IOException {return storage.localPath(path);}

	@Override
	public boolean exists(String path) throws IOException {return storage.exists(path);}

	@Override
	public boolean directory(String path) throws IOException {return storage.directory(path);}

	@Override
	public boolean readOnly(String path) throws IOException {return storage.readOnly(path);}

	@Override
	public List<Entry> list(String path) throws IOException {return storage.list(path);}

	@Override
	public byte[] read(String path) throws IOException {return storage.read(path);}

	@Override
	public void write(String path, byte[] data) throws IOException {
		storage.write(path, data);
		// Reported only after the delegate write returns normally; a failed write throws before
		// any notification. The destination is left empty because only moves have one.
		changed.accept(new Change(path, ""));
	}

	@Override
	public void mkdir(String path) throws IOException {
		storage.mkdir(path);
		changed.accept(new Change(path, ""));
	}

	@Override
	public void delete(String path) throws IOException {
		storage.delete(path);
		changed.accept(new Change(path, ""));
	}

	@Override
	public void move(String path, String dest) throws IOException {
		storage.move(path, dest);
		// The only mutation that reports a destination, the path the entry now lives at.
		changed.accept(new Change(path, dest));
	}
}
