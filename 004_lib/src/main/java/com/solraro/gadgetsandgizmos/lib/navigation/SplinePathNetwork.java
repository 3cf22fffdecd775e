/*
 * Holds an immutable graph of nodes joined by ordered paths, turns each path into a WaypointSpline
 * when constructed, and offers edits that each return a new network instead of changing this one.
 * Every edit goes back through the constructor, so limits, unique node ids, path ids and node
 * references are checked again each time. Routing checks routable(), places a join on a path,
 * builds a directed arc graph whose arcs follow flowDirections, and runs Dijkstra from the join to
 * every EXIT or ENTER node. The shortest arc chains become sampled control lists. Prepared graphs,
 * legs, route geometry and primary-lane checks sit in bounded caches ordered by access and guarded
 * by synchronized methods. Networks are written to FriendlyByteBuf by node index and to NBT by
 * UUID.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToDoubleFunction;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** Immutable graph of nodes joined by spline paths. */
public final class SplinePathNetwork {
    /**
     * Node cap checked by the constructor, read, fromTag and the edits that add nodes.
     */
    public static final int MAX_NODES = 256;
    public static final int MAX_PATHS = 64;
    /**
     * Bounds the sum of node references over all paths, not the length of any one path.
     */
    public static final int MAX_CONTROLS = 2048;
    /**
     * Radius that branch passes to joinEndpoint, so a new endpoint placed within 0.75 of another
     * path merges into it.
     */
    public static final double JOIN_RADIUS = 0.75;

    /**
     * Has no paths, so isEmpty() is true and routable() is false.
     */
    public static final SplinePathNetwork EMPTY = new SplinePathNetwork(List.of(), List.of());

    /**
     * ENTER and EXIT nodes end routes. JUNCTION nodes are interior, and apart from the source they
     * are the only nodes Dijkstra expands.
     */
    public enum Role { JUNCTION, ENTER, EXIT }
    public record Node(UUID id, Vec3 position, Role role) {
        public Node {
            // Rejects null ids and roles and any NaN or infinite coordinate, so such positions
            // never reach a spline.
            if (id == null || !finite(position) || role == null) throw new IllegalArgumentException("Invalid spline node");
        }
    }
    public record Path(UUID id, List<UUID> nodes) {
        /**
         * Copies the list, so later changes to the caller's list cannot alter the path. Length and
         * reference checks happen in the network constructor.
         */
        public Path { nodes = List.copyOf(nodes); }
    }
    /**
     * A point on segment `segment` of a path, where segment k runs from control k to control k+1.
     * nodeId is set when the point sits on an existing node and is null for a point inside a
     * segment.
     */
    public record Snap(UUID pathId, int segment, Vec3 position, UUID nodeId) {}
    /**
     * endpointId is the terminal node reached, controls the smoothed point list, length the summed
     * arc length, and priority 0 for routes along the primary lane and 1 otherwise.
     */
    public record Route(UUID endpointId, Vec3 endpoint, List<Vec3> controls, double length, int priority) {
        public Route(UUID endpointId, Vec3 endpoint, List<Vec3> controls, double length) {
            // Defaults priority to 0.
            this(endpointId, endpoint, controls, length, 0);
        }
        public Route { controls = List.copyOf(controls); }
    }

    private final List<Node> nodes;
    private final List<Path> paths;
    /**
     * Lookup map from node id to node, built from the validated node list.
     */
    private final Map<UUID, Node> byId;
    /**
     * One spline per path id, built once in the constructor and never rebuilt.
     */
    private final Map<UUID, WaypointSpline> splines;
    /**
     * Computed once from the same lists that equals compares, so hashCode matches equals.
     */
    private final int hash;

    public SplinePathNetwork(List<Node> nodes, List<Path> paths) {
        // Limits are checked before any copying or spline building.
        if (nodes.size() > MAX_NODES || paths.size() > MAX_PATHS) throw new IllegalArgumentException("Spline network exceeds its limit");
        this.nodes = List.copyOf(nodes);
        this.paths = List.copyOf(paths);
        Map<UUID, Node> nodeMap = new LinkedHashMap<>();
        // putIfAbsent returns the earlier node for a repeated id, so a second node with the same
        // UUID throws.
        for (Node node : nodes) if (nodeMap.putIfAbsent(node.id(), node) != null) throw new IllegalArgumentException("Duplicate spline node");
        Map<UUID, WaypointSpline> splineMap = new LinkedHashMap<>();
        int controls = 0;
        for (Path path : paths) {
            // The running total is added before the check, so the path that pushes the sum past
            // 2048 fails. For example, 63 paths of 32 controls reach 2016, and a 64th path of 40
            // controls reaches 2056 and throws.
            controls += path.nodes().size();
            if (path.id() == null || path.nodes().size() < 2 || controls > MAX_CONTROLS || splineMap.containsKey(path.id())) throw new IllegalArgumentException("Invalid spline path");
            List<Vec3> points = new ArrayList<>();
            for (UUID nodeId : path.nodes()) {
                Node node = nodeMap.get(nodeId);
                // Rejects references to unknown nodes and consecutive controls whose squared
                // distance is below 1e-12, for example the same node listed twice in a row. A node
                // may still come back later in the same path.
                if (node == null || !points.isEmpty() && points.getLast().distanceToSqr(node.position()) < 1.0E-12) throw new IllegalArgumentException("Invalid spline path control");
                points.add(node.position());
            }
            // The spline is built from the control positions in path order.
            splineMap.put(path.id(), WaypointSpline.of(points));
        }
        // Map.copyOf drops the insertion order, but these maps are only used for lookups.
        this.byId = Map.copyOf(nodeMap);
        this.splines = Map.copyOf(splineMap);
        this.hash = Objects.hash(this.nodes, this.paths);
    }

