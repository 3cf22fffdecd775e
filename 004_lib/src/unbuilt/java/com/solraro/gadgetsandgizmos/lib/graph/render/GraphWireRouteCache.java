/*
 * Keeps a routed path for each connection id across calls to update and recomputes only the
 * connections whose endpoints, settings or nearby node rectangles changed. Each route stores an
 * obstacle-free base path and a displayed path, which is the base itself or a detour around node
 * rectangles when avoidance is on. Two grid indexes, one over node rectangles and one over the
 * segment boxes of every wire, narrow which nodes a path may hit and which wires a moved node may
 * touch. A revision counter, bumped whenever update changes anything and by clear, lets preview
 * reuse its last path until the state moves on.
 */
package com.solraro.gadgetsandgizmos.lib.graph.render;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.solraro.gadgetsandgizmos.lib.graph.render.GraphWireGeometry.Bounds;
import com.solraro.gadgetsandgizmos.lib.graph.render.GraphWireGeometry.Endpoint;
import com.solraro.gadgetsandgizmos.lib.graph.render.GraphWireGeometry.Mode;
import com.solraro.gadgetsandgizmos.lib.graph.render.GraphWireGeometry.Path;
import com.solraro.gadgetsandgizmos.lib.graph.render.GraphWireGeometry.Segment;

/** Caches wire routes between graph nodes and reroutes only the wires affected by a change. */
public final class GraphWireRouteCache {
	/**
	 * Last rectangle seen for each node id, kept in step with nodeIndex, so an id returned by that
	 * index always has an entry here.
	 */
	private final Map<String, Bounds> nodes = new LinkedHashMap<>();
	/**
	 * Per connection id, the connection it was routed for plus its base and displayed paths;
	 * entries go away when the id is missing from an update.
	 */
	private final Map<String, Routed> routes = new LinkedHashMap<>();
	private final Map<String, Path> paths = new LinkedHashMap<>();
	/**
	 * Read-only view returned by paths(), so callers see later updates without being able to
	 * change the map.
	 */
	private final Map<String, Path> view = Collections.unmodifiableMap(paths);
	private final BoundsIndex nodeIndex = new BoundsIndex();
	/**
	 * Holds the segment boxes of both the base and the displayed path of each wire, so a node
	 * change can find wires it may have detoured or now blocks.
	 */
	private final BoundsIndex wireIndex = new BoundsIndex();
	private Mode mode = Mode.STRAIGHT;
	private double clearance = 8.0D;
	private boolean avoiding;
	/**
	 * Bumped by clear and by any update that changes something; preview compares it with
	 * previewRevision to decide whether its cached path is stale.
	 */
	private long revision;
	private long previewRevision = -1L;
	private Connection preview;
	private Path previewPath;
	/**
	 * Counts obstacle routing passes during one update; reset at its start and reported through
	 * Work.
	 */
	private int detours;
	private Work last = new Work(0, 0);

	public Map<String, Path> paths() {
		return view;
	}

	public Work lastUpdate() {
		return last;
	}

