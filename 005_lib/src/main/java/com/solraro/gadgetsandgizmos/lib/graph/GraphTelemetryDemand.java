/*
 * Keeps one port set per reader and recomputes the shared union only when a reader's set actually
 * changes, so revision can be polled to detect changes in demand.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// Tracks the union of ports requested by all subscribed readers; the revision
// increases whenever that union changes.
public final class GraphTelemetryDemand<K> {
	private final Map<Object, Set<K>> readers = new HashMap<>();
	private Set<K> requested = Set.of();
	private long revision;

	public void subscribe(Object reader, Collection<K> ports) {
		Set<K> next = Set.copyOf(ports);
		// put returns the reader's previous set; resubscribing with equal ports skips the rebuild
		// and leaves revision unchanged.
		if (next.equals(readers.put(reader, next))) return;
		rebuild();
	}

	public void unsubscribe(Object reader) {
		if (readers.remove(reader) != null) rebuild();
	}

	public boolean requested(K port) {
		return requested.contains(port);
	}

	public Set<K> ports() {
		return requested;
	}

	public long revision() {
		return revision;
	}

	public void clear() {
		readers.clear();
		if (!requested.isEmpty()) {
			requested = Set.of();
			revision++;
		}
	}

	private void rebuild() {
		Set<K> next = new HashSet<>();
		readers.values().forEach(next::addAll);
		// If readers A and B both request port p, unsubscribing A leaves the union {p}, and
		// revision stays the same.
		if (!requested.equals(next)) {
			requested = Set.copyOf(next);
			revision++;
		}
	}
}