    public List<Node> nodes() { return nodes; }
    public List<Path> paths() { return paths; }
    /**
     * Returns null for an id that is not in this network.
     */
    public Node node(UUID id) { return byId.get(id); }
    /**
     * Looks at paths only, so a network with nodes but no paths counts as empty.
     */
    public boolean isEmpty() { return paths.isEmpty(); }
    public WaypointSpline spline(UUID pathId) { return splines.get(pathId); }
    /**
     * Each id must be a node of this network, because byId.get is dereferenced directly.
     */
    public List<Vec3> points(Path path) { return path.nodes().stream().map(id -> byId.get(id).position()).toList(); }

    public static SplinePathNetwork linear(List<Vec3> polyline) {
        // Normalizes the polyline through WaypointSpline.of(...).waypoints() and keeps at most
        // MAX_NODES points. Fewer than two points yields EMPTY.
        List<Vec3> points = WaypointSpline.of(polyline).waypoints().stream().limit(MAX_NODES).toList();
        if (points.size() < 2) return EMPTY;
        List<Node> nodes = new ArrayList<>();
        // Node ids are UUID(0, i+1) and the path id is UUID(0, 0), so the ids are fixed and never
        // collide. Three points give ENTER, JUNCTION, EXIT in that order.
        for (int i = 0; i < points.size(); i++) nodes.add(new Node(new UUID(0, i + 1), points.get(i), i == 0 ? Role.ENTER : i == points.size() - 1 ? Role.EXIT : Role.JUNCTION));
        return new SplinePathNetwork(nodes, List.of(new Path(new UUID(0, 0), nodes.stream().map(Node::id).toList())));
    }

    /** Applies a transform to every node position. */
    public SplinePathNetwork transformed(UnaryOperator<Vec3> transform) {
        // Keeps ids, roles and paths. The constructor validates again, so a transform that
        // produces a non-finite coordinate or makes neighbouring controls coincide throws.
        return new SplinePathNetwork(nodes.stream().map(node -> new Node(node.id(), transform.apply(node.position()), node.role())).toList(), paths);
    }

    public int degree(UUID nodeId) {
        int degree = 0;
        // Counts the segment ends that touch the node across all paths: 1 for each time it is a
        // path end and 2 for each time it is an interior control. A node that starts one path and
        // sits inside another has degree 3.
        for (Path path : paths) for (int i = 0; i < path.nodes().size(); i++) if (path.nodes().get(i).equals(nodeId)) {
            if (i > 0) degree++;
            if (i + 1 < path.nodes().size()) degree++;
        }
        return degree;
    }

    /** Swaps the role of an endpoint and of the non-junction opposite ends of its paths. */
    public SplinePathNetwork flipEndpoint(UUID nodeId) {
        Node target = byId.get(nodeId);
        // Junctions and unknown ids return the same network.
        if (target == null || target.role() == Role.JUNCTION) return this;
        Set<UUID> flipped = new HashSet<>();
        flipped.add(nodeId);
        for (Path path : paths) {
            // peer is the opposite end of any path that starts or ends at the target. Peers that
            // are junctions keep their role.
            UUID peer = path.nodes().getFirst().equals(nodeId) ? path.nodes().getLast()
                    : path.nodes().getLast().equals(nodeId) ? path.nodes().getFirst() : null;
            if (peer != null && byId.get(peer).role() != Role.JUNCTION) flipped.add(peer);
        }
        // Every collected node toggles between ENTER and EXIT. For a path A(ENTER)-J-B(EXIT),
        // flipping A also flips B, giving A EXIT and B ENTER, so the path keeps one terminal of
        // each kind.
        return new SplinePathNetwork(nodes.stream().map(node -> !flipped.contains(node.id()) ? node
                : new Node(node.id(), node.position(), node.role() == Role.ENTER ? Role.EXIT : Role.ENTER)).toList(), paths);
    }

    public SplinePathNetwork move(UUID nodeId, Vec3 position) {
        // Unknown ids and non-finite positions are ignored. The constructor still throws if the
        // new position coincides with a neighbouring control.
        if (!byId.containsKey(nodeId) || !finite(position)) return this;
        return new SplinePathNetwork(nodes.stream().map(node -> node.id().equals(nodeId) ? new Node(nodeId, position, node.role()) : node).toList(), paths);
    }

    public SplinePathNetwork insert(UUID pathId, int segment, Vec3 position) {
        Path path = path(pathId);
        // segment must name a real segment, so segment + 1 must be a valid control index. A full
        // network returns unchanged.
        if (path == null || segment < 0 || segment + 1 >= path.nodes().size() || nodes.size() >= MAX_NODES) return this;
        UUID id = UUID.randomUUID();
        List<Node> changedNodes = new ArrayList<>(nodes); changedNodes.add(new Node(id, position, Role.JUNCTION));
        // The new junction goes directly after control `segment`. For example, path [A, B, C] with
        // segment 1 becomes [A, B, N, C]. The position is not checked here; the Node constructor
        // rejects non-finite values.
        List<UUID> controls = new ArrayList<>(path.nodes()); controls.add(segment + 1, id);
        return replacePath(changedNodes, new Path(pathId, controls));
    }

    public SplinePathNetwork branch(UUID fromNode, Vec3 position, Role role) {
        // The new endpoint must be at least 0.1 from fromNode (squared distance 1e-2). JUNCTION is
        // rejected as an endpoint role, and a new node and a new path must both fit the limits.
        if (!byId.containsKey(fromNode) || role == Role.JUNCTION || nodes.size() >= MAX_NODES || paths.size() >= MAX_PATHS || !finite(position) || byId.get(fromNode).position().distanceToSqr(position) < 1.0E-2) return this;
        UUID endpoint = UUID.randomUUID();
        // fromNode becomes a JUNCTION because it now also starts the new two-control path.
        List<Node> changedNodes = new ArrayList<>(nodes.stream().map(node -> node.id().equals(fromNode) ? new Node(node.id(), node.position(), Role.JUNCTION) : node).toList());
        changedNodes.add(new Node(endpoint, position, role));
        List<Path> changedPaths = new ArrayList<>(paths); changedPaths.add(new Path(UUID.randomUUID(), List.of(fromNode, endpoint)));
        // The new endpoint has degree 1, so joinEndpoint tries to snap it. snap excludes paths
        // that contain the endpoint, which means the new path itself is never a candidate.
        return new SplinePathNetwork(changedNodes, changedPaths).joinEndpoint(endpoint, position, JOIN_RADIUS);
    }