	/**
	 * Clearance is raised to at least 4, so 2.5 becomes 4 and 12 stays 12. A change of mode or
	 * clearance rebuilds every base path, while a change of only the obstacle flag keeps bases but
	 * reroutes every displayed path.
	 */
	public void update(Map<String, Bounds> bounds, Map<String, Connection> connections, Mode newMode, double newClearance, boolean obstacles) {
		Objects.requireNonNull(newMode);
		if (!Double.isFinite(newClearance)) throw new IllegalArgumentException("Wire clearance must be finite");
		double gap = Math.max(4.0D, newClearance);
		boolean staticChanged = mode != newMode || clearance != gap;
		Set<String> changed = new LinkedHashSet<>();
		if (staticChanged || avoiding != obstacles) changed.addAll(connections.keySet());
		// Wires are dropped before the node diff so affected can never mark a deleted connection;
		// the copy lets routes be changed while looping.
		for (String id : new ArrayList<>(routes.keySet())) {
			if (!connections.containsKey(id)) {
				routes.remove(id);
				paths.remove(id);
				wireIndex.remove(id);
			}
		}
		boolean nodesChanged = false;
		// Union of old and new ids, so added, moved and removed nodes all appear; an id missing on
		// one side compares as null.
		Set<String> ids = new LinkedHashSet<>(nodes.keySet());
		ids.addAll(bounds.keySet());
		for (String id : ids) {
			Bounds oldRect = nodes.get(id), newRect = bounds.get(id);
			if (Objects.equals(oldRect, newRect)) continue;
			nodesChanged = true;
			// For the old rectangle a wire whose base or path crossed it is marked, since it may
			// now route straighter; for the new one only wires whose displayed path crosses it.
			// Without avoidance paths ignore nodes, so nothing is marked.
			if (obstacles) {
				affected(oldRect, true, changed);
				affected(newRect, false, changed);
			}
			if (newRect == null) {
				nodeIndex.remove(id);
				nodes.remove(id);
			} else {
				nodeIndex.put(id, List.of(newRect));
				nodes.put(id, newRect);
			}
		}
		// Settings are committed only after the node diff, so staticChanged above still compared
		// against the previous call.
		mode = newMode;
		clearance = gap;
		if (nodesChanged || staticChanged || avoiding != obstacles || !changed.isEmpty()) revision++;
		avoiding = obstacles;
		detours = 0;
		for (Map.Entry<String, Connection> entry : connections.entrySet()) {
			Routed old = routes.get(entry.getKey());
			// A route is stale when its base must change: settings differ, the id is new, or its
			// endpoints changed. A marked route that is not stale keeps its base and only redoes
			// the displayed path.
			boolean staleRoute = staticChanged || old == null || !old.connection().equals(entry.getValue());
			if (!staleRoute && !changed.contains(entry.getKey())) continue;
			Path base = staleRoute ? base(entry.getValue()) : old.base();
			// The previous detour is offered only when the base is unchanged, since a detour for
			// other endpoints would not fit.
			Path path = obstacles ? avoid(entry.getValue(), base, staleRoute ? null : old.path()) : base;
			routes.put(entry.getKey(), new Routed(entry.getValue(), base, path));
			paths.put(entry.getKey(), path);
			wireIndex.put(entry.getKey(), spans(base, path));
			// Every rerouted id lands here and every marked id is rerouted, so changed.size() is
			// exactly the number of wires routed in this call.
			changed.add(entry.getKey());
		}
		last = new Work(changed.size(), detours);
	}

	/**
	 * The cached result is reused only while the endpoints are equal and revision has not moved;
	 * avoidance follows the flag set by the last update.
	 */
	public Path preview(Endpoint source, Endpoint target) {
		Connection requested = new Connection(source, target);
		if (!requested.equals(preview) || previewRevision != revision) {
			Path base = base(requested);
			previewPath = avoiding ? avoid(requested, base, null) : base;
			preview = requested;
			previewRevision = revision;
		}
		return previewPath;
	}

	/**
	 * Bumping revision as well means no preview computed before the clear can match afterwards.
	 */
	public void clear() {
		nodes.clear();
		routes.clear();
		paths.clear();
		nodeIndex.clear();
		wireIndex.clear();
		preview = null;
		previewPath = null;
		previewRevision = -1L;
		revision++;
		last = new Work(0, 0);
	}

	/**
	 * Depends only on the endpoints, mode and clearance, which is why update rebuilds bases
	 * exactly when one of these changes.
	 */
	private Path base(Connection connection) {
		return GraphWireGeometry.route(connection.source(), connection.target(), List.of(), mode, clearance, false);
	}

