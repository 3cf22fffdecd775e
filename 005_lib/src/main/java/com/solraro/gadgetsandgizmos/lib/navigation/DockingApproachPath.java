/*
 * Describes a docking approach: an axis distance, a smoothed corridor, a spline network, connector
 * splines and an optional lane layout, all stored in the dock's local frame. The capture methods
 * project world geometry into that frame, and the world methods map it back for a given tip,
 * facing and up vector. The routes methods find where the approach axis crosses the world network
 * and build arrival or departure routes from each crossing, adding lane-layout routes where they
 * apply. Frame transforms, axis crossings and cost-free route lists are memoised in per-thread,
 * access-ordered caches. Tag methods persist the data and restore it through the validating
 * constructor.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

public record DockingApproachPath(
	double distance,
	List<Vec3> corridor,
	SplinePathNetwork network,
	List<Connection> connections,
	SplinePathNetwork laneLayout
) {

	/**
	 * A connector spline anchored at a network junction, with control points in whatever frame the
	 * caller uses.
	 */
	public record Connection(UUID junction, List<Vec3> controls) {
		/**
		 * Rejects a null junction, more than MAX_POINTS controls, or any null or non-finite
		 * control, then keeps an immutable copy.
		 */
		public Connection {
			if (junction == null
				|| controls.size() > MAX_POINTS
				|| controls.stream().anyMatch(point -> !finite(point)))
				throw new IllegalArgumentException("Invalid connector spline");
			controls = List.copyOf(controls);
		}
	}

	public static final double DEFAULT_DISTANCE = 10.0;
	public static final int MAX_POINTS = 256;
	public static final DockingApproachPath DEFAULT = new DockingApproachPath(DEFAULT_DISTANCE, List.of());
	/**
	 * Each cache is a LinkedHashMap in access order, so its first key is always the least recently
	 * used entry and is the one evicted.
	 */
	private static final int MAX_CACHED_FRAMES = 16;
	private static final int MAX_CACHED_ROUTES = 16;
	private static final int MAX_CACHED_ROUTE_POINTS = 16_384;
	private static final ThreadLocal<LinkedHashMap<FrameKey, SplinePathNetwork>> WORLD_NETWORKS =
		ThreadLocal.withInitial(() -> new LinkedHashMap<>(MAX_CACHED_FRAMES, 0.75F, true));
	private static final ThreadLocal<LinkedHashMap<RouteKey, RouteSnapshot>> ROUTES =
		ThreadLocal.withInitial(() -> new LinkedHashMap<>(MAX_CACHED_ROUTES, 0.75F, true));
	private static final ThreadLocal<LinkedHashMap<CrossingKey, List<SplinePathNetwork.Snap>>> CROSSINGS =
		ThreadLocal.withInitial(() -> new LinkedHashMap<>(MAX_CACHED_FRAMES, 0.75F, true));

	/**
	 * Builds the network as a single linear path through the corridor points.
	 */
	public DockingApproachPath(double distance, List<Vec3> corridor) {
		this(distance, corridor, SplinePathNetwork.linear(corridor));
	}

	public DockingApproachPath(double distance, List<Vec3> corridor, SplinePathNetwork network) {
		this(distance, corridor, network, List.of());
	}

	public DockingApproachPath(double distance, List<Vec3> corridor, SplinePathNetwork network, List<Connection> connections) {
		this(distance, corridor, network, connections, SplinePathNetwork.EMPTY);
	}

	/**
	 * Normalises every component: distance is clamped to [1, 256], and NaN or infinity becomes 10,
	 * so 300 becomes 256 and 0.2 becomes 1.
	 */
	public DockingApproachPath {
		distance = Double.isFinite(distance)
			? Math.max(1.0, Math.min(MAX_POINTS, distance))
			: DEFAULT_DISTANCE;
		network = network == null ? SplinePathNetwork.linear(corridor) : network;
		laneLayout = laneLayout == null ? SplinePathNetwork.EMPTY : laneLayout;
		// An empty lane layout is rebuilt from the network, so a layout can exist even when none
		// was passed in.
		if (laneLayout.isEmpty()) laneLayout = DockingApproachLanes.restoreLayout(network);
		// A non-empty network takes precedence: its first path becomes the corridor.
		if (!network.isEmpty()) corridor = network.points(network.paths().getFirst());
		// Non-finite points are dropped before truncating to MAX_POINTS, so invalid entries do not
		// use up the point budget.
		corridor = (corridor == null ? List.<Vec3>of() : corridor).stream()
			.filter(DockingApproachPath::finite)
			.limit(MAX_POINTS)
			.toList();
		// The corridor holds the spline's waypoints, not the raw input points. A result with fewer
		// than two points is cleared, because it cannot describe a path.
		corridor = WaypointSpline.of(corridor).waypoints();
		if (corridor.size() < 2) corridor = List.of();
		connections = connections == null ? List.of() : List.copyOf(connections);
		// Limits are at most 64 connectors and at most 256 controls across all of them. Every
		// junction must exist in the network, or construction fails.
		if (connections.size() > 64
			|| connections.stream().mapToInt(connection -> connection.controls().size()).sum() > MAX_POINTS)
			throw new IllegalArgumentException("Too many connector controls");
		for (var connection : connections) if (network.node(connection.junction()) == null)
			throw new IllegalArgumentException("Missing connector junction");
	}

	/**
	 * Projects the requested point onto the facing axis and clamps the result to [1, 256]. For
	 * example, tip (0,0,0), facing (0,0,2) and requested (3,1,5) give (0,0,5). Requested z = -4
	 * gives (0,0,1).
	 */
	public static Vec3 constrainTarget(Vec3 tip, Vec3 facing, Vec3 requested) {
		var axis = facing.normalize();
		double distance = finite(requested) ? requested.subtract(tip).dot(axis) : DEFAULT_DISTANCE;
		return tip.add(axis.scale(Math.max(1.0, Math.min(MAX_POINTS, distance))));
	}

	public boolean configured() {
		return network.routable();
	}

	public Vec3 target(Vec3 tip, Vec3 facing) {
		return tip.add(facing.normalize().scale(distance));
	}

	/**
	 * Treats the world points as one linear path.
	 */
	public static DockingApproachPath capture(
		Vec3 tip, Vec3 facing, Vec3 up, Vec3 worldTarget, List<Vec3> worldPoints
	) {
		return capture(tip, facing, up, worldTarget, SplinePathNetwork.linear(worldPoints));
	}

	public static DockingApproachPath capture(
		Vec3 tip, Vec3 facing, Vec3 up, Vec3 worldTarget, SplinePathNetwork worldNetwork
	) {
		return capture(tip, facing, up, worldTarget, worldNetwork, List.of());
	}

	public static DockingApproachPath capture(
		Vec3 tip, Vec3 facing, Vec3 up, Vec3 worldTarget, SplinePathNetwork worldNetwork, List<Connection> worldConnections
	) {
		// Builds an orthonormal basis. With forward (0,0,1) and up (0,1,0), lateral is (-1,0,0),
		// so local x points the opposite way from world x in that pose.
		var forward = facing.normalize();
		var vertical = vertical(forward, up);
		var lateral = forward.cross(vertical).normalize();
		// Convert world points into the dock's local frame (x = lateral, y = vertical, z = forward).
		var path = worldNetwork.transformed(point -> {
			var relative = point.subtract(tip);
			return new Vec3(relative.dot(lateral), relative.dot(vertical), relative.dot(forward));
		});
		// Connector controls use the same world-to-local projection as the network, so they stay
		// aligned with their junctions.
		var captured = worldConnections.stream()
			.map(connection -> new Connection(connection.junction(), connection.controls().stream()
				.map(point -> {
					var relative = point.subtract(tip);
					return new Vec3(relative.dot(lateral), relative.dot(vertical), relative.dot(forward));
				})
				.toList()))
			.toList();
		// The distance is the constrained target's offset along forward, so it is already within
		// [1, 256]. The corridor is left empty because the constructor derives it from the
		// network.
		return new DockingApproachPath(constrainTarget(tip, forward, worldTarget).subtract(tip).dot(forward),
			List.of(), path, captured);
	}

	/**
	 * Results are keyed by network, tip, facing and up. Vec3 records compare by value, so a
	 * repeated pose reuses the same transformed network instance.
	 */
	public SplinePathNetwork worldNetwork(Vec3 tip, Vec3 facing, Vec3 up) {
		var key = new FrameKey(network, tip, facing, up);
		var cache = WORLD_NETWORKS.get();
		var cached = cache.get(key);
		if (cached != null) return cached;
		var forward = facing.normalize();
		var vertical = vertical(forward, up);
		var lateral = forward.cross(vertical).normalize();
		var transformed = network.transformed(point -> tip
			.add(lateral.scale(point.x))
			.add(vertical.scale(point.y))
			.add(forward.scale(point.z)));
		// Evicts the least recently used frame before inserting, keeping at most 16 entries per
		// thread.
		if (cache.size() >= MAX_CACHED_FRAMES) cache.remove(cache.keySet().iterator().next());
		cache.put(key, transformed);
		return transformed;
	}

	/**
	 * Derives the connected network from the raw lanes using the up vector.
	 */
	public static DockingApproachPath captureLanes(
		Vec3 tip, Vec3 facing, Vec3 up, Vec3 worldTarget, SplinePathNetwork worldLanes
	) {
		return captureLanes(tip, facing, up, worldTarget, worldLanes,
			DockingApproachLanes.connected(worldLanes, up));
	}

	public static DockingApproachPath captureLanes(
		Vec3 tip, Vec3 facing, Vec3 up, Vec3 worldTarget, SplinePathNetwork worldLanes, SplinePathNetwork connectedLanes
	) {
		// Captures both networks with the same pose, so the layout and the connected network share
		// one local frame.
		var layout = capture(tip, facing, up, worldTarget, worldLanes);
		var connected = capture(tip, facing, up, worldTarget, connectedLanes);
		// Takes the distance and network from the connected capture, keeps the raw lanes as the
		// layout, and drops any connectors.
		return new DockingApproachPath(connected.distance(), connected.corridor, connected.network,
			List.of(), layout.network);
	}

	/**
	 * Unlike worldNetwork, this transform is not cached. With no layout it returns the cached
	 * world network itself.
	 */
	public SplinePathNetwork worldLaneLayout(Vec3 tip, Vec3 facing, Vec3 up) {
		if (laneLayout.isEmpty()) return worldNetwork(tip, facing, up);
		var forward = facing.normalize();
		var vertical = vertical(forward, up);
		var lateral = forward.cross(vertical).normalize();
		return laneLayout.transformed(point -> tip
			.add(lateral.scale(point.x))
			.add(vertical.scale(point.y))
			.add(forward.scale(point.z)));
	}

	public List<Vec3> worldCorridor(Vec3 tip, Vec3 facing, Vec3 up) {
		var forward = facing.normalize();
		var vertical = vertical(forward, up);
		var lateral = forward.cross(vertical).normalize();
		return corridor.stream()
			.map(point -> tip
				.add(lateral.scale(point.x))
				.add(vertical.scale(point.y))
				.add(forward.scale(point.z)))
			.toList();
	}

	public List<Connection> worldConnections(Vec3 tip, Vec3 facing, Vec3 up) {
		var forward = facing.normalize();
		var vertical = vertical(forward, up);
		var lateral = forward.cross(vertical).normalize();
		return connections.stream()
			.map(connection -> new Connection(connection.junction(), connection.controls().stream()
				.map(point -> tip
					.add(lateral.scale(point.x))
					.add(vertical.scale(point.y))
					.add(forward.scale(point.z)))
				.toList()))
			.toList();
	}

	public List<Vec3> route(Vec3 tip, Vec3 facing, Vec3 up, boolean departing) {
		return route(tip, facing, up, departing, null, null);
	}

	/**
	 * Selects one route from all candidates, optionally steered toward externalTarget. The cost
	 * function is adapted to read each route's controls. Returns an empty list when nothing can be
	 * chosen.
	 */
	public List<Vec3> route(
		Vec3 tip, Vec3 facing, Vec3 up, boolean departing,
		Vec3 externalTarget, ToDoubleFunction<List<Vec3>> trafficCost
	) {
		return SplinePathNetwork.selectPrimary(routes(tip, facing, up, departing, trafficCost),
				externalTarget, trafficCost == null ? null : route -> trafficCost.applyAsDouble(route.controls()))
			.map(SplinePathNetwork.Route::controls)
			.orElse(List.of());
	}

	public List<SplinePathNetwork.Route> routes(Vec3 tip, Vec3 facing, Vec3 up, boolean departing) {
		return routes(tip, facing, up, departing, null);
	}

	public List<SplinePathNetwork.Route> routes(
		Vec3 tip, Vec3 facing, Vec3 up, boolean departing, ToDoubleFunction<List<Vec3>> trafficCost
	) {
		// A network that is not routable yields no routes and fills no cache entries.
		if (!configured()) return List.of();
		var routes = new ArrayList<SplinePathNetwork.Route>();
		var worldNetwork = worldNetwork(tip, facing, up);
		// The key holds the world-space network, so the up vector is captured even though it is
		// not a key field.
		var key = new RouteKey(worldNetwork, laneLayout, tip, facing, distance, departing);
		// Only cost-independent results are cached.
		if (trafficCost == null) {
			var cached = ROUTES.get().get(key);
			if (cached != null) return cached.routes();
		}
		for (var crossing : crossings(worldNetwork, tip, facing)) {
			for (var resolution : routesAt(tip, facing, up, crossing, departing, trafficCost)) {
				var controls = new ArrayList<Vec3>();
				if (departing) {
					// Leave the dock straight along its axis until the crossing, then follow the network.
					controls.add(tip);
					// Departure controls step 0.5 along the axis until the crossing. A crossing
					// 1.6 away gives tip, 0.5, 1.0, 1.5, then the crossing itself, then the
					// network route.
					for (double distance = 0.5; distance < crossing.position().distanceTo(tip); distance += 0.5)
						controls.add(tip.add(facing.normalize().scale(distance)));
					controls.add(crossing.position());
					controls.addAll(resolution.controls());
				} else {
					controls.addAll(resolution.controls());
				}
				// Re-splines the full control list, so the stored points and length describe the
				// smoothed route, not the raw controls.
				var spline = WaypointSpline.of(controls);
				var points = spline.waypoints();
				// Priority is raised to at least the lane index of the crossed path, so routes
				// entering from an outer lane rank by that lane.
				routes.add(new SplinePathNetwork.Route(
					resolution.endpointId(), resolution.endpoint(), points, spline.length(),
					Math.max(resolution.priority(), DockingApproachLanes.laneIndex(worldNetwork, crossing.pathId()))));
			}
		}
		var immutable = List.copyOf(routes);
		if (trafficCost == null) retainRoutes(key, immutable);
		return immutable;
	}

	/**
	 * Starts from the world network's routes at the crossing. Lane routes are added only when the
	 * crossing lies on a lane with index above zero.
	 */
	public List<SplinePathNetwork.Route> routesAt(
		Vec3 tip, Vec3 facing, Vec3 up, SplinePathNetwork.Snap crossing, boolean departing, ToDoubleFunction<List<Vec3>> trafficCost
	) {
		var worldNetwork = worldNetwork(tip, facing, up);
		var routes = new ArrayList<>(worldNetwork.routesAt(crossing, departing, trafficCost));
		if (crossing != null && !laneLayout.isEmpty()) {
			var lanes = worldLaneLayout(tip, facing, up);
			if (DockingApproachLanes.laneIndex(lanes, crossing.pathId()) <= 0) return List.copyOf(routes);
			var projection = lanes.spline(crossing.pathId()).project(crossing.position());
			// The crossing must lie within 0.05 of the lane spline. Otherwise the lane segment
			// index would not match the crossing.
			if (!projection.found() || projection.distance() > .05) return List.copyOf(routes);
			var snapped = new SplinePathNetwork.Snap(crossing.pathId(), projection.segmentIndex(),
				projection.position(), null);
			// Add lane-layout routes that aren't already present.
			for (var route : lanes.routesAt(snapped, departing, trafficCost)) {
				// A route counts as a duplicate only when both its endpoint id and its exact
				// control list match.
				if (routes.stream().noneMatch(existing -> existing.endpointId().equals(route.endpointId())
					&& existing.controls().equals(route.controls()))) routes.add(route);
			}
			return List.copyOf(routes);
		}
		return List.copyOf(routes);
	}

	/**
	 * A single result larger than the whole point budget is returned to the caller but never
	 * cached.
	 */
	private static void retainRoutes(RouteKey key, List<SplinePathNetwork.Route> routes) {
		int points = routes.stream().mapToInt(route -> route.controls().size()).sum();
		if (points > MAX_CACHED_ROUTE_POINTS) return;
		var cache = ROUTES.get();
		int totalPoints = points;
		for (var cached : cache.values()) totalPoints += cached.points();
		// Evict least recently used entries until both the entry and point budgets fit.
		while (!cache.isEmpty()
			&& (cache.size() >= MAX_CACHED_ROUTES || totalPoints > MAX_CACHED_ROUTE_POINTS)) {
			var oldest = cache.keySet().iterator().next();
			totalPoints -= cache.remove(oldest).points();
		}
		cache.put(key, new RouteSnapshot(routes, points));
	}

	private record RouteSnapshot(List<SplinePathNetwork.Route> routes, int points) {}

	private record CrossingKey(SplinePathNetwork network, Vec3 tip, Vec3 facing, double distance) {}

	/**
	 * Memoises the approach axis's intersections with the network. The key includes this
	 * instance's distance, because a longer axis can reach more crossings.
	 */
	private List<SplinePathNetwork.Snap> crossings(
		SplinePathNetwork network, Vec3 tip, Vec3 facing
	) {
		var key = new CrossingKey(network, tip, facing, distance);
		var cache = CROSSINGS.get();
		var cached = cache.get(key);
		if (cached != null) return cached;
		var crossings = new DockingApproachAxis(tip, facing, distance).intersections(network);
		if (cache.size() >= MAX_CACHED_FRAMES) cache.remove(cache.keySet().iterator().next());
		cache.put(key, crossings);
		return crossings;
	}

	public CompoundTag toTag() {
		var tag = new CompoundTag();
		tag.putDouble("Distance", distance);
		// Always written as true, so fromTag skips the distance extension for single-path data
		// written here.
		tag.putBoolean("DetectionAxis", true);
		tag.put("Corridor", WaypointSplineData.points(corridor));
		tag.put("Network", network.toTag());
		// Lanes are omitted when empty, because fromTag rebuilds the same fallback through
		// restoreLayout.
		if (!laneLayout.isEmpty()) tag.put("Lanes", laneLayout.toTag());
		tag.put("Connections", connectionsTag(connections));
		return tag;
	}

	public static ListTag connectionsTag(List<Connection> connections) {
		var tags = new ListTag();
		for (var connection : connections) {
			var tag = new CompoundTag();
			tag.putUUID("Junction", connection.junction());
			tag.put("Points", WaypointSplineData.points(connection.controls()));
			tags.add(tag);
		}
		return tags;
	}

	/**
	 * Checks the running control total before reading each connector's points, so an oversized
	 * list fails early. The Connection constructor validates the rest.
	 */
	public static List<Connection> readConnections(ListTag tags) {
		if (tags.size() > 64) throw new IllegalArgumentException("Too many connector splines");
		var connections = new ArrayList<Connection>();
		int controls = 0;
		for (int index = 0; index < tags.size(); index++) {
			var tag = tags.getCompound(index);
			var points = tag.getList("Points", Tag.TAG_COMPOUND);
			controls += points.size();
			if (controls > MAX_POINTS) throw new IllegalArgumentException("Too many connector controls");
			connections.add(new Connection(
				tag.getUUID("Junction"), WaypointSplineData.readPoints(points, MAX_POINTS)));
		}
		return List.copyOf(connections);
	}

	public static DockingApproachPath fromTag(CompoundTag tag) {
		// Data with no Distance entry is treated as unconfigured and returns the shared DEFAULT.
		if (tag == null || !tag.contains("Distance")) return DEFAULT;
		var corridorTag = tag.getList("Corridor", Tag.TAG_COMPOUND);
		var corridor = WaypointSplineData.readPoints(corridorTag, MAX_POINTS);
		var path = tag.contains("Network", Tag.TAG_COMPOUND)
			? SplinePathNetwork.fromTag(tag.getCompound("Network"))
			: SplinePathNetwork.linear(corridor);
		var lanes = tag.contains("Lanes", Tag.TAG_COMPOUND)
			? SplinePathNetwork.fromTag(tag.getCompound("Lanes"))
			: SplinePathNetwork.EMPTY;
		if (lanes.isEmpty()) lanes = DockingApproachLanes.restoreLayout(path);
		double storedDistance = tag.getDouble("Distance");
		double distance = storedDistance;
		// Extend the stored distance so the detection axis reaches the farthest crossing.
		if (!tag.getBoolean("DetectionAxis") || !lanes.isEmpty() || path.paths().size() > 1) {
			double terminal = new DockingApproachAxis(Vec3.ZERO, new Vec3(0, 0, 1), MAX_POINTS)
				.intersections(lanes.isEmpty() ? path : lanes).stream()
				.mapToDouble(crossing -> crossing.position().z).max().orElse(storedDistance);
			distance = Math.max(storedDistance, terminal);
		}
		return new DockingApproachPath(distance, corridor, path,
			readConnections(tag.getList("Connections", Tag.TAG_COMPOUND)), lanes);
	}

	/**
	 * Removes up's component along forward. Forward (0,0,1) with up (0,1,1) gives (0,1,0). When up
	 * is nearly parallel to forward, world up (0,1,0) is used instead.
	 */
	private static Vec3 vertical(Vec3 forward, Vec3 up) {
		var vertical = up.subtract(forward.scale(up.dot(forward)));
		return vertical.lengthSqr() > 1.0e-9 ? vertical.normalize() : new Vec3(0, 1, 0);
	}

	/**
	 * A null vector counts as not finite, so null points are filtered out or rejected along with
	 * NaN and infinite ones.
	 */
	private static boolean finite(Vec3 vector) {
		return vector != null
			&& Double.isFinite(vector.x)
			&& Double.isFinite(vector.y)
			&& Double.isFinite(vector.z);
	}

	private record FrameKey(SplinePathNetwork network, Vec3 tip, Vec3 facing, Vec3 up) {}

	private record RouteKey(
		SplinePathNetwork network, SplinePathNetwork laneLayout,
		Vec3 tip, Vec3 facing, double distance, boolean departing
	) {}
}