    public Optional<Snap> snap(Vec3 position, UUID excludedNode, double radius) {
        Snap best = null;
        // Compares squared distances. Starting at radius² admits only hits within the radius, and
        // the bound shrinks as closer hits are found.
        double bestDistance = radius * radius;
        for (Path path : paths) {
            // Skipping paths that contain excludedNode stops an endpoint from snapping onto its
            // own path.
            if (excludedNode != null && path.nodes().contains(excludedNode)) continue;
            WaypointSpline.Projection projection = splines.get(path.id()).project(position);
            if (!projection.found() || projection.position().distanceToSqr(position) > bestDistance) continue;
            int segment = projection.segmentIndex();
            UUID node = null;
            // A projection with squared distance below 0.0625 (closer than 0.25) to the segment's
            // start control snaps to that node. Otherwise the end control is tried. The start
            // control wins when both are that close.
            if (projection.position().distanceToSqr(byId.get(path.nodes().get(segment)).position()) < 0.0625) node = path.nodes().get(segment);
            else if (projection.position().distanceToSqr(byId.get(path.nodes().get(segment + 1)).position()) < 0.0625) node = path.nodes().get(segment + 1);
            Vec3 snapped = node == null ? projection.position() : byId.get(node).position();
            // The distance is tested again because snapping to a node can move the point. With the
            // negated test, a later path at exactly the same distance replaces the earlier one.
            if (!(snapped.distanceToSqr(position) > bestDistance)) {
                bestDistance = snapped.distanceToSqr(position);
                best = new Snap(path.id(), segment, snapped, node);
            }
        }
        return Optional.ofNullable(best);
    }

    /** Merges a single-path endpoint into a junction on the nearest path within the radius, otherwise just moves it. */
    public SplinePathNetwork joinEndpoint(UUID endpointId, Vec3 movedPosition, double radius) {
        Node endpoint = byId.get(endpointId);
        // Nodes that are not endpoints, or endpoints used by more than one segment, are simply
        // moved.
        if (endpoint == null || endpoint.role() == Role.JUNCTION || degree(endpointId) != 1) return move(endpointId, movedPosition);
        Optional<Snap> maybe = snap(movedPosition, endpointId, radius);
        if (maybe.isEmpty()) return move(endpointId, movedPosition);
        Snap snap = maybe.get();
        UUID existing = snap.nodeId();
        if (existing != null && paths.stream().anyMatch(path -> { int i = path.nodes().indexOf(endpointId); return i >= 0 && (i > 0 && path.nodes().get(i - 1).equals(existing) || i + 1 < path.nodes().size() && path.nodes().get(i + 1).equals(existing)); })) return move(endpointId, movedPosition);
        // Reuses the snapped node's id when the snap landed on a node. Otherwise a new junction id
        // is made.
        UUID junction = existing == null ? UUID.randomUUID() : existing;
        List<Node> changedNodes = new ArrayList<>();
        for (Node node : nodes) {
            if (node.id().equals(endpointId)) continue;
            // Drops the endpoint. A reused node is rewritten as a JUNCTION at the snap position,
            // which is its own position because snap took that node's position.
            changedNodes.add(node.id().equals(junction) ? new Node(junction, snap.position(), Role.JUNCTION) : node);
        }
        if (existing == null) changedNodes.add(new Node(junction, snap.position(), Role.JUNCTION));
        List<Path> changedPaths = new ArrayList<>();
        for (Path path : paths) {
            List<UUID> controls = new ArrayList<>(path.nodes());
            // A new junction is inserted after the segment's start control, only in the snapped
            // path.
            if (path.id().equals(snap.pathId()) && existing == null) controls.add(snap.segment() + 1, junction);
            // Redirects every reference to the removed endpoint to the junction. For example,
            // branch [F, E] snapped to the middle of [A, B] becomes [F, J], and [A, B] becomes [A,
            // J, B].
            Collections.replaceAll(controls, endpointId, junction);
            changedPaths.add(new Path(path.id(), controls));
        }
        return new SplinePathNetwork(changedNodes, changedPaths);
    }

    public SplinePathNetwork remove(UUID nodeId) {
        // Only nodes of degree 2 qualify, meaning one interior appearance or the ends of two
        // paths.
        if (!byId.containsKey(nodeId) || degree(nodeId) != 2) return this;
        List<Path> changedPaths = new ArrayList<>();
        for (Path path : paths) {
            if (!path.nodes().contains(nodeId)) { changedPaths.add(path); continue; }
            // A node at either end of a path, or on a two-control path, makes the whole call
            // return unchanged.
            if (path.nodes().getFirst().equals(nodeId) || path.nodes().getLast().equals(nodeId) || path.nodes().size() <= 2) return this;
            // For example, [A, B, C] without B becomes [A, C]. The constructor throws if A and C
            // then coincide.
            changedPaths.add(new Path(path.id(), path.nodes().stream().filter(id -> !id.equals(nodeId)).toList()));
        }
        return new SplinePathNetwork(nodes.stream().filter(node -> !node.id().equals(nodeId)).toList(), changedPaths);
    }

    public SplinePathNetwork duplicate(UUID pathId, Vec3 delta) {
        Path path = path(pathId);
        // The offset must be finite and at least 0.1 long, and the copy's nodes and new path must
        // fit the limits.
        if (path == null || !finite(delta) || delta.lengthSqr() < 1.0E-2 || nodes.size() + path.nodes().size() > MAX_NODES || paths.size() >= MAX_PATHS) return this;
        // Both ends must be terminals, so the copy forms its own component and does not share
        // junctions.
        if (byId.get(path.nodes().getFirst()).role() == Role.JUNCTION || byId.get(path.nodes().getLast()).role() == Role.JUNCTION) return this;
        List<Node> changedNodes = new ArrayList<>(nodes); List<UUID> controls = new ArrayList<>();
        for (UUID id : path.nodes()) {
            Node old = byId.get(id); UUID copy = UUID.randomUUID();
            // Each copy gets a new id, the offset position and the original role, so the copy
            // keeps its ENTER and EXIT ends.
            controls.add(copy); changedNodes.add(new Node(copy, old.position().add(delta), old.role()));
        }
        List<Path> changedPaths = new ArrayList<>(paths); changedPaths.add(new Path(UUID.randomUUID(), controls));
        return new SplinePathNetwork(changedNodes, changedPaths);
    }