	/**
	 * The grid lookup is coarse, so the exact intersects test decides which wires are marked.
	 */
	private void affected(Bounds bounds, boolean oldRoute, Set<String> changed) {
		if (bounds == null) return;
		for (String id : wireIndex.query(bounds)) {
			Routed route = routes.get(id);
			if (route != null && ((oldRoute && route.base().intersects(bounds)) || route.path().intersects(bounds))) changed.add(id);
		}
	}

	/**
	 * Candidates come from the grid cells under each segment's box; ids with no rectangle,
	 * rectangles equal to either endpoint's owner, and ones the path does not actually cross are
	 * dropped. Owners are excluded because a wire always meets the nodes it connects.
	 */
	private Set<String> collisions(Connection connection, Path path) {
		Set<String> candidates = new LinkedHashSet<>();
		for (Segment segment : path.segments()) candidates.addAll(nodeIndex.query(span(segment)));
		candidates.removeIf(id -> {
            Bounds bounds = nodes.get(id);
            return bounds == null || bounds.equals(connection.source().owner()) || bounds.equals(connection.target().owner()) || !path.intersects(bounds);
        });
		return candidates;
	}

	/**
	 * Returns base when it hits nothing, else the previous detour if it is still clear, else
	 * searches. The search first blocks every node meeting the base box grown by eight clearances,
	 * 64 units at clearance 8, then routes around owners plus blocked nodes and retries with any
	 * newly hit nodes added. Each pass returns or adds a node, so the loop ends. Hits on nodes
	 * already passed as obstacles are not checked again.
	 */
	private Path avoid(Connection connection, Path base, Path previous) {
		Set<String> blocked = collisions(connection, base);
		if (blocked.isEmpty()) return base;
		if (previous != null && collisions(connection, previous).isEmpty()) return previous;
		Bounds corridor = base.bounds().inflated(clearance * 8.0D);
		for (String id : nodeIndex.query(corridor)) if (nodes.get(id).intersects(corridor)) blocked.add(id);
		while (true) {
			List<Bounds> obstacles = new ArrayList<>();
			if (connection.source().owner() != null) obstacles.add(connection.source().owner());
			if (connection.target().owner() != null && !obstacles.contains(connection.target().owner())) obstacles.add(connection.target().owner());
			for (String id : blocked) if (!obstacles.contains(nodes.get(id))) obstacles.add(nodes.get(id));
			detours++;
			Path path = GraphWireGeometry.route(connection.source(), connection.target(), obstacles, mode, clearance);
			Set<String> next = collisions(connection, path);
			next.removeAll(blocked);
			if (next.isEmpty()) return path;
			blocked.addAll(next);
		}
	}

	/**
	 * Both path kinds are indexed so affected can test either one; when the displayed path is the
	 * base object, its segments go in once.
	 */
	private static List<Bounds> spans(Path base, Path path) {
		List<Bounds> spans = new ArrayList<>();
		for (Segment segment : base.segments()) spans.add(span(segment));
		if (path != base) for (Segment segment : path.segments()) spans.add(span(segment));
		return spans;
	}

	/**
	 * Min and max keep left <= right and top <= bottom for segments that point left or up.
	 */
	private static Bounds span(Segment segment) {
		return new Bounds(Math.min(segment.start().x(), segment.end().x()), Math.min(segment.start().y(), segment.end().y()),
				Math.max(segment.start().x(), segment.end().x()), Math.max(segment.start().y(), segment.end().y()));
	}

	/** Sparse grid index for conservative overlap queries; entries too large for the grid are always returned. */
	private static final class BoundsIndex {
		/**
		 * Cells are 256 units square, so a box from x 0 to 600 covers columns 0, 1 and 2.
		 */
		private static final double CELL_SIZE = 256.0D;
		/**
		 * Cap on cells per entry or query; anything needing more is handled as large.
		 */
		private static final int MAX_CELLS = 4096;
		/**
		 * Empty sets are removed, so this map only holds occupied cells.
		 */
		private final Map<Cell, Set<String>> cells = new HashMap<>();
		/**
		 * Reverse map that lets remove clear an id from exactly the cells it was put in.
		 */
		private final Map<String, Set<Cell>> memberships = new HashMap<>();
		/**
		 * Ids whose boxes could not be gridded; every query returns them.
		 */
		private final Set<String> large = new LinkedHashSet<>();

