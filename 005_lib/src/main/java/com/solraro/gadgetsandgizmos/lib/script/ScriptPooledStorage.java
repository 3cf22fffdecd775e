/*
 * Merges several disks into one storage: lookups search the disks in list order, listings combine
 * them, and capacity and usage are summed across all disks plus an external reservation. Writes
 * prefer the disk already holding the file and otherwise use the first disk with room. Every
 * public operation runs under one lock, and most begin with check(), which touches each disk's
 * root so an unavailable disk fails the call before anything happens.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.LongSupplier;

/**
 * Exposes several independent disks as one storage pool.
 */
public final class ScriptPooledStorage implements ScriptFileStorage, ScriptStorageCapacity {
	/**
	 * Static, so every pool in the process shares one monitor and their operations are serialized
	 * with respect to each other.
	 */
	private static final Object LOCK = new Object();

	private final List<ScriptFileStorage> disks;
	private final Object lock;
	private final LongSupplier reserved;

	/**
	 * Groups the supplied disks with no reserved capacity.
	 */
	public ScriptPooledStorage(List<ScriptFileStorage> disks) throws IOException {
		this(disks, () -> 0L);
	}

	/**
	 * Groups the supplied disks and counts the supplied reservation as used.
	 */
	public ScriptPooledStorage(List<ScriptFileStorage> disks, LongSupplier reserved) throws IOException {
		// An empty pool would have no root to check or list.
		if (disks.isEmpty()) throw new IllegalArgumentException("A storage pool needs at least one disk");
		this.disks = List.copyOf(disks);
		this.lock = LOCK;
		this.reserved = Objects.requireNonNull(reserved);
	}

	/**
	 * Returns the pooled disks in allocation priority order.
	 *
	 * @return disks
	 */
	public List<ScriptFileStorage> disks() {return disks;}

	/**
	 * Returns the reservation supplier.
	 *
	 * @return reservation supplier
	 */
	public LongSupplier reservation() {return reserved;}

	/** Returns the current reservation, never negative. */
	public long reserved() {return Math.max(0, reserved.getAsLong());}

	/**
	 * Sums the capacities of all disks. capacity() declares no checked exceptions, so disk IO
	 * failures are rethrown as IllegalStateException.
	 */
	@Override
	public long capacity() {
		var result = 0L;
		for (var disk : disks) try {
			result += ScriptStorageCapacity.of(disk, "").capacity();
		} catch (IOException exception) {throw new IllegalStateException(exception.getMessage(), exception);}
		return result;
	}

	/**
	 * The reservation counts as used, which lowers the space that write sees as available.
	 */
	@Override
	public long used() throws IOException {return fileUsed() + reserved();}

	/** Returns the bytes used on all disks, excluding the reservation. */
	public long fileUsed() throws IOException {
		synchronized (lock) {
			var total = 0L;
			for (var disk : disks) total += ScriptStorageCapacity.of(disk, "").used();
			return total;
		}
	}

	@Override
	public Location location(String path) throws IOException {
		check();
		return new Location(this, ScriptFiles.path(path));
	}

	@Override
	public <T> T access(String path, Operation<T> operation) throws IOException {
		// The whole operation runs under the shared lock, so pool calls it makes nest safely
		// because Java monitors are reentrant.
		synchronized (lock) {
			check();
			return operation.run();
		}
	}

	/**
	 * The answers are discarded; only an exception from a disk matters.
	 */
	private void check() throws IOException {
		for (var disk : disks) disk.exists("");
	}

	private ScriptFileStorage containing(String path) throws IOException {
		ScriptFiles.path(path);
		check();
		// The first disk in list order wins when several hold the same path.
		for (var disk : disks) if (disk.exists(path)) return disk;
		throw new IOException("No such file: " + path);
	}

	@Override
	public Optional<Path> localPath(String path) throws IOException {
		synchronized (lock) {
			if (!ScriptFiles.path(path).isEmpty()) return containing(path).localPath(path);
			check();
			var allocated = new ArrayList<Path>();
			for (var disk : disks) disk.localPath("").ifPresent(allocated::add);
			// With one disk mapped locally, its root is returned; with several, the parent of the
			// first is returned as a common location.
			if (allocated.isEmpty()) return Optional.empty();
			return allocated.size() > 1 ? Optional.ofNullable(allocated.getFirst().getParent())
					: Optional.of(allocated.getFirst());
		}
	}

	@Override
	public boolean exists(String path) throws IOException {
		synchronized (lock) {
			ScriptFiles.path(path);
			check();
			for (var disk : disks) if (disk.exists(path)) return true;
			return false;
		}
	}

	@Override
	public boolean directory(String path) throws IOException {
		synchronized (lock) {return containing(path).directory(path);}
	}