    public boolean canRemoveEndpoint(UUID endpointId, UUID excludedPathId) {
        Node endpoint = byId.get(endpointId);
        // A degree-1 terminal belongs to exactly one path, so this holds only when that path is
        // not excludedPathId.
        return endpoint != null && endpoint.role() != Role.JUNCTION && degree(endpointId) == 1
                && paths.stream().anyMatch(path -> !path.id().equals(excludedPathId) && path.nodes().contains(endpointId));
    }

    public SplinePathNetwork removeEndpoint(UUID endpointId, UUID excludedPathId) {
        if (!canRemoveEndpoint(endpointId, excludedPathId)) return this;
        // Drops the whole path that holds the endpoint.
        List<Path> changedPaths = paths.stream().filter(path -> !path.nodes().contains(endpointId)).toList();
        java.util.Set<UUID> usedNodes = new java.util.HashSet<>();
        changedPaths.forEach(path -> usedNodes.addAll(path.nodes()));
        // Keeps only nodes still used by a path. For a branch [J, E], E goes away, and J stays as
        // a JUNCTION if another path uses it.
        return new SplinePathNetwork(nodes.stream().filter(node -> usedNodes.contains(node.id())).toList(), changedPaths);
    }

    /**
     * Filled on first use. Because the network is immutable, concurrent callers can at worst
     * compute the same value twice.
     */
    private volatile Boolean cachedRoutable;

    public boolean routable() {
        Boolean result = cachedRoutable;
        if (result != null) return result;
        boolean computed = checkRoutable();
        cachedRoutable = computed;
        return computed;
    }

    private boolean checkRoutable() {
        // There must be at least one path and at least one ENTER and one EXIT node.
        if (paths.isEmpty() || nodes.stream().noneMatch(node -> node.role() == Role.ENTER) || nodes.stream().noneMatch(node -> node.role() == Role.EXIT)) return false;
        Map<UUID, java.util.Set<UUID>> neighbors = new HashMap<>();
        // Builds an undirected adjacency from consecutive controls and ignores flow direction.
        for (Path path : paths) for (int i = 1; i < path.nodes().size(); i++) {
            UUID a = path.nodes().get(i - 1), b = path.nodes().get(i);
            neighbors.computeIfAbsent(a, ignored -> new HashSet<>()).add(b);
            neighbors.computeIfAbsent(b, ignored -> new HashSet<>()).add(a);
        }
        java.util.Set<UUID> visited = new HashSet<>(); ArrayDeque<UUID> stack = new ArrayDeque<>();
        for (Node start : nodes) {
            if (visited.contains(start.id())) continue;
            boolean enter = false, exit = false;
            stack.add(start.id());
            while (!stack.isEmpty()) {
                UUID id = stack.removeFirst();
                // visited.add returns false for nodes already reached, so each node is handled
                // once across all components.
                if (!visited.add(id)) continue;
                enter |= byId.get(id).role() == Role.ENTER; exit |= byId.get(id).role() == Role.EXIT;
                stack.addAll(neighbors.getOrDefault(id, java.util.Set.of()));
            }
            // Every connected component must reach both an ENTER and an EXIT. A node used by no
            // path is its own component and fails.
            if (!enter || !exit) return false;
        }
        // Every terminal must end exactly one segment, so an ENTER placed inside a path (degree 2)
        // makes the network unroutable.
        return visited.size() == nodes.size() && nodes.stream().allMatch(node -> node.role() == Role.JUNCTION || degree(node.id()) == 1);
    }

    public List<Route> routes(Vec3 departure, boolean fromEnter) { return routes(departure, fromEnter, null); }

    /**
     * Joins at the nearest projection onto any path. When no projection is found, nearest returns
     * null and the private overload returns an empty list.
     */
    public List<Route> routes(Vec3 departure, boolean fromEnter, ToDoubleFunction<List<Vec3>> extraCost) {
        if (!routable()) return List.of();
        Snap join = nearest(departure);
        return routes(join, fromEnter, extraCost);
    }

    public List<Route> routes(UUID joinNodeId, boolean fromEnter, ToDoubleFunction<List<Vec3>> extraCost) {
        if (!routable() || !byId.containsKey(joinNodeId)) return List.of();
        for (Path path : paths) {
            int index = path.nodes().indexOf(joinNodeId);
            // Uses the first path containing the node. The segment index is capped at size - 2, so
            // the last control of a 5-control path, at index 4, maps to segment 3. Setting nodeId
            // makes that node the source.
            if (index >= 0) return routes(new Snap(path.id(), Math.min(index, path.nodes().size() - 2), byId.get(joinNodeId).position(), joinNodeId), fromEnter, extraCost);
        }
        return List.of();
    }

    /** Validates a crossing against its path before computing its routes. */
    public List<Route> routesAt(Snap join, boolean fromEnter, ToDoubleFunction<List<Vec3>> extraCost) {
        Path path = join == null ? null : path(join.pathId());
        // The segment must exist on the named path. The join position itself is not checked.
        if (!routable() || path == null || join.segment() < 0 || join.segment() + 1 >= path.nodes().size()) return List.of();
        // A given node id must be a control of the join's path.
        if (join.nodeId() != null && !path.nodes().contains(join.nodeId())) return List.of();
        return routes(join, fromEnter, extraCost);
    }

