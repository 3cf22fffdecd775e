package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

/**
 * Source-attributed catalog of definitions from the client and the server.
 * Entries are merged with explicit [C]/[S] badges, deterministic ordering,
 * and equal names kept as separate entries.
 */
public final class SourcedGraphCatalog {
	private SourcedGraphCatalog() {
	}

	public enum Source {
		CLIENT("[C]"),
		SERVER("[S]");

		private final String prefix;

		Source(String prefix) {
			this.prefix = prefix;
		}
	}

	/**
	 * For example, a server entry named Timer is labelled "[S] Timer".
	 */
	public record Entry(Source source, String id, String name) {
		public String label() {
			return source.prefix + " " + name;
		}
	}

	/**
	 * Merges both lists, sorted by name (case-insensitive), then source
	 * (client before server), then id.
	 */
	public static <T> List<Entry> merge(List<T> clientDefinitions, List<T> serverDefinitions,
			Function<T, String> id, Function<T, String> name) {
		List<Entry> entries = new ArrayList<>();
		clientDefinitions.forEach(definition -> entries.add(new Entry(Source.CLIENT, id.apply(definition), name.apply(definition))));
		serverDefinitions.forEach(definition -> entries.add(new Entry(Source.SERVER, id.apply(definition), name.apply(definition))));
		// Source compares by enum declaration order, so CLIENT sorts before SERVER. Equal names
		// from both sides are never merged into one entry; they stay adjacent.
		entries.sort(Comparator.comparing(Entry::name, String.CASE_INSENSITIVE_ORDER)
				.thenComparing(Entry::source)
				.thenComparing(Entry::id));
		// Returns an immutable copy.
		return List.copyOf(entries);
	}
}