	/**
	 * The pool as a whole always reports writable once every disk passes check().
	 */
	@Override
	public boolean readOnly(String path) throws IOException {
		synchronized (lock) {check();}
		return false;
	}

	@Override
	public List<Entry> list(String path) throws IOException {
		synchronized (lock) {
			check();
			// Merges the directory across disks, and the first disk's entry wins on a name clash.
			// Directories sort before files, then names sort case-insensitively.
			var entries = new LinkedHashMap<String, Entry>();
			for (var disk : disks)
				if (disk.exists(path) && disk.directory(path))
					for (var entry : disk.list(path)) entries.putIfAbsent(entry.name(), entry);
			// Checked after merging; containing throws if no disk has the path, and this line
			// throws if it exists but is a file.
			if (!directory(path)) throw new IOException("Not a directory: " + path);
			var result = new ArrayList<>(entries.values());
			result.sort(Comparator.comparing(Entry::directory).reversed()
					.thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
			return List.copyOf(result);
		}
	}

	@Override
	public byte[] read(String path) throws IOException {
		synchronized (lock) {return containing(path).read(path);}
	}

	@Override
	public void write(String path, byte[] data) throws IOException {
		synchronized (lock) {
			ScriptFiles.writable(this, path);
			check();
			if (!directory(ScriptFiles.parent(path)))
				throw new IOException("The parent directory is unavailable");
		// Overwriting frees the old file's bytes, so they are added back to the pool's available
		// space.
		var previous = exists(path) ? containing(path) : null;
		var reclaimed = previous != null && !previous.directory(path)
				? previous.read(path).length : 0L;
		var available = capacity() - used() + reclaimed;
		if (data.length > available)
			throw new ScriptStorageFullException(data.length, available);
		// The disk holding the old copy is tried first so an overwrite stays in place when it
		// fits.
		var candidates = new ArrayList<>(disks);
		if (previous != null) {
			candidates.remove(previous);
			candidates.addFirst(previous);
		}
		var largest = 0L;
		for (var disk : candidates) {
			var previousDisk = disk.exists(path) && !disk.directory(path) ? disk.read(path).length : 0L;
				var free = ScriptStorageCapacity.of(disk, "");
				// Example: two 100-byte disks, A using 90 including a 30-byte old copy and B
				// empty. Writing 50 bytes gives pool room 200 - 90 + 30 = 140, A room 40 (skipped)
				// and B room 100, so the data lands on B.
				var candidateAvailable = free.capacity() - free.used() + previousDisk;
				largest = Math.max(largest, candidateAvailable);
				if (data.length > candidateAvailable) continue;
				var parent = ScriptFiles.parent(path);
				// The target disk may lack the parent directory even though the pool as a whole
				// has it.
				if (!disk.exists(parent)) disk.mkdir(parent);
				disk.write(path, data);
				// Deleted only after the new copy is written, so a failed write leaves the old
				// copy intact.
				if (previous != null && previous != disk) previous.delete(path);
				return;
			}
		// Reports the best room any single disk offered, which can be below the pool total that
		// passed the earlier check.
		throw new ScriptStorageFullException(data.length, largest);
		}
	}

	@Override
	public void mkdir(String path) throws IOException {
		synchronized (lock) {
			ScriptFiles.writable(this, path);
			check();
			for (var disk : disks) {
				var free = ScriptStorageCapacity.of(disk, "");
				// The directory goes on the first disk with any free space; other disks gain it
				// later when a write or move needs the parent.
				if (free.freeSpace() > 0) {
					disk.mkdir(path);
					return;
				}
			}
			throw new ScriptStorageFullException(1, 0);
		}
	}

	@Override
	public void delete(String path) throws IOException {
		synchronized (lock) {
			ScriptFiles.writable(this, path);
			check();
			// Removes the path from every disk, since the pool may hold copies of it on several.
			for (var disk : disks) if (disk.exists(path)) disk.delete(path);
		}
	}

	@Override
	public void move(String path, String dest) throws IOException {
		synchronized (lock) {
			ScriptFiles.writable(this, path);
			ScriptFiles.writable(this, dest);
			check();
			// A directory cannot become its own descendant; the "/" suffix keeps a sibling like
			// "a2" from matching "a".
			if (dest.equals(path) || dest.startsWith(path + "/"))
				throw new IOException("Cannot move a directory into itself");
			if (exists(dest)) throw new IOException("The destination already exists");
			if (!directory(ScriptFiles.parent(dest)))
				throw new IOException("The parent directory is unavailable");
			// Each disk moves its own copy, creating the destination parent where missing, so the
			// merged view moves as a whole.
			for (var disk : disks) {
				if (!disk.exists(path)) continue;
				var parent = ScriptFiles.parent(dest);
				if (!disk.exists(parent)) disk.mkdir(parent);
				disk.move(path, dest);
			}
		}
	}
}