    /**
     * When departure is true the search follows flow toward EXIT nodes. When it is false the arcs
     * are reversed and the search reaches ENTER nodes.
     */
    private List<Route> routes(Snap join, boolean departure, ToDoubleFunction<List<Vec3>> extraCost) {
        if (join == null) return List.of();
        PreparedRoutes prepared = prepareRoutes(join, departure);
        // The source is a node index, or nodes.size() for a join placed inside a segment.
        int source = prepared.anchor; List<List<Arc>> graph = prepared.graph;
        // Sized nodes.size() + 1 so the index of a join inside a segment is valid.
        double[] distances = new double[nodes.size() + 1]; Arrays.fill(distances, Double.POSITIVE_INFINITY);
        Arc[] previous = new Arc[nodes.size() + 1]; distances[source] = 0.0;
        // Breaking ties by node index makes the order of expansion the same on every run.
        PriorityQueue<Visit> queue = new PriorityQueue<>(Comparator.comparingDouble(Visit::distance).thenComparingInt(Visit::node));
        queue.add(new Visit(source, 0.0));
        while (!queue.isEmpty()) {
            Visit visit = queue.remove();
            // Skips queue entries made stale by a shorter distance found later, with a tolerance
            // of 1e-9.
            if (visit.distance() > distances[visit.node()] + 1.0E-9) continue;
            if (visit.node() != source && nodes.get(visit.node()).role() != Role.JUNCTION) continue; // Endpoints other than the anchor end a route and are not expanded.
            for (Arc arc : graph.get(visit.node())) {
                double cost = 0.0;
                // Each arc with positive length is charged a caller cost computed from its sampled
                // points, passed in a fresh list. safeCost turns NaN or infinite costs into 1e12
                // and negative costs into 0.
                if (extraCost != null && arc.length() > 1.0E-9) cost = safeCost(extraCost.applyAsDouble(new ArrayList<>(prepared.controls(arc))));
                double distance = visit.distance() + arc.length() + cost;
                // Updates only when the new distance is better by more than 1e-9, so between
                // nearly equal paths the first one found is kept.
                if (!(distance + 1.0E-9 >= distances[arc.to()])) {
                    distances[arc.to()] = distance; previous[arc.to()] = arc;
                    queue.add(new Visit(arc.to(), distance));
                }
            }
        }
        List<Route> result = new ArrayList<>();
        for (int index = 0; index < nodes.size(); index++) {
            Node node = nodes.get(index);
            // Only terminals of the target role that the search reached become routes.
            if (node.role() != (departure ? Role.EXIT : Role.ENTER) || !Double.isFinite(distances[index])) continue;
            List<Arc> arcs = new ArrayList<>();
            int current = index;
            // Follows the predecessor arcs back to the source and collects the route backwards.
            while (current != source && previous[current] != null) { arcs.add(previous[current]); current = previous[current].from(); }
            // A chain that does not end at the source is dropped.
            if (current != source) continue;
            Collections.reverse(arcs);
            RouteGeometry geometry = prepared.geometry(arcs, join.position(), departure, this);
            result.add(new Route(node.id(), node.position(), geometry.controls(), geometry.length(), geometry.priority()));
        }
        // Sorted by geometric length, then by endpoint id. Extra cost affects which path is chosen
        // but not the length used for sorting.
        result.sort(Comparator.comparingDouble(Route::length).thenComparing(Route::endpointId));
        return List.copyOf(result);
    }

    /**
     * Caches the prepared graphs per join and direction, the sampled legs and the route geometry within fixed limits.
     */
    private static final int MAX_PREPARED_JOINS = 4, MAX_PREPARED_POINTS = 16384;
    /**
     * The third argument turns on access order, so the first key is the least recently used join
     * and is evicted first.
     */
    private final Map<PreparedKey, PreparedRoutes> preparedRoutes = new LinkedHashMap<>(4, 0.75F, true);
    /**
     * Caches primary-lane answers keyed by control list, also in access order.
     */
    private final Map<List<Vec3>, Boolean> primaryLanes = new LinkedHashMap<>(16, 0.75F, true);

    /**
     * Snap equality includes the position, so a join at a slightly different point prepares a new
     * graph.
     */
    private record PreparedKey(Snap join, boolean departure) {}
    private record RouteGeometry(List<Vec3> controls, double length, int priority) {}

    /**
     * Holds the directed graph for one join and direction. Sampled legs are cached until a
     * MAX_PREPARED_POINTS budget is used up, with no eviction. Route geometry is cached in
     * least-recently-used order.
     */
    private static final class PreparedRoutes {
        private final int anchor; private final List<List<Arc>> graph;
        private final Map<Arc, List<Vec3>> legs = new HashMap<>(); private final Map<List<Arc>, RouteGeometry> routes = new LinkedHashMap<>(8, 0.75F, true);
        private int legPoints, routePoints;

        private PreparedRoutes(int anchor, List<List<Arc>> graph) { this.anchor = anchor; this.graph = graph; }

        private synchronized List<Vec3> controls(Arc arc) {
            List<Vec3> cached = legs.get(arc);
            if (cached != null) return cached;
            // The leg starts at the arc's start point, followed by the samples that append adds.
            List<Vec3> points = new ArrayList<>(); points.add(arc.segment().pointAtFraction(arc.start())); append(points, arc);
            List<Vec3> immutable = List.copyOf(points);
            // Stored only if it fits the remaining point budget. Otherwise it is returned without
            // caching and sampled again on the next call.
            if (immutable.size() <= MAX_PREPARED_POINTS - legPoints) { legs.put(arc, immutable); legPoints += immutable.size(); }
            return immutable;
        }

