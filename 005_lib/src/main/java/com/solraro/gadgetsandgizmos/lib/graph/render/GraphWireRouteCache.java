/*
 * Keeps, for each wire id, an unobstructed base route and a final path that may detour around node
 * rectangles, and answers viewport and hit-test queries over these routes. update diffs the
 * incoming node bounds and connections against the stored ones, marks the wires that must be
 * rerouted, routes them through GraphWireGeometry and bumps the revision. preview routes a dragged
 * connection with the same settings. Two grid indexes, one of node rectangles and one of wire
 * segment boxes, back every spatial lookup and must stay in step with the nodes, routes and paths
 * maps.
 */
package com.solraro.gadgetsandgizmos.lib.graph.render;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Incrementally maintains routed wire paths from node bounds and connections.
 *
 * <p>Only wires whose connection changed, or whose route may be affected by a moved
 * node, are rerouted. A change of mode or clearance reroutes every wire. The revision
 * is bumped whenever routes, node bounds or wire order change.</p>
 */
public final class GraphWireRouteCache {
	/** Local-space wire identity. */
	public record Connection(GraphWireGeometry.Endpoint source, GraphWireGeometry.Endpoint target) {
		/**
		 * Both endpoints are required, because routing and collision checks read them without null
		 * checks.
		 */
		public Connection {
			Objects.requireNonNull(source);
			Objects.requireNonNull(target);
		}
	}

	/** Actual work performed by the most recent {@link #update(Map, Map, GraphWireGeometry.Mode, double, boolean)} call. */
	public record Work(int updated, int detours) {
	}

	/**
	 * base ignores nodes and is kept so that a wire can be found by where it would run if a node
	 * moved away; path is what is drawn and picked.
	 */
	private record Routed(Connection connection, GraphWireGeometry.Path base, GraphWireGeometry.Path path) {
	}

	private final Map<String, GraphWireGeometry.Bounds> nodes = new LinkedHashMap<>();
	private final Map<String, Routed> routes = new LinkedHashMap<>();
	private final Map<String, GraphWireGeometry.Path> paths = new LinkedHashMap<>();
	private final Map<String, GraphWireGeometry.Path> view = Collections.unmodifiableMap(paths);
	/**
	 * The node index holds one rectangle per node; the wire index holds the segment boxes of both
	 * the base route and the path.
	 */
	private final BoundsIndex nodeIndex = new BoundsIndex(), wireIndex = new BoundsIndex();
	/**
	 * Holds each wire's position in the iteration order of the connections map, which sets the
	 * order for drawing and picking.
	 */
	private final Map<String, Integer> order = new HashMap<>();
	private GraphWireGeometry.Mode mode = GraphWireGeometry.Mode.STRAIGHT;
	private double clearance = 8.0;
	private boolean avoiding;
	private long revision;
	/**
	 * Starts below any value the revision counter reaches, so the first preview always routes.
	 */
	private long previewRevision = -1;
	private Connection preview;
	private GraphWireGeometry.Path previewPath;
	/**
	 * Counts the routing attempts made by avoid, including those made for previews; update resets
	 * it and records it in lastUpdate.
	 */
	private int detours;
	private Work lastUpdate = new Work(0, 0);

	/** Read-only view of the routed path of each wire. */
	public Map<String, GraphWireGeometry.Path> paths() {
		return view;
	}

	/** Work performed by the most recent update; does not include later previews. */
	public Work lastUpdate() {
		return lastUpdate;
	}

	/** Increments whenever the routed paths, node bounds or wire order may differ. */
	public long revision() {
		return revision;
	}

	/**
	 * Returns the routed wires whose paths intersect a local viewport, sorted by
	 * the authored wire order so the drawn wire ribbons stack consistently.
	 */
	public List<String> visible(GraphWireGeometry.Bounds bounds) {
		var ids = new ArrayList<>(wireIndex.query(bounds));
		// The grid returns any wire that shares a 256-unit cell with the query, so this exact
		// bounds test drops near misses; paths and the wire index hold the same ids.
		ids.removeIf(identifier -> !paths.get(identifier).bounds().intersects(bounds));
		ids.sort(Comparator.comparingInt(identifier -> order.getOrDefault(identifier, -1)));
		return List.copyOf(ids);
	}

