/*
 * Keeps a registry of block entities that link to storage, each with its own adapter functions.
 * From that registry it builds topologies per server and per purpose, grouping linked containers
 * into connected components through StorageNetworkIndex. Every query goes through current(), which
 * reuses a cached topology only while the global revision is unchanged and fewer than
 * REVALIDATE_TICKS server ticks have passed. Otherwise it rebuilds from every tracked source on
 * that server. Tracking a new source, untracking, invalidate and clear all bump the revision, so
 * the next query discards the cached topology.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import com.solraro.gadgetsandgizmos.lib.access.LoadedBlockEntities;
import com.solraro.gadgetsandgizmos.lib.access.WorldAccessPolicy;
import com.solraro.gadgetsandgizmos.lib.control.DimensionalControlAccess;
import com.solraro.gadgetsandgizmos.lib.inventory.StorageNetworkGroups.Partition;
import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.worker.WorkerContainerAccess;
import com.solraro.gadgetsandgizmos.lib.worker.WorkerOrchestrator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/// Shared physical and logical container network topology with a short revalidation window.
public final class ContainerStorageNetworks {
	/**
	 * Maximum age of a cached topology in server ticks: one built at tick 1000 is reused through
	 * tick 1099 and rebuilt at tick 1100.
	 */
	public static final int REVALIDATE_TICKS = 100;

	public enum Purpose {
		STORAGE,
		LOGISTICS;

		/**
		 * LOGISTICS always returns every member as one non-isolated partition and ignores enabled.
		 * STORAGE applies configured only when enabled and otherwise returns no partitions, so a
		 * disabled source adds nothing to the index.
		 */
		public <T> List<Partition<T>> partitions(
				List<T> members,
				boolean enabled,
				Function<List<T>, List<Partition<T>>> configured) {
			if (this == LOGISTICS) return List.of(new Partition<>(members, false));
			return enabled ? configured.apply(members) : List.of();
		}
	}

	/**
	 * Weak keys let discarded block entities drop out without explicit untracking; each value
	 * holds the adapter functions passed to track.
	 */
	private static final Map<BlockEntity, Source> SOURCES = new WeakHashMap<>();
	/**
	 * Built topologies cached per server and per purpose; invalidate clears the whole map.
	 */
	private static final Map<MinecraftServer, Map<Purpose, Topology>> TOPOLOGIES = new WeakHashMap<>();
	/**
	 * Counter compared with the revision stored in each topology; any mismatch forces a rebuild on
	 * the next query.
	 */
	private static long revision;

	private ContainerStorageNetworks() {
	}

	/**
	 * Only WorkerOrchestrator instances are tracked by this overload; any other block entity is
	 * ignored.
	 */
	public static void track(BlockEntity source) {
		if (source instanceof WorkerOrchestrator)
			track(source, entity -> ((WorkerOrchestrator) entity).linkedStorage());
	}

	public static void track(
			BlockEntity source,
			Function<BlockEntity, List<BlockEntity>> storage) {
		track(source, storage, entity -> List.of());
	}

	public static void track(
			BlockEntity source,
			Function<BlockEntity, List<BlockEntity>> storage,
			Function<BlockEntity, ? extends Collection<UUID>> relatedSubLevels) {
		// Defaults: the source is always enabled and all of its linked storage forms one
		// non-isolated partition.
		track(source, storage, relatedSubLevels, entity -> true,
				(entity, members) -> List.of(new Partition<>(members, false)));
	}

	public static void track(
			BlockEntity source,
			Function<BlockEntity, List<BlockEntity>> storage,
			Function<BlockEntity, ? extends Collection<UUID>> relatedSubLevels,
			Predicate<BlockEntity> enabled,
			BiFunction<BlockEntity, List<BlockEntity>, List<Partition<BlockEntity>>> partitions) {
		// Null arguments, level-less sources and client-side sources are ignored without error.
		if (source == null || storage == null || relatedSubLevels == null || enabled == null || partitions == null
				|| source.getLevel() == null || source.getLevel().isClientSide) return;
		// Only a newly seen source bumps the revision. Re-tracking a known source replaces its
		// adapter without invalidating, so cached topologies keep the old adapter's results until
		// the tick window runs out.
		if (!SOURCES.containsKey(source)) invalidate();
		SOURCES.put(source, new Source(storage, relatedSubLevels, enabled, partitions));
	}

	public static void invalidate() {
		TOPOLOGIES.clear();
		revision++;
	}

	public static void untrack(BlockEntity source) {
		// Invalidates only when the source was actually tracked.
		if (source != null && SOURCES.remove(source) != null) invalidate();
	}

	public static long revision() {
		return revision;
	}

	public static void clear(MinecraftServer server) {
		// Drops the sources of this server and those with no level, and removes this server's
		// cached topologies. The revision bump also makes every other server's cached topologies
		// stale.
		SOURCES.keySet().removeIf(source -> source.getLevel() == null || source.getLevel().getServer() == server);
		TOPOLOGIES.remove(server);
		revision++;
	}

	public static List<BlockEntity> connected(BlockEntity selected) {
		return connected(selected, Purpose.STORAGE);
	}

	/**
	 * Returns the component containing selected, or just selected's root when it is in no indexed
	 * partition. Members that are removed or unloaded at query time are filtered out of the cached
	 * list.
	 */
	public static List<BlockEntity> connected(BlockEntity selected, Purpose purpose) {
		if (!available(selected)) return List.of();
		Topology topology = current(selected, purpose);
		if (topology == null) return List.of();
		return topology.components().getOrDefault(key(selected), List.of(root(selected)))
				.stream().filter(ContainerStorageNetworks::available).toList();
	}

	private static Topology current(BlockEntity selected, Purpose purpose) {
		ServerLevel level = SableLevelApi.serverLevel(selected.getLevel());
		// A level that SableLevelApi cannot resolve to a server level yields no topology, which
		// callers turn into an empty result.
		if (level == null) return null;
		Map<Purpose, Topology> views = TOPOLOGIES.computeIfAbsent(
				level.getServer(), ignored -> new EnumMap<>(Purpose.class));
		Topology res = views.get(purpose);
		long time = level.getServer().getTickCount();
		// A cache entry whose stored tick is later than the current tick is treated as stale too.
		if (res != null && res.revision() == revision && time >= res.tick()
				&& time - res.tick() < REVALIDATE_TICKS) return res;
		res = topology(level, purpose);
		views.put(purpose, res);
		return res;
	}

	/**
	 * Looks up the same component as connected but without filtering it. The Routing is computed
	 * once per distinct member list and memoized in the topology, so it lasts until the next
	 * rebuild.
	 */
	static ContainerNetworkAccess.Routing routing(BlockEntity selected, Purpose purpose) {
		if (!available(selected)) return null;
		Topology topology = current(selected, purpose);
		if (topology == null) return null;
		List<BlockEntity> members = topology.components()
				.getOrDefault(key(selected), List.of(root(selected)));
		return topology.routes().computeIfAbsent(members, ContainerNetworkAccess::routing);
	}

	/**
	 * Builds a fresh topology: prunes removed sources, then for each available source on this
	 * server resolves its linked storage and splits it into partitions. All partitions feed the
	 * component index, and the per-source map keeps insertion order for the viewer query.
	 */
	private static Topology topology(ServerLevel level, Purpose purpose) {
		Map<BlockEntity, List<Partition<BlockEntity>>> networks = new LinkedHashMap<>();
		List<Partition<BlockEntity>> all = new ArrayList<>();
		SOURCES.keySet().removeIf(candidate -> candidate == null || candidate.isRemoved());
		// Iterates a snapshot, so SOURCES may change while adapter callbacks run without breaking
		// the loop.
		for (BlockEntity source : List.copyOf(SOURCES.keySet())) {
			if (!available(source) || source.getLevel().getServer() != level.getServer()) continue;
			Source adapter = SOURCES.get(source);
			// The enabled predicate applies only to STORAGE; logistics topologies include every
			// source.
			if (purpose == Purpose.STORAGE && !adapter.enabled().test(source)) continue;
			List<BlockEntity> linked = linkedStorage(
					source, SableLevelApi.serverLevel(source.getLevel()));
			List<Partition<BlockEntity>> partitions = purpose.partitions(
					linked, true, members -> adapter.partitions().apply(source, members));
			networks.put(source, partitions);
			all.addAll(partitions);
		}
		return new Topology(
				level.getServer().getTickCount(), revision,
				StorageNetworkIndex.build(all, ContainerStorageNetworks::key), networks, new LinkedHashMap<>());
	}

	/**
	 * Player-specific query that is always STORAGE and never cached. Networks whose source the
	 * viewer cannot access are skipped, and inaccessible members are dropped before re-indexing. A
	 * component can therefore split where a hidden container joined two groups.
	 */
	public static List<BlockEntity> connected(BlockEntity selected, ServerPlayer viewer) {
		if (selected == null || selected.getLevel() == null || viewer == null) return List.of();
		Topology topology = current(selected, Purpose.STORAGE);
		if (topology == null) return List.of();
		List<Partition<BlockEntity>> networks = new ArrayList<>();
		for (Map.Entry<BlockEntity, List<Partition<BlockEntity>>> network : topology.networks().entrySet()) {
			if (!accessible(network.getKey(), viewer)) continue;
			for (Partition<BlockEntity> partition : network.getValue())
				networks.add(new Partition<>(partition.members().stream()
						.filter(target -> accessible(target, viewer)).toList(), partition.isolated()));
		}
		// Returns nothing when the selected container itself is inaccessible, even if it appeared
		// in the rebuilt index.
		if (!accessible(selected, viewer)) return List.of();
		return StorageNetworkIndex.build(networks, ContainerStorageNetworks::key)
				.getOrDefault(key(selected), List.of(root(selected)));
	}

	/**
	 * Maps a source's storage list to root block entities, keeping only loaded targets on the same
	 * server. A target in another server level is kept only if DimensionalControlAccess allows
	 * remote storage. In the same level, a target in a different containing sub-level is kept only
	 * when both ids are non-null and the target's id is among the source's related sub-levels. A
	 * matching id, including both null, always keeps the target.
	 */
	private static List<BlockEntity> linkedStorage(BlockEntity source, ServerLevel level) {
		Source adapter = SOURCES.get(source);
		UUID sourceId = SableLevelApi.containingId(source);
		Set<UUID> related = null;
		List<BlockEntity> storage = new ArrayList<>();
		for (BlockEntity target : adapter.storage().apply(source)) {
			if (!available(target) || target.getLevel().getServer() != level.getServer()) continue;
			UUID targetId = SableLevelApi.containingId(target);
			if (SableLevelApi.serverLevel(target.getLevel()) != level) {
				if (!DimensionalControlAccess.remoteStorageAllowed(source, sourceId, targetId)) continue;
				storage.add(root(target));
				continue;
			}
			if (!Objects.equals(sourceId, targetId)) {
				if (sourceId == null || targetId == null) continue;
				if (related == null) {
					// Related sub-levels are fetched lazily, at most once per call; a null
					// collection counts as empty and null ids are discarded.
					Collection<UUID> ids = adapter.relatedSubLevels().apply(source);
					related = ids == null ? Set.of() : ids.stream()
							.filter(Objects::nonNull).collect(Collectors.toSet());
				}
				if (!related.contains(targetId)) continue;
			}
			storage.add(root(target));
		}
		return List.copyOf(storage);
	}

	/**
	 * Accessible means available and granted local access by WorldAccessPolicy at the target's
	 * server level, containing sub-level and position.
	 */
	private static boolean accessible(BlockEntity target, ServerPlayer viewer) {
		return available(target) && WorldAccessPolicy.canAccessLocal(
				viewer,
				SableLevelApi.serverLevel(target.getLevel()),
				SableLevelApi.containingId(target),
				target.getBlockPos());
	}

	/**
	 * Targets in the same server level and sub-level that map to the same canonical position from
	 * ContainerStorageIdentity share a key.
	 */
	private static Key key(BlockEntity target) {
		return new Key(
				SableLevelApi.serverLevel(target.getLevel()),
				SableLevelApi.containingId(target),
				ContainerStorageIdentity.position(target.getLevel(), target.getBlockPos()));
	}

	/**
	 * Resolves to the block entity at the canonical position when that position is loaded and
	 * holds one; otherwise returns the target unchanged.
	 */
	private static BlockEntity root(BlockEntity target) {
		BlockPos pos = ContainerStorageIdentity.position(target.getLevel(), target.getBlockPos());
		if (!WorkerContainerAccess.isLoaded(target.getLevel(), pos)) return target;
		BlockEntity root = LoadedBlockEntities.get(target.getLevel(), pos);
		return root == null ? target : root;
	}

	/**
	 * A target counts only while it is not removed, is on the server side and its position is
	 * loaded.
	 */
	private static boolean available(BlockEntity target) {
		return target != null && !target.isRemoved()
				&& target.getLevel() != null && !target.getLevel().isClientSide
				&& WorkerContainerAccess.isLoaded(target.getLevel(), target.getBlockPos());
	}

	private record Source(
			Function<BlockEntity, List<BlockEntity>> storage,
			Function<BlockEntity, ? extends Collection<UUID>> relatedSubLevels,
			Predicate<BlockEntity> enabled,
			BiFunction<BlockEntity, List<BlockEntity>, List<Partition<BlockEntity>>> partitions) {
	}

	private record Key(ServerLevel level, UUID subLevelId, BlockPos pos) {
	}

	/**
	 * The routes map starts empty and is filled lazily by routing.
	 */
	private record Topology(
			long tick,
			long revision,
			Map<Key, List<BlockEntity>> components,
			Map<BlockEntity, List<Partition<BlockEntity>>> networks,
			Map<List<BlockEntity>, ContainerNetworkAccess.Routing> routes) {
	}
}
