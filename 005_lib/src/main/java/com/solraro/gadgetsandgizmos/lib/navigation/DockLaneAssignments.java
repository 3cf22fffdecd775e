/*
 * Keeps one lane lease per dock request, so that a ship keeps its approach or departure lane from
 * tick to tick instead of replanning it. Each lease stores its control points along with the dock
 * frame (tip, facing, up) they were measured in, and re-expresses them whenever the dock frame
 * moves. The approach and departure methods reuse a retained lease while it is committed or still
 * clear, and otherwise ask DockTrafficGeometry or DockingDeparturePlan for a new lane and install
 * it. The world hulls that ships report become obstacles for the other requests at the same dock.
 * A lease that is not refreshed for more than 100 ticks expires, and every change reports the
 * affected dock's UUID to the callback.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import com.solraro.gadgetsandgizmos.lib.geometry.BoxSegmentIntersection;
import com.solraro.gadgetsandgizmos.lib.shipping.ShipDockScheduler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DockLaneAssignments {
	/**
	 * Leases by request key; at most one per request, and it names a single dock.
	 */
	private final Map<ShipDockScheduler.RequestKey, Lease> leases = new HashMap<>();
	/**
	 * Last world hull reported by each request. It is removed together with the lease on release,
	 * expiry and clear, so other requests only ever avoid ships that hold a lease.
	 */
	private final Map<ShipDockScheduler.RequestKey, List<AABB>> occupiedHulls = new HashMap<>();
	/**
	 * Receives each dock UUID whose set of lanes changed. It is called while this object's lock is
	 * held.
	 */
	private final Consumer<UUID> changed;
	/**
	 * Earliest tick at which some lease can go stale, computed as lease tick + 101. For example, a
	 * lease seen at tick 50 sets this to 151, and at tick 151 its age of 101 exceeds 100.
	 */
	private long nextExpiry = Long.MAX_VALUE;
	/**
	 * Tick of the last full scan. If the clock moves back below it, expire scans again instead of
	 * taking the shortcut.
	 */
	private long lastExpiry = Long.MIN_VALUE;

	public DockLaneAssignments() { this(ignored -> {}); }

	public DockLaneAssignments(final Consumer<UUID> changed) { this.changed = Objects.requireNonNull(changed); }

	/**
	 * Drops stale leases unless the predicate still reports their request as active; active leases
	 * are refreshed to this tick instead.
	 */
	public synchronized void expire(final long tick, final Predicate<ShipDockScheduler.RequestKey> active) {
		// No lease can be stale before nextExpiry, so calls inside the window cost nothing.
		if (tick >= this.lastExpiry && tick < this.nextExpiry)
			return;
		this.lastExpiry = tick;
		final Set<UUID> expired = new HashSet<>();
		this.leases.entrySet().removeIf(entry -> {
			// A lease counts as stale when its tick lies in the future, which happens after a
			// clock reset, or when it is more than 100 ticks old.
			if (tick < entry.getValue().tick() || tick - entry.getValue().tick() > 100L) {
				if (active.test(entry.getKey())) {
					entry.setValue(entry.getValue().seen(tick));
					return false;
				}
				this.occupiedHulls.remove(entry.getKey());
				expired.add(entry.getValue().dock());
				return true;
			}
			return false;
		});
		// Recomputed from the remaining leases, because removing the oldest lease can only move
		// the minimum later.
		this.nextExpiry = Long.MAX_VALUE;
		for (final Lease lease : this.leases.values())
			this.nextExpiry = Math.min(this.nextExpiry, lease.tick() + 101L);
		// Notifications run after removeIf has finished. The set reports a dock once even when
		// several of its leases expired.
		expired.forEach(this.changed);
	}

	/**
	 * Stores a lease and notifies only on changes that matter to the lanes: a new lease, another
	 * dock, a change of direction or new controls. Refreshing the tick or commitment alone stays
	 * silent. When the dock changes, both the old and the new dock are notified.
	 */
	private void put(final ShipDockScheduler.RequestKey owner, final Lease lease) {
		final Lease previous = this.leases.put(owner, lease);
		// Only ever lowers the bound. A later bound left here is corrected by the next full scan
		// in expire.
		this.nextExpiry = Math.min(this.nextExpiry, lease.tick() + 101L);
		if (previous == null || !previous.dock().equals(lease.dock()) || previous.departing() != lease.departing() || !previous.controls().equals(lease.controls())) {
			if (previous != null && !previous.dock().equals(lease.dock()))
				this.changed.accept(previous.dock());
			this.changed.accept(lease.dock());
		}
	}

	public record Assignment(UUID dockId, UUID laneId, boolean departing, List<Vec3> controls) {
		public Assignment { controls = List.copyOf(controls); }
	}

	/**
	 * Returns the controls as stored in the lease's own frame, without re-projecting them onto the
	 * current dock pose.
	 */
	public synchronized Optional<Assignment> assignment(final ShipDockScheduler.RequestKey owner) {
		final Lease lease = this.leases.get(owner);
		return lease == null ? Optional.empty() : Optional.of(new Assignment(lease.dock(), lease.laneId(), lease.departing(), lease.controls()));
	}

	/**
	 * Chooses an approach lane without changing any state. A retained approach lease at the same
	 * dock is moved into the current frame and kept if possible; otherwise a fresh lane is
	 * assessed against the live obstacles plus the hulls of the dock's other leaseholders.
	 */
	public synchronized DockTrafficGeometry.Assessment preview(final ShipDockScheduler.RequestKey owner, final UUID dock,
			final DockingApproachPath path, final Vec3 tip, final Vec3 facing, final Vec3 up, final Vec3 position,
			final List<AABB> hull, final Collection<DockTrafficGeometry.Obstacle> obstacles,
			final DockTrafficGeometry.Traffic traffic, final long tick) {
		final Lease retained = this.leases.get(owner);
		if (retained != null && retained.dock().equals(dock) && !retained.departing()) {
			final List<Vec3> controls = retained.controls(tip, facing, up);
			final UUID blocker = DockTrafficGeometry.blocker(controls, hull, this.obstacles(owner, dock, obstacles));
			// A committed lease is kept even when blocked, and its blocker is reported in the
			// result. An uncommitted lease is kept only with no blocker and zero traffic cost.
			// This blocker check sees the live obstacles plus the hulls of the dock's other leaseholders.
			if (retained.committed() || blocker == null && DockTrafficGeometry.trafficCost(controls, hull, traffic) == 0.0)
				return new DockTrafficGeometry.Assessment(controls, path.distance(), blocker);
		}
		return DockTrafficGeometry.assessLane(path, tip, facing, up, position, hull,
				this.obstacles(owner, dock, obstacles), traffic);
	}

	public synchronized DockTrafficGeometry.Assessment approach(final ShipDockScheduler.RequestKey owner, final UUID dock,
			final DockingApproachPath path, final Vec3 tip, final Vec3 facing, final Vec3 up, final Vec3 position,
			final List<AABB> hull, final Collection<DockTrafficGeometry.Obstacle> obstacles,
			final DockTrafficGeometry.Traffic traffic, final boolean committed, final long tick) {
		return this.approach(owner, dock, path, tip, facing, up, position, hull, obstacles, traffic, committed, tick, null);
	}

	/**
	 * Runs preview, then records the result. If preview kept the retained lane, the lease is
	 * re-anchored to the new frame. Otherwise a new lease is installed only when the lane is
	 * reachable and unblocked; in every other case the previous lease stays as it was.
	 */
	public synchronized DockTrafficGeometry.Assessment approach(final ShipDockScheduler.RequestKey owner, final UUID dock,
			final DockingApproachPath path, final Vec3 tip, final Vec3 facing, final Vec3 up, final Vec3 position,
			final List<AABB> hull, final Collection<DockTrafficGeometry.Obstacle> obstacles,
			final DockTrafficGeometry.Traffic traffic, final boolean committed, final long tick,
			final List<AABB> worldHull) {
		final DockTrafficGeometry.Assessment selected = this.preview(owner, dock, path, tip, facing, up, position,
				hull, obstacles, traffic, tick);
		final Lease retained = this.leases.get(owner);
		// The retained lane counts as kept when the selected controls equal the retained controls
		// moved into this frame.
		if (retained != null && retained.dock().equals(dock) && !retained.departing() && selected.controls()
				.equals(retained.controls(tip, facing, up))) {
			// Keeps the lane id and extra flag, and moves laneControls into the new frame as well.
			// Commitment only ever turns on.
			this.put(owner, new Lease(dock, retained.laneId(), new Frame(tip, facing, up), selected.controls(), hull,
					null, false, retained.committed() || committed, tick, retained.extra(),
					retained.laneControls().stream()
							.map(point -> retained.frame().move(point, new Frame(tip, facing, up))).toList()));
			if (worldHull != null)
				this.observeHull(owner, worldHull);
			return selected;
		}
		if (selected.reachable() && selected.blocker() == null)
			this.install(owner, lease(dock, path, tip, facing, up, selected.controls(), hull, null, false,
					committed, tick), worldHull);
		return selected;
	}

	public synchronized Optional<DockingDeparturePlan> departure(final ShipDockScheduler.RequestKey owner,
			final UUID dock, final DockingApproachPath path, final Vec3 tip, final Vec3 facing, final Vec3 up,
			final Vec3 arrival, final List<AABB> hull, final Collection<DockTrafficGeometry.Obstacle> obstacles,
			final DockTrafficGeometry.Traffic traffic, final double braking, final long tick) {
		return this.departure(owner, dock, path, tip, facing, up, arrival, hull, obstacles, traffic, braking, tick,
				null);
	}

	public synchronized Optional<DockingDeparturePlan> departure(final ShipDockScheduler.RequestKey owner,
			final UUID dock, final DockingApproachPath path, final Vec3 tip, final Vec3 facing, final Vec3 up,
			final Vec3 arrival, final List<AABB> hull, final Collection<DockTrafficGeometry.Obstacle> obstacles,
			final DockTrafficGeometry.Traffic traffic, final double braking, final long tick,
			final List<AABB> worldHull) {
		// Observed first, because a hull that has left an extra lane releases the lease before it
		// is reused.
		if (worldHull != null)
			this.observeHull(owner, worldHull);
		final Lease retained = this.leases.get(owner);
		final List<DockTrafficGeometry.Obstacle> occupied = this.obstacles(owner, dock, obstacles);
		if (retained != null && retained.dock().equals(dock) && retained.departing()) {
			// Rebuilds the retained departure in the current frame, including its stored clearance
			// point.
			final DockingDeparturePlan plan = new DockingDeparturePlan(tip, facing.normalize(), up,
					retained.frame().move(retained.clearance(), new Frame(tip, facing, up)),
					retained.controls(tip, facing, up));
			final boolean blocked = plan.departureBlocker(hull, occupied, traffic, braking) != null;
			// A committed departure never falls back to a new plan: while blocked it returns empty
			// but keeps its lease.
			if (retained.committed()) {
				if (blocked)
					return Optional.empty();
				this.put(owner, retained.seen(tick));
				return Optional.of(plan);
			}
			// An uncommitted departure is kept only if it is unblocked and its exit has zero
			// traffic cost; otherwise a new plan is selected below.
			if (!blocked && DockTrafficGeometry.trafficCost(plan.exitControls(), hull, traffic) == 0.0) {
				this.put(owner, retained.seen(tick));
				return Optional.of(plan);
			}
		}
		final Optional<DockingDeparturePlan> selected = DockingDeparturePlan.selectReady(path, tip, facing, up,
				arrival, hull, occupied, traffic, braking);
		// New departure leases always start uncommitted. retain or a later approach can commit
		// them.
		selected.ifPresent(plan -> this.install(owner, lease(dock, path, tip, facing, up, plan.exitControls(),
				hull, plan.clearancePoint(), true, false, tick), worldHull));
		return selected;
	}

	/**
	 * Refreshes the tick and makes the commitment sticky. Geometry is unchanged, so put sends no
	 * notification.
	 */
	public synchronized void retain(final ShipDockScheduler.RequestKey owner, final boolean committed, final long tick) {
		final Lease lease = this.leases.get(owner);
		if (lease != null)
			this.put(owner, new Lease(lease.dock(), lease.laneId(), lease.frame(), lease.controls(), lease.hull(),
					lease.clearance(), lease.departing(), lease.committed() || committed, tick, lease.extra(),
					lease.laneControls()));
	}

	public synchronized void observeHull(final ShipDockScheduler.RequestKey owner, final List<AABB> worldHull) {
		final Lease lease = this.leases.get(owner);
		if (lease == null)
			return;
		// A lease on an extra lane (lane index above 0) lasts only while the reported hull still
		// touches that lane's waypoints. An empty hull never touches it, so the lease is released.
		if (lease.extra() && !overlapsLane(lease, worldHull))
			this.release(owner);
		else
			this.occupiedHulls.put(owner, List.copyOf(worldHull));
	}

	/**
	 * Applies the same lane check as observeHull before storing, so a ship that is already off an
	 * extra lane never takes it. release also drops any earlier lease of this owner.
	 */
	private void install(final ShipDockScheduler.RequestKey owner, final Lease lease, final List<AABB> worldHull) {
		if (worldHull != null && lease.extra() && !overlapsLane(lease, worldHull)) {
			this.release(owner);
			return;
		}
		this.put(owner, lease);
		if (worldHull != null)
			this.observeHull(owner, worldHull);
	}

	/**
	 * Treats each lease hull box as an offset from a lane point. The expanded box holds every
	 * point where that offset box would overlap the occupied box, so a lane segment crossing it
	 * means contact. A lane with fewer than two points never overlaps.
	 */
	private static boolean overlapsLane(final Lease lease, final List<AABB> worldHull) {
		if (worldHull.isEmpty())
			return false;
		for (final AABB occupied : worldHull)
			for (final AABB hull : lease.hull()) {
				final AABB expanded = new AABB(occupied.minX - hull.maxX, occupied.minY - hull.maxY,
						occupied.minZ - hull.maxZ, occupied.maxX - hull.minX, occupied.maxY - hull.minY,
						occupied.maxZ - hull.minZ);
				for (int index = 1; index < lease.laneControls().size(); index++)
					if (BoxSegmentIntersection.intersects(expanded, lease.laneControls().get(index - 1),
							lease.laneControls().get(index)))
						return true;
			}
		return false;
	}

	/**
	 * Builds a lease from freshly chosen controls. For an extra lane, laneControls are the network
	 * lane's own waypoints; for lane 0 they are the controls themselves.
	 */
	private static Lease lease(final UUID dock, final DockingApproachPath path, final Vec3 tip, final Vec3 facing,
			final Vec3 up, final List<Vec3> controls, final List<AABB> hull, final Vec3 clearance,
			final boolean departing, final boolean committed, final long tick) {
		final UUID laneId = laneId(path, tip, facing, up, controls);
		final SplinePathNetwork network = path.worldLaneLayout(tip, facing, up);
		final boolean extra = DockingApproachLanes.laneIndex(network, laneId) > 0;
		final List<Vec3> lane = extra ? network.spline(laneId).waypoints() : controls;
		return new Lease(dock, laneId, new Frame(tip, facing, up), controls, hull, clearance, departing,
				committed, tick, extra, lane);
	}

	/**
	 * Notifies only when a lease was actually removed.
	 */
	public synchronized void release(final ShipDockScheduler.RequestKey owner) {
		final Lease previous = this.leases.remove(owner);
		this.occupiedHulls.remove(owner);
		if (previous != null)
			this.changed.accept(previous.dock());
	}

	public synchronized void clear() {
		// Docks are collected before clearing, so each affected dock is notified exactly once.
		final List<UUID> docks = this.leases.values().stream().map(Lease::dock).distinct().toList();
		this.leases.clear();
		this.occupiedHulls.clear();
		this.nextExpiry = Long.MAX_VALUE;
		docks.forEach(this.changed);
	}

	/**
	 * Live obstacles plus the observed hull of every other request holding a lease at the same
	 * dock. Requests with no hull or an empty hull add nothing.
	 */
	private List<DockTrafficGeometry.Obstacle> obstacles(final ShipDockScheduler.RequestKey owner, final UUID dock,
			final Collection<DockTrafficGeometry.Obstacle> live) {
		final List<DockTrafficGeometry.Obstacle> result = new ArrayList<>(live);
		for (final Map.Entry<ShipDockScheduler.RequestKey, Lease> entry : this.leases.entrySet()) {
			final Lease lease = entry.getValue();
			if (!entry.getKey().equals(owner) && lease.dock().equals(dock)) {
				final List<AABB> occupied = this.occupiedHulls.get(entry.getKey());
				if (occupied != null && !occupied.isEmpty())
					result.add(new DockTrafficGeometry.Obstacle(entry.getKey().ownerId(), occupied));
			}
		}
		return result;
	}

	/**
	 * Uses the lane id of the network path the controls follow. Controls that match no lane get a
	 * name-based UUID made from their text, so identical control lists get identical ids; an empty
	 * spline gets a fixed UUID.
	 */
	private static UUID laneId(final DockingApproachPath path, final Vec3 tip, final Vec3 facing, final Vec3 up,
			final List<Vec3> controls) {
		final WaypointSpline spline = WaypointSpline.of(controls);
		if (spline.isEmpty())
			return new UUID(0L, 0L);
		return DockTrafficGeometry.laneCursor(path.worldLaneLayout(tip, facing, up), new SplineRouteTraversal(spline, false))
				.map(DockTrafficGeometry.LaneCursor::pathId)
				.orElseGet(() -> UUID.nameUUIDFromBytes(controls.toString().getBytes(StandardCharsets.UTF_8)));
	}

	private record Lease(UUID dock, UUID laneId, Frame frame, List<Vec3> controls, List<AABB> hull,
			Vec3 clearance, boolean departing, boolean committed, long tick, boolean extra, List<Vec3> laneControls) {
		/**
		 * The lists are copied, so later changes to the caller's lists do not reach a stored
		 * lease.
		 */
		private Lease {
			controls = List.copyOf(controls);
			hull = List.copyOf(hull);
			laneControls = List.copyOf(laneControls);
		}

		/**
		 * The same lease stamped with a new tick. Used to refresh a lease without touching its
		 * geometry.
		 */
		private Lease seen(final long tick) {
			return new Lease(this.dock, this.laneId, this.frame, this.controls, this.hull, this.clearance,
					this.departing, this.committed, tick, this.extra, this.laneControls);
		}

		/**
		 * The stored controls re-expressed relative to the given dock pose.
		 */
		private List<Vec3> controls(final Vec3 tip, final Vec3 facing, final Vec3 up) {
			final Frame next = new Frame(tip, facing, up);
			return this.controls.stream().map(point -> this.frame.move(point, next)).toList();
		}
	}

	/**
	 * Orthonormal basis at the dock tip: the normalized facing, up with its facing component
	 * removed, and side as facing × vertical.
	 */
	private record Frame(Vec3 tip, Vec3 facing, Vec3 up) {
		private Vec3 vertical() {
			return this.up.subtract(this.facing.normalize().scale(this.up.dot(this.facing.normalize()))).normalize();
		}
		private Vec3 side() { return this.facing.normalize().cross(this.vertical()).normalize(); }
		/**
		 * Splits the point's offset from the old tip along the old side, vertical and facing axes,
		 * then rebuilds it on the new axes. Example: old tip (0,0,0) facing +Z up +Y and point
		 * (0,0,5), new tip (10,0,0) facing +X up +Y; the offset of 5 along facing gives (15,0,0).
		 */
		private Vec3 move(final Vec3 point, final Frame next) {
			// Identical frames return the point itself, with no rounding drift.
			if (this.equals(next))
				return point;
			final Vec3 offset = point.subtract(this.tip);
			return next.tip().add(next.side().scale(offset.dot(this.side())))
					.add(next.vertical().scale(offset.dot(this.vertical())))
					.add(next.facing().normalize().scale(offset.dot(this.facing.normalize())));
		}
	}
}