	/** Returns the top-most routed wire within a pick radius, or null. Only
	 * eligible wires participate, so hover and click agree. */
	@Nullable
	public String pick(double x, double y, double radius, Predicate<String> eligible) {
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(radius) || radius < 0) {
			return null;
		}
		final var bounds = new GraphWireGeometry.Bounds(x - radius, y - radius, x + radius, y + radius);
		final var candidates = new ArrayList<>(wireIndex.query(bounds));
		// The order is reversed so the wire drawn last, which sits on top, is tested first.
		candidates.sort(Comparator.comparingInt(
				(String identifier) -> this.order.getOrDefault(identifier, -1)).reversed());
		for (final var identifier : candidates) {
			final var path = this.paths.get(identifier);
			// The bounds test is a cheap reject before the distance test, which compares squares:
			// with radius 3, a point at squared distance 8 gives 8 ≤ 9 and counts as a hit.
			if (eligible.test(identifier) && path.bounds().intersects(bounds)
					&& path.distanceSquared(x, y) <= radius * radius) {
				return identifier;
			}
		}
		return null;
	}

	/**
	 * Reroutes changed wires and, when avoiding, wires near nodes whose bounds changed.
	 * Clearance is clamped to at least 4.
	 */
	public void update(
			final Map<String, GraphWireGeometry.Bounds> bounds,
			final Map<String, Connection> connections,
			final GraphWireGeometry.Mode mode,
			final double clearance,
			final boolean avoiding) {
		Objects.requireNonNull(mode);
		if (!Double.isFinite(clearance)) {
			throw new IllegalArgumentException("Wire clearance must be finite");
		}
		// For example, a clearance of 2 becomes 4; because the stored clearance is already
		// clamped, a change from 1 to 2 is not a geometry change.
		final double gap = Math.max(4.0, clearance);
		final boolean geometryChanged = this.mode != mode || this.clearance != gap;
		final boolean avoidanceChanged = this.avoiding != avoiding;
		var orderChanged = order.size() != connections.size();
		var index = 0;
		for (final var id : connections.keySet()) {
			// put returns the id's previous index, or null for a new id, so new or shifted ids
			// mark the order as changed; a removal on its own is caught by the size check.
			if (!Objects.equals(order.put(id, index), index)) orderChanged = true;
			index++;
		}
		order.keySet().retainAll(connections.keySet());
		final Set<String> dirty = new LinkedHashSet<>();
		// A new mode or clearance changes every base route, and toggling avoidance switches every
		// wire between its base route and a detour.
		if (geometryChanged || avoidanceChanged) dirty.addAll(connections.keySet());
		for (final var id : new ArrayList<>(routes.keySet())) {
			if (!connections.containsKey(id)) {
				routes.remove(id);
				paths.remove(id);
				wireIndex.remove(id);
			}
		}

		var moved = false;
		final Set<String> keys = new LinkedHashSet<>(nodes.keySet());
		keys.addAll(bounds.keySet());
		// The loop covers ids present only before (removed nodes) and only now (added nodes), so
		// either before or after may be null.
		for (final var id : keys) {
			final var before = nodes.get(id);
			final var after = bounds.get(id);
			if (Objects.equals(before, after)) continue;
			moved = true;
			// This runs before the wire index is rewritten below, so it sees the old routes: wires
			// whose base or path crossed the old rectangle may now take a shorter way, and wires
			// whose path crosses the new rectangle must detour.
			if (avoiding) {
				affected(before, true, dirty);
				affected(after, false, dirty);
			}
			if (after == null) {
				nodeIndex.remove(id);
				nodes.remove(id);
			} else {
				nodeIndex.put(id, List.of(after));
				nodes.put(id, after);
			}
		}

		// These fields are stored before routing, because base and avoid read them.
		this.mode = mode;
		this.clearance = gap;
		this.avoiding = avoiding;
		detours = 0;
		for (final var entry : connections.entrySet()) {
			final var old = routes.get(entry.getKey());
			// An unchanged connection keeps its base route, which ignores nodes and so stays
			// valid; only dirty wires are rerouted, and their old path is offered to avoid as a
			// fallback.
			final boolean changed = geometryChanged || old == null || !old.connection().equals(entry.getValue());
			if (!changed && !dirty.contains(entry.getKey())) continue;
			final var base = changed ? base(entry.getValue()) : old.base();
			final var path = avoiding ? avoid(entry.getValue(), base, changed ? null : old.path()) : base;
			routes.put(entry.getKey(), new Routed(entry.getValue(), base, path));
			paths.put(entry.getKey(), path);
			wireIndex.put(entry.getKey(), spans(base, path));
			// dirty only ever holds ids of current connections, so its size is the number of wires
			// rerouted.
			dirty.add(entry.getKey());
		}
		lastUpdate = new Work(dirty.size(), detours);
		if (moved || geometryChanged || avoidanceChanged || orderChanged || !dirty.isEmpty()) {
			revision++;
		}
	}

	/** Routes a connection being dragged; the result is cached until the revision changes. */
	public GraphWireGeometry.Path preview(
			final GraphWireGeometry.Endpoint source,
			final GraphWireGeometry.Endpoint target) {
		final var connection = new Connection(source, target);
		// Any update that bumps the revision, or a clear, invalidates the cached preview.
		if (connection.equals(preview) && previewRevision == revision) return previewPath;
		final var base = base(connection);
		previewPath = avoiding ? avoid(connection, base, null) : base;
		preview = connection;
		previewRevision = revision;
		return previewPath;
	}

	public void clear() {
		nodes.clear();
		routes.clear();
		paths.clear();
		order.clear();
		nodeIndex.clear();
		wireIndex.clear();
		preview = null;
		previewPath = null;
		previewRevision = -1;
		// The revision is bumped so that revision-keyed caches, such as the render plan's, miss
		// after a clear; mode, clearance and avoidance are kept.
		revision++;
		lastUpdate = new Work(0, 0);
	}

	private GraphWireGeometry.Path base(Connection wire) {
		// Routes with no obstacles, so the result depends only on the endpoints, mode and
		// clearance.
		return GraphWireGeometry.route(wire.source(), wire.target(), List.of(), mode, clearance, false);
	}

	private void affected(final GraphWireGeometry.Bounds rect, final boolean previous, final Set<String> dirty) {
		if (rect == null) return;
		for (final var id : wireIndex.query(rect)) {
			final var old = routes.get(id);
			if (old != null && ((previous && old.base().intersects(rect)) || old.path().intersects(rect))) {
				dirty.add(id);
			}
		}
	}

	private Set<String> collisions(final Connection wire, final GraphWireGeometry.Path path) {
		final Set<String> ids = new LinkedHashSet<>();
		// The grid lookup by each segment's box gives candidates; endpoint owners, matched by
		// bounds value, and nodes the path does not truly cross are then dropped.
		for (final var segment : path.segments()) ids.addAll(nodeIndex.query(span(segment)));
		ids.removeIf(id -> {
			final var node = nodes.get(id);
			return node == null
					|| node.equals(wire.source().owner())
					|| node.equals(wire.target().owner())
					|| !path.intersects(node);
		});
		return ids;
	}

	private GraphWireGeometry.Path avoid(
			final Connection wire,
			final GraphWireGeometry.Path base,
			final GraphWireGeometry.Path previous) {
		final var blocked = collisions(wire, base);
		if (blocked.isEmpty()) return base;
		// An unchanged wire keeps its earlier detour while that detour is still clear, so it does
		// not jump to a new route.
		if (previous != null && collisions(wire, previous).isEmpty()) return previous;

		// Only nearby obstacles should influence a route; this bounds the retry geometry.
		final var corridor = base.bounds().inflated(clearance * 8.0);
		for (final var id : nodeIndex.query(corridor)) {
			if (nodes.get(id).intersects(corridor)) blocked.add(id);
		}
		// The loop ends because each pass either returns or adds at least one new node to blocked,
		// and the set of nodes is finite; only collisions with nodes not yet blocked trigger
		// another attempt.
		while (true) {
			final List<GraphWireGeometry.Bounds> obstacles = new ArrayList<>();
			if (wire.source().owner() != null) obstacles.add(wire.source().owner());
			if (wire.target().owner() != null && !obstacles.contains(wire.target().owner())) {
				obstacles.add(wire.target().owner());
			}
			for (final var id : blocked) {
				if (!obstacles.contains(nodes.get(id))) obstacles.add(nodes.get(id));
			}
			detours++;
			final var path = GraphWireGeometry.route(
					wire.source(), wire.target(), obstacles, mode, clearance);
			final var intersections = collisions(wire, path);
			intersections.removeAll(blocked);
			if (intersections.isEmpty()) return path;
			blocked.addAll(intersections);
		}
	}

	private static List<GraphWireGeometry.Bounds> spans(
			final GraphWireGeometry.Path base,
			final GraphWireGeometry.Path path) {
		final List<GraphWireGeometry.Bounds> spans = new ArrayList<>();
		for (final var segment : base.segments()) spans.add(span(segment));
		// Indexing the base route as well as the path lets affected find a wire by either one;
		// when no detour was taken, the two are the same object and are added only once.
		if (path != base) for (final var segment : path.segments()) spans.add(span(segment));
		return spans;
	}

	private static GraphWireGeometry.Bounds span(GraphWireGeometry.Segment segment) {
		return new GraphWireGeometry.Bounds(
				Math.min(segment.start().x(), segment.end().x()),
				Math.min(segment.start().y(), segment.end().y()),
				Math.max(segment.start().x(), segment.end().x()),
				Math.max(segment.start().y(), segment.end().y()));
	}

	/** Uniform-grid index bounded by cell coverage rather than object count. */
	private static final class BoundsIndex {
		private record Cell(long x, long y) {
		}
		/**
		 * For example, x = 300 falls in cell 1 and x = -1 in cell -1, because coordinates are
		 * floored after division.
		 */
		private static final double CELL_SIZE = 256.0;
		private static final int MAX_CELLS = 4096;

		/**
		 * cells maps each cell to its ids, and memberships records each id's cells for removal;
		 * large holds ids too big to index, and every query returns them.
		 */
		private final Map<Cell, Set<String>> cells = new HashMap<>();
		private final Map<String, Set<Cell>> memberships = new HashMap<>();
		private final Set<String> large = new LinkedHashSet<>();

		private void put(String id, Collection<GraphWireGeometry.Bounds> bounds) {
			remove(id);
			final Set<Cell> covered = new LinkedHashSet<>();
			for (final var rect : bounds) {
				// One oversized rectangle sends the whole id to large, with no cells recorded for
				// it.
				if (!collect(rect, covered)) {
					large.add(id);
					return;
				}
			}
			memberships.put(id, covered);
			for (final var cell : covered) {
				cells.computeIfAbsent(cell, ignored -> new LinkedHashSet<>()).add(id);
			}
		}

		private void remove(final String id) {
			large.remove(id);
			final var covered = memberships.remove(id);
			if (covered == null) return;
			for (final var cell : covered) {
				final var ids = cells.get(cell);
				ids.remove(id);
				if (ids.isEmpty()) cells.remove(cell);
			}
		}

		private Set<String> query(GraphWireGeometry.Bounds rect) {
			final Set<Cell> covered = new LinkedHashSet<>();
			final Set<String> ids = new LinkedHashSet<>(large);
			// A query rectangle too big to grid returns every indexed id.
			if (!collect(rect, covered)) {
				ids.addAll(memberships.keySet());
				return ids;
			}
			for (final var cell : covered) {
				ids.addAll(cells.getOrDefault(cell, Set.of()));
			}
			return ids;
		}

		private static boolean collect(GraphWireGeometry.Bounds rect, Set<Cell> covered) {
			final long firstX = (long) Math.floor(rect.left() / CELL_SIZE);
			final long lastX = (long) Math.floor(rect.right() / CELL_SIZE);
			final long firstY = (long) Math.floor(rect.top() / CELL_SIZE);
			final long lastY = (long) Math.floor(rect.bottom() / CELL_SIZE);
			// Casting an out-of-range double to long saturates, so a MIN or MAX cell means the
			// coordinate was huge; spans are computed in double to avoid long overflow, and
			// inverted rectangles are refused. For example, a rectangle from 0 to 1000 by 0 to 600
			// covers 4 by 3 = 12 cells, well under 4096.
			if (!Double.isFinite(rect.left()) || !Double.isFinite(rect.top())
					|| !Double.isFinite(rect.right()) || !Double.isFinite(rect.bottom())
					|| firstX == Long.MIN_VALUE || lastX == Long.MAX_VALUE
					|| firstY == Long.MIN_VALUE || lastY == Long.MAX_VALUE
					|| lastX < firstX || lastY < firstY
					|| (double) lastX - firstX >= MAX_CELLS
					|| ((double) lastY - firstY >= MAX_CELLS)
					|| ((double) lastX - firstX + 1.0) * ((double) lastY - firstY + 1.0) > MAX_CELLS) {
				return false;
			}
			for (long x = firstX; x <= lastX; x++) {
				for (long y = firstY; y <= lastY; y++) {
					covered.add(new Cell(x, y));
					if (covered.size() > MAX_CELLS) return false;
				}
			}
			return true;
		}

		private void clear() {
			cells.clear();
			memberships.clear();
			large.clear();
		}

	}
}