        private synchronized RouteGeometry geometry(List<Arc> arcs, Vec3 join, boolean departure, SplinePathNetwork network) {
            RouteGeometry cached = routes.get(arcs);
            if (cached != null) return cached;
            List<Vec3> controls = new ArrayList<>(); controls.add(join);
            // Each leg's first point repeats the previous end, so it is skipped.
            for (Arc arc : arcs) { List<Vec3> leg = controls(arc); controls.addAll(leg.subList(1, leg.size())); }
            // When searching toward ENTER, the points run from the join back to ENTER. Reversing
            // them puts the controls in flow order, ending at the join.
            if (!departure) Collections.reverse(controls);
            controls = WaypointSpline.of(controls).waypoints();
            // Length is the sum of arc lengths, not the length of the normalized controls.
            // Priority is 0 when every control follows the primary lane.
            RouteGeometry geometry = new RouteGeometry(controls, arcs.stream().mapToDouble(Arc::length).sum(), network.followsPrimaryLane(controls) ? 0 : 1);
            if (controls.size() <= MAX_PREPARED_POINTS) {
                // Evicts least-recently-used entries until fewer than 8 remain and the new
                // controls fit the point budget.
                while (!routes.isEmpty() && (routes.size() >= 8 || routePoints + controls.size() > MAX_PREPARED_POINTS)) {
                    List<Arc> old = routes.keySet().iterator().next(); routePoints -= routes.remove(old).controls().size();
                }
                // Copies the key so that callers' arc lists never alias the cache.
                routes.put(List.copyOf(arcs), geometry); routePoints += controls.size();
            }
            return geometry;
        }
    }

    /**
     * Synchronized on the network, which makes the cache lookup, the build and the eviction one
     * atomic step.
     */
    private synchronized PreparedRoutes prepareRoutes(Snap join, boolean departure) {
        PreparedKey key = new PreparedKey(join, departure);
        PreparedRoutes cached = preparedRoutes.get(key);
        if (cached != null) return cached;
        Path selected = path(join.pathId()); WaypointSpline.Segment selectedSegment = splines.get(join.pathId()).segments().get(join.segment());
        // Finds the fraction along the chosen segment nearest the join position, starting the
        // search at 0.0.
        double fraction = selectedSegment.nearestFraction(join.position(), 0.0);
        Map<UUID, Integer> index = new HashMap<>(); for (int i = 0; i < nodes.size(); i++) index.put(nodes.get(i).id(), i);
        // The source is the explicit node, the segment's start or end control when the fraction is
        // within 1e-8 of 0 or 1, or else the virtual index nodes.size(). A fraction of 0.4 splits
        // the segment into [0, 0.4] and [0.4, 1].
        int source = join.nodeId() != null ? index.get(join.nodeId()) : fraction <= 1.0E-8 ? index.get(selected.nodes().get(join.segment()))
                : fraction >= 1.0 - 1.0E-8 ? index.get(selected.nodes().get(join.segment() + 1)) : nodes.size();
        Map<UUID, Boolean> flow = flowDirections(index); List<List<Arc>> graph = new ArrayList<>();
        for (int i = 0; i <= nodes.size(); i++) graph.add(new ArrayList<>());
        for (Path path : paths) {
            // allowed is true when the path's flow matches the search direction. Arcs then point
            // along flow when departing and against flow otherwise.
            boolean allowed = flow.get(path.id()) == departure; WaypointSpline spline = splines.get(path.id());
            for (int segment = 0; segment < spline.segments().size(); segment++) {
                int from = index.get(path.nodes().get(segment)), to = index.get(path.nodes().get(segment + 1));
                WaypointSpline.Segment curve = spline.segments().get(segment);
                // Only the joined segment is split around the virtual source. Every other segment
                // is one arc.
                if (source == nodes.size() && path.id().equals(selected.id()) && segment == join.segment()) {
                    connectDirected(graph, from, source, curve, 0.0, fraction, allowed); connectDirected(graph, source, to, curve, fraction, 1.0, allowed);
                } else connectDirected(graph, from, to, curve, 0.0, 1.0, allowed);
            }
        }
        PreparedRoutes prepared = new PreparedRoutes(source, graph.stream().map(List::copyOf).toList());
        // Evicts the least recently used join once 4 are held.
        if (preparedRoutes.size() >= MAX_PREPARED_JOINS) preparedRoutes.remove(preparedRoutes.keySet().iterator().next());
        preparedRoutes.put(key, prepared); return prepared;
    }

    /** Returns whether every control lies within 0.5 of the first path's spline. */
    public synchronized boolean followsPrimaryLane(List<Vec3> controls) {
        // An empty network or an empty control list counts as on the lane.
        if (isEmpty() || controls.isEmpty()) return true;
        // get also refreshes the entry's place in access order.
        Boolean cached = primaryLanes.get(controls); if (cached != null) return cached;
        // The primary lane is whichever path comes first in the list.
        WaypointSpline primary = splines.get(paths.getFirst().id());
        boolean priority = controls.stream().allMatch(control -> primary.distanceTo(control) < 0.5);
        if (controls.size() <= MAX_PREPARED_POINTS) {
            // The cached point total is recounted on every call by summing the key sizes.
            int points = controls.size(); for (List<Vec3> key : primaryLanes.keySet()) points += key.size();
            // Evicts the oldest entries until fewer than 128 remain and the point total fits.
            while (!primaryLanes.isEmpty() && (primaryLanes.size() >= 128 || points > MAX_PREPARED_POINTS)) {
                List<Vec3> oldest = primaryLanes.keySet().iterator().next(); points -= oldest.size(); primaryLanes.remove(oldest);
            }
            // Stored as an unmodifiable copy, so later changes to the caller's list cannot alter
            // the key.
            primaryLanes.put(Collections.unmodifiableList(new ArrayList<>(controls)), priority);
        }
        return priority;
    }

    public static Optional<Route> select(List<Route> routes, Vec3 origin, java.util.function.ToDoubleFunction<Route> extraCost) {
        // Scores each route as length plus straight distance from origin to the endpoint plus
        // safeCost. Route A with length 10 and endpoint 3 away scores 13, which beats route B with
        // length 8 and endpoint 6 away, scoring 14. Ties go to the smaller endpoint id.
        return routes.stream().min(Comparator.comparingDouble((Route route) -> route.length()
                + (origin == null ? 0.0 : origin.distanceTo(route.endpoint()))
                + (extraCost == null ? 0.0 : safeCost(extraCost.applyAsDouble(route)))).thenComparing(Route::endpointId));
    }

