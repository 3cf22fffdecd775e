/*
 * Predicts which chunks moving regions will sweep through over the next two seconds and keeps them
 * loaded with expiring region tickets. A caller takes a Lease for a level and calls synchronize
 * with its current regions, normally once per tick. The lease recomputes the wanted chunks every
 * few ticks through desiredChunks and sweptEntry, then adds or renews tickets in order of how soon
 * each chunk is reached. All leases on one level share a LoadBudget, which caps ticket writes, new
 * loads and loaded checks per tick across every caller. close drops the lease's tickets and its
 * pending loads.
 */
package com.solraro.gadgetsandgizmos.lib.discovery;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MovingChunkResidency {

	/**
	 * Ticket lifetime in ticks; REFRESH_TICKS (28) is below it, so a chunk that stays wanted is
	 * renewed before its ticket lapses.
	 */
	private static final int TICKET_LIFETIME = 40;
	private static final TicketType<UUID> PREFETCH_TICKET = TicketType.create(
			"gadgetsngizmos_moving_terrain", Comparator.naturalOrder(), TICKET_LIFETIME
	);
	/**
	 * Caps both the chunk box of a single region (larger boxes skip the region) and the size of
	 * the final desired set.
	 */
	private static final int MAX_CHUNKS = 256;
	private static final int REFRESH_TICKS = 28;
	private static final int PREDICTION_INTERVAL = 3;
	private static final int LOADED_RECHECK_TICKS = 8;
	private static final double LOOKAHEAD_SECONDS = 2.0;
	private static final double MAX_LOOKAHEAD = 64.0;
	private static final double TERRAIN_MARGIN = 16.0;
	/**
	 * One budget per level, weakly keyed so it goes away with the level; creation is synchronized
	 * in the Lease constructor.
	 */
	private static final Map<ServerLevel, LoadBudget> LEVEL_BUDGETS = new WeakHashMap<>();

	private MovingChunkResidency() {}

	public static Lease lease(ServerLevel level) {
		if (level == null)
			throw new IllegalArgumentException("A terrain lease requires a server level");
		return new Lease(level);
	}

	/**
	 * Example: bounds X 0..10, velocity.x 8 gives dx 16, so minX = floor(0 - 16) >> 4 = -1 and
	 * maxX = floor(10 + 16 + 16) >> 4 = 2, covering chunks -1..2 on X.
	 */
	static Set<ChunkPos> desiredChunks(Collection<Region> regions) {
		Map<ChunkPos, Double> candidates = new LinkedHashMap<>();
		if (regions == null)
			return Set.of();
		for (Region region : regions) {
			if (region == null || region.bounds() == null || region.velocity() == null)
				continue;
			AABB bounds = region.bounds();
			Vec3 velocity = region.velocity();
			// Skips regions with non-finite values and regions moving no more than 0.05 on both X
			// and Z.
			if (!Double.isFinite(bounds.minX) || !Double.isFinite(bounds.maxX)
					|| !Double.isFinite(bounds.minZ) || !Double.isFinite(bounds.maxZ)
					|| !Double.isFinite(velocity.x) || !Double.isFinite(velocity.z)
					|| (Math.abs(velocity.x) <= 0.05 && Math.abs(velocity.z) <= 0.05))
				continue;

			double dx = Mth.clamp(velocity.x * LOOKAHEAD_SECONDS, -MAX_LOOKAHEAD, MAX_LOOKAHEAD);
			double dz = Mth.clamp(velocity.z * LOOKAHEAD_SECONDS, -MAX_LOOKAHEAD, MAX_LOOKAHEAD);
			int minX = Mth.floor(bounds.minX + Math.min(0.0, dx) - TERRAIN_MARGIN) >> 4;
			int maxX = Mth.floor(bounds.maxX + Math.max(0.0, dx) + TERRAIN_MARGIN) >> 4;
			int minZ = Mth.floor(bounds.minZ + Math.min(0.0, dz) - TERRAIN_MARGIN) >> 4;
			int maxZ = Mth.floor(bounds.maxZ + Math.max(0.0, dz) + TERRAIN_MARGIN) >> 4;
			// The product is taken in long so huge boxes cannot overflow, and a box over
			// MAX_CHUNKS drops the whole region instead of truncating it.
			long count = ((long) maxX - minX + 1L) * ((long) maxZ - minZ + 1L);
			if (count <= 0L || count > MAX_CHUNKS)
				continue;

			for (int x = minX; x <= maxX; x++) {
				for (int z = minZ; z <= maxZ; z++) {
					double entry = sweptEntry(bounds, dx, dz, x, z);
					// When several regions reach one chunk, merge keeps the earliest entry
					// fraction.
					if (Double.isFinite(entry))
						candidates.merge(new ChunkPos(x, z), entry, Math::min);
				}
			}
			// Stops reading more regions once 512 candidates exist, which bounds the sort below.
			if (candidates.size() >= MAX_CHUNKS * 2)
				break;
		}
		Set<ChunkPos> desired = new LinkedHashSet<>();
		// Keeps the 256 soonest-reached chunks, and the LinkedHashSet keeps that order so
		// synchronize spends its limited budget on the nearest chunks first.
		candidates.entrySet().stream()
				.sorted(Map.Entry.comparingByValue())
				.limit(MAX_CHUNKS)
				.forEach(candidate -> desired.add(candidate.getKey()));
		return desired;
	}

	/** Fraction of the lookahead at which the margin-expanded bounds first reach the chunk, or NaN if never. */
	private static double sweptEntry(AABB bounds, double dx, double dz, int chunkX, int chunkZ) {
		double nearX = chunkX * 16.0 - bounds.maxX - TERRAIN_MARGIN;
		double farX = (chunkX + 1) * 16.0 - bounds.minX + TERRAIN_MARGIN;
		double nearZ = chunkZ * 16.0 - bounds.maxZ - TERRAIN_MARGIN;
		double farZ = (chunkZ + 1) * 16.0 - bounds.minZ + TERRAIN_MARGIN;
		// On an axis with no motion, the expanded box must already overlap the chunk on that axis.
		if ((dx == 0.0 && (nearX > 0.0 || farX < 0.0))
				|| (dz == 0.0 && (nearZ > 0.0 || farZ < 0.0)))
			return Double.NaN;

		double enterX = dx == 0.0 ? 0.0 : Math.min(nearX / dx, farX / dx);
		double leaveX = dx == 0.0 ? 1.0 : Math.max(nearX / dx, farX / dx);
		double enterZ = dz == 0.0 ? 0.0 : Math.min(nearZ / dz, farZ / dz);
		double leaveZ = dz == 0.0 ? 1.0 : Math.max(nearZ / dz, farZ / dz);
		// Chunks the box already overlaps report 0, and entries past the full lookahead (over 1)
		// give NaN.
		double enter = Math.max(0.0, Math.max(enterX, enterZ));
		return enter <= Math.min(1.0, Math.min(leaveX, leaveZ)) ? enter : Double.NaN;
	}

	/**
	 * Per-level, per-tick limits shared by every lease: 12 ticket writes, 3 new loads, 24 loaded
	 * checks and 12 loads in flight.
	 */
	static final class LoadBudget {

		private static final int TICKET_WRITES = 12;
		private static final int NEW_LOADS = 3;
		private static final int IN_FLIGHT = 12;
		private static final int LOADED_CHECKS = 24;

		private final Map<ChunkPos, PendingLoad> loading = new LinkedHashMap<>();
		private long tick = Long.MIN_VALUE;
		private int writes;
		private int starts;
		private int checks;

		/**
		 * Only the first call in a tick resets the counters, so later leases in the same tick draw
		 * from what is left. A clock that goes backwards clears all pending loads. Loads that have
		 * completed or outlived the ticket lifetime stop counting as in flight.
		 */
		void begin(long now, Predicate<ChunkPos> loaded) {
			if (tick == now)
				return;
			if (now < tick)
				loading.clear();
			tick = now;
			checks = 0;
			starts = 0;
			writes = 0;
			loading.entrySet().removeIf(entry ->
				now - entry.getValue().started() > TICKET_LIFETIME
						|| loaded.test(entry.getKey())
			);
		}

		boolean canInspect() {
			return writes < TICKET_WRITES
					&& starts < NEW_LOADS
					&& checks < LOADED_CHECKS
					&& loading.size() < IN_FLIGHT;
		}

		void inspected() {
			checks++;
		}

		boolean pending(ChunkPos pos) {
			return loading.containsKey(pos);
		}

		/**
		 * A new load counts as both a start and a ticket write, and a chunk already pending is
		 * refused.
		 */
		boolean start(ChunkPos pos, UUID owner) {
			if (writes >= TICKET_WRITES
					|| starts >= NEW_LOADS
					|| loading.size() >= IN_FLIGHT
					|| pending(pos))
				return false;
			loading.put(pos, new PendingLoad(owner, tick));
			starts++;
			writes++;
			return true;
		}

		boolean renew() {
			if (writes >= TICKET_WRITES)
				return false;
			writes++;
			return true;
		}

		/**
		 * Frees the in-flight slots held by a closing lease.
		 */
		void closed(UUID owner) {
			loading.values().removeIf(load -> load.owner().equals(owner));
		}

		private record PendingLoad(UUID owner, long started) {}
	}

	/**
	 * Holds one caller's tickets. retained maps each chunk to the tick its ticket was last
	 * written, and loadedUntil suppresses rechecking an already loaded chunk for
	 * LOADED_RECHECK_TICKS.
	 */
	public static final class Lease implements AutoCloseable {

		private final ServerLevel level;
		private final UUID owner = UUID.randomUUID();
		private final LoadBudget budget;
		private final Map<ChunkPos, Long> retained = new LinkedHashMap<>();
		private final Map<ChunkPos, Long> loadedUntil = new LinkedHashMap<>();
		private Set<ChunkPos> desired = Set.of();
		private long predictedAt = Long.MIN_VALUE;
		private boolean closed;

		private Lease(ServerLevel level) {
			this.level = level;
			synchronized (LEVEL_BUDGETS) {
				this.budget = LEVEL_BUDGETS.computeIfAbsent(level, ignored -> new LoadBudget());
			}
		}

		public void synchronize(Collection<Region> regions) {
			if (closed)
				return;
			long tick = level.getGameTime();
			// Predicts again on the first call, after the clock goes backwards, or once
			// PREDICTION_INTERVAL ticks have passed, and otherwise reuses the last desired set.
			if (predictedAt == Long.MIN_VALUE || tick < predictedAt
					|| tick - predictedAt >= PREDICTION_INTERVAL) {
				if (tick < predictedAt)
					loadedUntil.clear();
				desired = desiredChunks(regions);
				// Forgets loaded-chunk marks for chunks that are no longer wanted.
				loadedUntil.keySet().retainAll(desired);
				predictedAt = tick;
			}

			// Entries older than the ticket lifetime, or written in the future, are treated as
			// gone and may be requested again.
			retained.entrySet().removeIf(entry ->
				tick < entry.getValue() || tick - entry.getValue() > TICKET_LIFETIME
			);
			if (desired.isEmpty())
				return;

			var chunks = level.getChunkSource();
			budget.begin(tick, chunk -> chunks.getChunkNow(chunk.x, chunk.z) != null);
			for (ChunkPos pos : desired) {
				Long requested = retained.get(pos);
				if (requested != null) {
					// An existing ticket is renewed only after REFRESH_TICKS, only when the chunk
					// is not still pending, and only if a write is left in the budget.
					if (tick - requested < REFRESH_TICKS || budget.pending(pos) || !budget.renew())
						continue;
				} else {
					if (!budget.canInspect() || budget.pending(pos)
							|| tick < loadedUntil.getOrDefault(pos, Long.MIN_VALUE))
						continue;
					budget.inspected();
					// A chunk that is already loaded needs no new load, so it is marked and
					// skipped for 8 ticks.
					if (chunks.getChunkNow(pos.x, pos.z) != null) {
						loadedUntil.put(pos, tick + LOADED_RECHECK_TICKS);
						continue;
					}
					if (!budget.start(pos, owner))
						continue;
				}

				// The ticket uses the lease's UUID as its key, which is what lets close remove
				// exactly this lease's tickets.
				chunks.addRegionTicket(PREFETCH_TICKET, pos, 0, owner);
				retained.put(pos, tick);
			}
		}

		@Override
		public void close() {
			if (closed)
				return;
			var chunks = level.getChunkSource();
			for (ChunkPos pos : retained.keySet())
				chunks.removeRegionTicket(PREFETCH_TICKET, pos, 0, owner);
			budget.closed(owner);
			retained.clear();
			loadedUntil.clear();
			desired = Set.of();
			closed = true;
		}
	}

	/**
	 * Velocity is scaled by LOOKAHEAD_SECONDS, and only its X and Z components are used.
	 */
	public record Region(AABB bounds, Vec3 velocity) {}
}
