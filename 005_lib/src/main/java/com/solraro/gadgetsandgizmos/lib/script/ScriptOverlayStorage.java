/*
 * Routes each call to one of two storages by path: a fixed set of root file names lives in an
 * in-memory ScriptMemoryStorage, and all other paths go to the wrapped storage. Listing the root
 * merges both so the overlay names replace same-named entries of the delegate. A move between the
 * two storages is refused.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Serves the named root files from an in-memory overlay and every other path
 * from the delegate storage.
 */
public final class ScriptOverlayStorage implements ScriptFileStorage {
	private final ScriptFileStorage storage;
	private final ScriptMemoryStorage overlay = new ScriptMemoryStorage(1024 * 1024);
	private final Set<String> names;

	/**
	 * Overlays the named root files on the delegate.
	 */
	public ScriptOverlayStorage(ScriptFileStorage storage, Set<String> names) {
		this.storage = storage;
		// Copied so later changes to the caller's set cannot reroute paths.
		this.names = Set.copyOf(names);
	}

	private ScriptFileStorage resolve(String path) {
		// The path is normalized by ScriptFiles.path before lookup, so membership is judged on the
		// normalized form.
		return names.contains(ScriptFiles.path(path)) ? overlay : storage;
	}

	@Override
	public boolean exists(String path) throws IOException {return resolve(path).exists(path);}

	@Override
	public boolean directory(String path) throws IOException {return resolve(path).directory(path);}

	@Override
	public boolean readOnly(String path) throws IOException {return resolve(path).readOnly(path);}

	@Override
	public List<Entry> list(String path) throws IOException {
		// Only the root listing needs merging; any other directory belongs wholly to one storage.
		if (!ScriptFiles.path(path).isEmpty()) return resolve(path).list(path);
		var entries = new ArrayList<Entry>(storage.list(path));
		// Delegate entries that share a name with an overlay file are hidden, and only overlay
		// root entries in the name set are added back, so each name appears once.
		entries.removeIf(entry -> names.contains(entry.name()));
		overlay.list("").stream().filter(entry -> names.contains(entry.name())).forEach(entries::add);
		return List.copyOf(entries);
	}

	@Override
	public byte[] read(String path) throws IOException {return resolve(path).read(path);}

	@Override
	public void write(String path, byte[] data) throws IOException {resolve(path).write(path, data);}

	@Override
	public void mkdir(String path) throws IOException {resolve(path).mkdir(path);}

	@Override
	public void delete(String path) throws IOException {resolve(path).delete(path);}

	@Override
	public void move(String path, String dest) throws IOException {
		// Moving between the overlay and the delegate would need a copy across storages, so it is
		// refused.
		if (resolve(path) != resolve(dest))
			throw new IOException("Cannot move a runtime boot file");
		resolve(path).move(path, dest);
	}
}