    /** Prefers routes without traffic cost, then lower priority, then the lowest total cost. */
    public static Optional<Route> selectPrimary(List<Route> routes, Vec3 origin, java.util.function.ToDoubleFunction<Route> extraCost) {
        // The first key tests the raw extra cost above zero, so a route with cost 0 and priority 1
        // beats a route with cost 5 and priority 0. The total cost only decides among routes with
        // equal flags and priority.
        return routes.stream().min(Comparator.comparingInt((Route route) -> extraCost != null && extraCost.applyAsDouble(route) > 0.0 ? 1 : 0)
                .thenComparingInt(Route::priority)
                .thenComparingDouble(route -> route.length() + (origin == null ? 0.0 : origin.distanceTo(route.endpoint()))
                        + (extraCost == null ? 0.0 : safeCost(extraCost.applyAsDouble(route)))).thenComparing(Route::endpointId));
    }

    public void write(FriendlyByteBuf buffer) {
        // Nodes are written in list order, and the index map lets paths refer to them by position.
        buffer.writeVarInt(nodes.size()); Map<UUID, Integer> indices = new HashMap<>();
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i); indices.put(node.id(), i); buffer.writeUUID(node.id());
            // writeEnum encodes the Role ordinal, so reordering Role changes the wire format.
            buffer.writeDouble(node.position().x); buffer.writeDouble(node.position().y); buffer.writeDouble(node.position().z); buffer.writeEnum(node.role());
        }
        buffer.writeVarInt(paths.size());
        for (Path path : paths) {
            buffer.writeUUID(path.id()); buffer.writeVarInt(path.nodes().size());
            // Every referenced id is in indices, because the constructor required all references
            // to be nodes.
            for (UUID id : path.nodes()) buffer.writeVarInt(indices.get(id));
        }
    }

    public static SplinePathNetwork read(FriendlyByteBuf buffer) {
        // The count is checked before anything is read into memory.
        int nodeCount = checkedCount(buffer.readVarInt(), MAX_NODES); List<Node> nodes = new ArrayList<>();
        for (int i = 0; i < nodeCount; i++) nodes.add(new Node(buffer.readUUID(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readEnum(Role.class)));
        int pathCount = checkedCount(buffer.readVarInt(), MAX_PATHS); int controlCount = 0; List<Path> paths = new ArrayList<>();
        for (int i = 0; i < pathCount; i++) {
            // Each path's size is capped by the control budget left, so after 2000 controls a path
            // may declare at most 48.
            UUID pathId = buffer.readUUID(); int size = checkedCount(buffer.readVarInt(), MAX_CONTROLS - controlCount); controlCount += size;
            List<UUID> refs = new ArrayList<>();
            // Indices outside the node list throw instead of resolving.
            for (int j = 0; j < size; j++) { int index = buffer.readVarInt(); if (index < 0 || index >= nodes.size()) throw new IllegalArgumentException("Invalid spline node reference"); refs.add(nodes.get(index).id()); }
            paths.add(new Path(pathId, refs));
        }
        // The constructor does the remaining checks: duplicates, path length and coincident
        // controls.
        return new SplinePathNetwork(nodes, paths);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag(); ListTag nodeTags = new ListTag();
        // The position comes from WaypointSplineData.vector, and the role is stored by name, so
        // its order does not matter.
        for (Node node : nodes) { CompoundTag value = WaypointSplineData.vector(node.position()); value.putUUID("Id", node.id()); value.putString("Role", node.role().name()); nodeTags.add(value); }
        tag.put("Nodes", nodeTags); ListTag pathTags = new ListTag();
        for (Path path : paths) { CompoundTag value = new CompoundTag(); value.putUUID("Id", path.id()); ListTag controls = new ListTag(); for (UUID id : path.nodes()) { CompoundTag ref = new CompoundTag(); ref.putUUID("Id", id); controls.add(ref); } value.put("Controls", controls); pathTags.add(value); }
        tag.put("Paths", pathTags); return tag;
    }

    public static SplinePathNetwork fromTag(CompoundTag tag) {
        ListTag nodeTags = tag.getList("Nodes", Tag.TAG_COMPOUND), pathTags = tag.getList("Paths", Tag.TAG_COMPOUND);
        // Counts are checked before any node or path is built.
        if (nodeTags.size() > MAX_NODES || pathTags.size() > MAX_PATHS) throw new IllegalArgumentException("Spline network exceeds its limit");
        // Role.valueOf throws IllegalArgumentException for an unknown name.
        List<Node> nodes = new ArrayList<>(); for (int i = 0; i < nodeTags.size(); i++) { CompoundTag value = nodeTags.getCompound(i); nodes.add(new Node(value.getUUID("Id"), WaypointSplineData.vector(value), Role.valueOf(value.getString("Role")))); }
        // Controls are counted across paths as they are read, and the read throws once the total
        // passes MAX_CONTROLS.
        List<Path> paths = new ArrayList<>(); int controlCount = 0; for (int i = 0; i < pathTags.size(); i++) { CompoundTag value = pathTags.getCompound(i); ListTag controlTags = value.getList("Controls", Tag.TAG_COMPOUND); controlCount += controlTags.size(); if (controlCount > MAX_CONTROLS) throw new IllegalArgumentException("Spline controls exceed their limit"); List<UUID> controls = new ArrayList<>(); for (int j = 0; j < controlTags.size(); j++) controls.add(controlTags.getCompound(j).getUUID("Id")); paths.add(new Path(value.getUUID("Id"), controls)); }
        return new SplinePathNetwork(nodes, paths);
    }

    /**
     * Linear scan. Returns null for an unknown id.
     */
    private Path path(UUID pathId) { return paths.stream().filter(path -> path.id().equals(pathId)).findFirst().orElse(null); }
    /**
     * Replaces the path that has the same id and keeps the order of all paths.
     */
    private SplinePathNetwork replacePath(List<Node> updatedNodes, Path updatedPath) { return new SplinePathNetwork(updatedNodes, paths.stream().map(path -> path.id().equals(updatedPath.id()) ? updatedPath : path).toList()); }

    /** Projects a point onto the nearest path spline. */
    public Optional<Snap> projection(Vec3 position) {
        // Unlike snap, this has no radius and never sets nodeId. A later path at an equal distance
        // replaces the earlier one.
        Snap best = null; double bestDistance = Double.POSITIVE_INFINITY;
        for (Path path : paths) {
            WaypointSpline.Projection projection = splines.get(path.id()).project(position);
            if (projection.found() && !(projection.distance() >= bestDistance)) {
                bestDistance = projection.distance(); best = new Snap(path.id(), projection.segmentIndex(), projection.position(), null);
            }
        }
        return Optional.ofNullable(best);
    }

    private Snap nearest(Vec3 position) {
        // Null when no path gives a projection.
        return projection(position).orElse(null);
    }

    private static void connect(List<List<Arc>> graph, int from, int to, WaypointSpline.Segment segment, double start, double end) {
        // The length between two fractions comes from the difference of lengthToFraction values,
        // clamped at zero.
        double length = Math.max(0.0, segment.lengthToFraction(end) - segment.lengthToFraction(start));
        // Adds the arc in both directions, for the undirected graph that flowDirections uses.
        graph.get(from).add(new Arc(from, to, segment, start, end, length)); graph.get(to).add(new Arc(to, from, segment, end, start, length));
    }

    /**
     * Infers each path's travel direction from the roles of its end nodes, or otherwise from how the
     * distances to enter and exit nodes change along the path.
     */
    private Map<UUID, Boolean> flowDirections(Map<UUID, Integer> index) {
        List<List<Arc>> neutral = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) neutral.add(new ArrayList<>());
        for (Path path : paths) for (int i = 0; i + 1 < path.nodes().size(); i++)
            connect(neutral, index.get(path.nodes().get(i)), index.get(path.nodes().get(i + 1)), splines.get(path.id()).segments().get(i), 0.0, 1.0);
        // Multi-source shortest distances from every node to its nearest ENTER and its nearest
        // EXIT.
        double[] enters = terminalDistances(neutral, Role.ENTER), exits = terminalDistances(neutral, Role.EXIT);
        Map<UUID, Boolean> flow = new HashMap<>();
        for (Path path : paths) {
            Node first = byId.get(path.nodes().getFirst()), last = byId.get(path.nodes().getLast());
            boolean forward;
            // The end roles decide first: ENTER at the start or EXIT at the end means forward, and
            // this test runs before the reverse one.
            if (first.role() == Role.ENTER || last.role() == Role.EXIT) forward = true;
            else if (first.role() == Role.EXIT || last.role() == Role.ENTER) forward = false;
            else {
                int firstIndex = index.get(first.id()), lastIndex = index.get(last.id());
                // delta is how much (enter distance − exit distance) grows from the first end to
                // the last. With first at enter 2, exit 10 (−8) and last at enter 10, exit 2 (+8),
                // delta is 16, so the path runs forward. A delta of zero also counts as forward.
                double delta = enters[lastIndex] - exits[lastIndex] - (enters[firstIndex] - exits[firstIndex]);
                forward = delta >= -1.0E-8;
            }
            flow.put(path.id(), forward);
        }
        return flow;
    }

    private double[] terminalDistances(List<List<Arc>> graph, Role role) {
        double[] distances = new double[nodes.size()]; Arrays.fill(distances, Double.POSITIVE_INFINITY);
        PriorityQueue<Visit> queue = new PriorityQueue<>(Comparator.comparingDouble(Visit::distance));
        // Every node of the given role is a source at distance 0.
        for (int i = 0; i < nodes.size(); i++) if (nodes.get(i).role() == role) { distances[i] = 0.0; queue.add(new Visit(i, 0.0)); }
        while (!queue.isEmpty()) {
            Visit visit = queue.remove();
            if (visit.distance() > distances[visit.node()]) continue;
            for (Arc arc : graph.get(visit.node())) {
                double distance = visit.distance() + arc.length();
                if (!(distance >= distances[arc.to()])) { distances[arc.to()] = distance; queue.add(new Visit(arc.to(), distance)); }
            }
        }
        return distances;
    }

    private static void connectDirected(List<List<Arc>> graph, int from, int to, WaypointSpline.Segment segment, double start, double end, boolean forward) {
        // Adds one arc only. When reversed, start and end swap so sampling follows the arc's
        // direction.
        double length = Math.max(0.0, segment.lengthToFraction(end) - segment.lengthToFraction(start));
        if (forward) graph.get(from).add(new Arc(from, to, segment, start, end, length));
        else graph.get(to).add(new Arc(to, from, segment, end, start, length));
    }

    private static void append(List<Vec3> controls, Arc arc) {
        // Takes at least one sample and one more per 0.5 of length. An arc of length 1.2 gets 3
        // samples, at a third, two thirds and the end of its span. The start point is left to the
        // caller.
        int samples = Math.max(1, (int) Math.ceil(arc.length() / 0.5));
        for (int i = 1; i <= samples; i++) controls.add(arc.segment().pointAtFraction(arc.start() + (arc.end() - arc.start()) * i / samples));
    }

    /**
     * Negative counts and counts above max throw.
     */
    private static int checkedCount(int value, int max) { if (value < 0 || value > max) throw new IllegalArgumentException("Spline network exceeds its limit"); return value; }
    /**
     * Clamps costs: −3 becomes 0 and NaN or infinity becomes 1e12.
     */
    private static double safeCost(double value) { return Double.isFinite(value) ? Math.max(0.0, value) : 1.0E12; }
    private static boolean finite(Vec3 vector) { return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z); }

    /**
     * Value equality lets arcs serve as keys of the legs cache and parts of the route cache keys.
     */
    private record Arc(int from, int to, WaypointSpline.Segment segment, double start, double end, double length) {}
    private record Visit(int node, double distance) {}
    /**
     * Compares only the node and path lists. Splines and caches are derived from them.
     */
    @Override public boolean equals(Object other) { return other instanceof SplinePathNetwork network && nodes.equals(network.nodes) && paths.equals(network.paths); }
    @Override public int hashCode() { return hash; }
}
