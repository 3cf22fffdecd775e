/*
 * Keeps weakly referenced listeners for each chunk section and calls them when blocks in that
 * section change. Registering a listener keeps neither the section nor the listener alive. listen
 * returns a handle that removes its entry. changed prunes cleared references, drops lists that
 * become empty and calls the remaining listeners after the lock is released.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.world.level.chunk.LevelChunkSection;

/** Weakly held listeners for block changes in chunk sections. */
public final class BlockSectionChanges {
	private static final Map<LevelChunkSection, List<WeakReference<Listener>>> LISTENERS = new WeakHashMap<>();

	private BlockSectionChanges() {
	}

	/**
	 * The caller must keep its own strong reference to the listener, or it may be collected and
	 * quietly stop being called. If the section has been collected, source.get() is null, the
	 * lookup finds nothing and closing does nothing.
	 */
	public static AutoCloseable listen(LevelChunkSection section, Listener listener) {
		var source = new WeakReference<>(section);
		var reference = new WeakReference<>(listener);
		synchronized (LISTENERS) {
			// Registering the same listener twice adds two references, so it is called twice per
			// change until both handles are closed.
			LISTENERS.computeIfAbsent(section, ignored -> new ArrayList<>()).add(reference);
		}
		return () -> {
			synchronized (LISTENERS) {
				var entries = LISTENERS.get(source.get());
				if (entries != null) entries.remove(reference);
			}
		};
	}

	public static void changed(LevelChunkSection section, int x, int z) {
		List<Listener> targets;
		synchronized (LISTENERS) {
			var entries = LISTENERS.get(section);
			if (entries == null) return;
			entries.removeIf(reference -> reference.get() == null);
			// Listeners are copied out so they run without the lock held and can call listen or
			// close a handle without deadlocking.
			targets = entries.stream().map(Reference::get).filter(Objects::nonNull).toList();
			if (entries.isEmpty()) LISTENERS.remove(section);
		}
		for (var listener : targets) listener.changed(x, z);
	}

	/** Notifies listeners that the whole section changed; coordinates are reported as -1. */
	public static void replaced(LevelChunkSection section) {
		changed(section, -1, -1);
	}

	@FunctionalInterface
	public interface Listener { void changed(int x, int z); }
}
