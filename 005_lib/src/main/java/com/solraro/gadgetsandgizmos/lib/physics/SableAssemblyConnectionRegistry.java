/*
 * Gathers assembly connections from block entities in a Sable sub-level through adapters
 * registered under unique ids. Each entry pairs a block-entity filter with an adapter. connections
 * first collects the block entities that any filter accepts, then asks every entry whose filter
 * accepts each one for links, skipping null collections and null links. Changes happen under the
 * class lock and publish an immutable copy in registration order, so readers iterate without
 * locking; revision counts those changes.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import com.solraro.gadgetsandgizmos.lib.discovery.SubLevelBlockEntityCollector;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Registered adapters that report assembly connections declared by block entities in a sub-level.
 */
public final class SableAssemblyConnectionRegistry {
	private static final Map<ResourceLocation, Entry> ENTRIES = new LinkedHashMap<>();
	/**
	 * Replaced with a new list on every change and never mutated, so a reader holding the old list
	 * is unaffected.
	 */
	private static volatile List<Entry> activeEntries = List.of();
	private static long revision;

	private SableAssemblyConnectionRegistry() {
	}

	public static synchronized void register(ResourceLocation id, Predicate<BlockEntity> filter, Adapter adapter) {
		Objects.requireNonNull(id, "id");
		var entry = new Entry(
			Objects.requireNonNull(filter, "filter"),
			Objects.requireNonNull(adapter, "adapter")
		);
		// putIfAbsent leaves the first entry in place, so a duplicate id throws without changing
		// the snapshot or the revision.
		if (ENTRIES.putIfAbsent(id, entry) != null) {
			throw new IllegalStateException("Assembly adapter already registered: " + id);
		}
		activeEntries = List.copyOf(ENTRIES.values());
		revision++;
	}

	public static synchronized void unregister(ResourceLocation id) {
		// Removing an unknown id leaves the snapshot and the revision unchanged.
		if (ENTRIES.remove(id) != null) {
			activeEntries = List.copyOf(ENTRIES.values());
			revision++;
		}
	}

	/** Changes whenever the active adapter set changes. */
	public static synchronized long revision() {
		return revision;
	}

	public static List<SableAssemblyConnection> connections(ServerSubLevel owner) {
		if (owner == null || owner.isRemoved()) return List.of();
		// Read once so that a concurrent register or unregister cannot change the entry set
		// partway through one call.
		var entries = activeEntries;
		if (entries.isEmpty()) return List.of();
		var res = new ArrayList<SableAssemblyConnection>();
		// The collector receives a prefilter and returns only block entities that at least one
		// filter accepts. The filters are tested again below, so an accepted block entity runs
		// through each filter twice.
		for (var blockEntity : SubLevelBlockEntityCollector.getBlockEntities(
			owner,
			val -> matches(entries, val)
		)) {
			// A block entity accepted by several entries contributes every entry's links, and
			// duplicates are kept.
			for (var entry : entries) {
				if (!entry.filter().test(blockEntity)) continue;
				var links = entry.adapter().connections(owner, blockEntity);
				if (links != null)
					for (var link : links)
						if (link != null) res.add(link);
			}
		}
		// Returns an immutable copy; an empty result also covers a missing or removed sub-level
		// and an empty registry.
		return List.copyOf(res);
	}

	private static boolean matches(List<Entry> entries, BlockEntity blockEntity) {
		for (var entry : entries)
			if (entry.filter().test(blockEntity)) return true;
		return false;
	}

	@FunctionalInterface
	public interface Adapter {
		/** Returns the links declared by this block entity. */
		Collection<SableAssemblyConnection> connections(ServerSubLevel owner, BlockEntity blockEntity);
	}

	private record Entry(Predicate<BlockEntity> filter, Adapter adapter) {
	}
}