		/**
		 * Replaces any earlier entry. All parts share one covered set, so a wire whose boxes
		 * together exceed MAX_CELLS goes to large and stores no cells.
		 */
		private void put(String id, Collection<Bounds> bounds) {
			remove(id);
			Set<Cell> covered = new LinkedHashSet<>();
			for (Bounds part : bounds) if (!collect(part, covered)) {
				large.add(id);
				return;
			}
			memberships.put(id, covered);
			for (Cell cell : covered) cells.computeIfAbsent(cell, ignored -> new LinkedHashSet<>()).add(id);
		}

		private void remove(String id) {
			large.remove(id);
			Set<Cell> covered = memberships.remove(id);
			if (covered == null) return;
			for (Cell cell : covered) {
				Set<String> ids = cells.get(cell);
				ids.remove(id);
				if (ids.isEmpty()) cells.remove(cell);
			}
		}

		/**
		 * Results may include ids that do not overlap, so callers retest exactly; a query box that
		 * cannot be gridded returns every id.
		 */
		private Set<String> query(Bounds bounds) {
			Set<Cell> queryCells = new LinkedHashSet<>();
			Set<String> query = new LinkedHashSet<>(large);
			if (!collect(bounds, queryCells)) {
				query.addAll(memberships.keySet());
				return query;
			}
			for (Cell cell : queryCells) query.addAll(cells.getOrDefault(cell, Set.of()));
			return query;
		}

		/**
		 * Floor division puts -10 in column -1 and 255.9 in column 0. A false result leaves output
		 * possibly half filled.
		 */
		private static boolean collect(Bounds bounds, Set<Cell> output) {
			long minX = (long) Math.floor(bounds.left() / CELL_SIZE), maxX = (long) Math.floor(bounds.right() / CELL_SIZE),
					minY = (long) Math.floor(bounds.top() / CELL_SIZE), maxY = (long) Math.floor(bounds.bottom() / CELL_SIZE);
			// Casting a huge double to long saturates at Long.MIN_VALUE or Long.MAX_VALUE, so
			// those values flag out-of-grid coordinates; spans are compared in double so the
			// subtraction cannot overflow.
			if (!Double.isFinite(bounds.left()) || !Double.isFinite(bounds.top()) || !Double.isFinite(bounds.right())
					|| !Double.isFinite(bounds.bottom()) || minX == Long.MIN_VALUE || maxX == Long.MAX_VALUE
					|| minY == Long.MIN_VALUE || maxY == Long.MAX_VALUE || maxX < minX || maxY < minY
					|| (double) maxX - minX >= MAX_CELLS || (double) maxY - minY >= MAX_CELLS
					|| ((double) maxX - minX + 1.0D) * ((double) maxY - minY + 1.0D) > MAX_CELLS) return false;
			for (long x = minX; x <= maxX; x++) for (long y = minY; y <= maxY; y++) {
				output.add(new Cell(x, y));
				// output may already hold cells from earlier parts, so this cap applies to the
				// total for one put.
				if (output.size() > MAX_CELLS) return false;
			}
			return true;
		}

		private void clear() {
			cells.clear();
			memberships.clear();
			large.clear();
		}

		private record Cell(long x, long y) {}
	}

	/**
	 * Record equality is what update uses to detect changed endpoints.
	 */
	public record Connection(Endpoint source, Endpoint target) {
		public Connection {
			Objects.requireNonNull(source);
			Objects.requireNonNull(target);
		}
	}

	/**
	 * Wires rerouted and obstacle routing passes run during one update.
	 */
	public record Work(int updated, int detours) {}

	/**
	 * The connection is kept so a later update can tell whether the endpoints changed.
	 */
	private record Routed(Connection connection, Path base, Path path) {}
}
