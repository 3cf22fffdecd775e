/*
 * Holds an immutable graph of spline paths whose control points are shared nodes, and plans routes
 * across it. Every edit method returns either this network unchanged or a new network built by the
 * constructor, which re-checks the size limits, node ids and control references and builds one
 * WaypointSpline per path. Routing first checks routable(), then gives each path a flow direction
 * from its ENTER/EXIT ends and runs a shortest-path search from a join point through junction
 * nodes only. The search yields one Route per reachable EXIT when departing, or per ENTER when
 * arriving, and select or selectPrimary picks one of them. The same node-then-path layout is
 * written to network buffers and to NBT, and read back through the constructor.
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
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** Graph of spline paths whose control nodes can be shared between paths as junctions. */
public final class SplinePathNetwork {
    public static final int MAX_NODES = 256;
    public static final int MAX_PATHS = 64;
    /**
     * Bounds the summed control count of all paths together, not of a single path; the
     * constructor, read and fromTag all enforce it cumulatively.
     */
    public static final int MAX_CONTROLS = 2_048;
    /**
     * Used by branch as the snap radius when joining a new endpoint onto a nearby path.
     */
    public static final double JOIN_RADIUS = .75D;
    /**
     * Has no paths, so isEmpty() is true and routable() is false for it.
     */
    public static final SplinePathNetwork EMPTY = new SplinePathNetwork(List.of(), List.of());
    /**
     * ENTER and EXIT nodes are route terminals; the route search expands only JUNCTION nodes and
     * the join anchor, so no route passes through another endpoint.
     */
    public enum Role { JUNCTION, ENTER, EXIT }
    public record Node(UUID id, Vec3 position, Role role) {
        public Node {
            // A null position also fails here, because finite() treats null as invalid.
            if (id == null || !finite(position) || role == null) throw new IllegalArgumentException("Invalid spline node");
        }
    }
    /**
     * Node ids are only checked against existing nodes when a network is built from the path.
     */
    public record Path(UUID id, List<UUID> nodes) { public Path { nodes = List.copyOf(nodes); } }
    /**
     * segment is the index of the segment on the path, so controls segment and segment+1 bound it;
     * nodeId is set only when the snap landed on an existing control, and is null for a point in
     * the middle of a segment.
     */
    public record Snap(UUID pathId, int segment, Vec3 position, UUID nodeId) {}
    /**
     * priority is 0 when every control lies within 0.5 of the first path and 1 otherwise; length
     * is the geometric length only and never includes traffic delay.
     */
    public record Route(UUID endpointId, Vec3 endpoint, List<Vec3> controls, double length, int priority) {
        public Route(UUID endpointId, Vec3 endpoint, List<Vec3> controls, double length) {
            this(endpointId, endpoint, controls, length, 0);
        }
        public Route { controls = List.copyOf(controls); } }

    private final List<Node> nodes; private final List<Path> paths;
    /**
     * Both maps are derived from nodes and paths in the constructor and are not part of equals.
     */
    private final Map<UUID, Node> byId; private final Map<UUID, WaypointSpline> splines;

    public SplinePathNetwork(List<Node> nodes, List<Path> paths) {
        if (nodes.size() > MAX_NODES || paths.size() > MAX_PATHS) throw new IllegalArgumentException("Spline network exceeds its limit");
        this.nodes = List.copyOf(nodes); this.paths = List.copyOf(paths);
        Map<UUID, Node> indexed = new LinkedHashMap<>();
        // Nodes that no path references are allowed; only repeated node ids are rejected.
        for (Node node : nodes) if (indexed.putIfAbsent(node.id(), node) != null) throw new IllegalArgumentException("Duplicate spline node");
        Map<UUID, WaypointSpline> curves = new LinkedHashMap<>(); int count = 0;
        for (Path path : paths) {
            // The count grows before the check, so the limit applies to the running total across
            // paths; a repeated path id is caught because its spline is already keyed in curves.
            count += path.nodes().size();
            if (path.id() == null || path.nodes().size() < 2 || count > MAX_CONTROLS || curves.containsKey(path.id())) throw new IllegalArgumentException("Invalid spline path");
            List<Vec3> points = new ArrayList<>();
            for (UUID id : path.nodes()) {
                Node node = indexed.get(id);
                // Two consecutive controls closer than 1.0E-6 (squared distance below 1.0E-12) are
                // rejected. A control may still repeat later in the same path, as long as it is
                // not next to itself.
                if (node == null || !points.isEmpty() && points.getLast().distanceToSqr(node.position()) < 1.0E-12D) throw new IllegalArgumentException("Invalid spline path control");
                points.add(node.position());
            }
            // Spline points follow the path's control order, so segment i of the spline always
            // runs from control i to control i+1, which routes and snap rely on.
            curves.put(path.id(), WaypointSpline.of(points));
        }
        byId = Map.copyOf(indexed); splines = Map.copyOf(curves);
    }

    public List<Node> nodes() { return nodes; } public List<Path> paths() { return paths; }
    public Node node(UUID id) { return byId.get(id); } public boolean isEmpty() { return paths.isEmpty(); }
    public WaypointSpline spline(UUID id) { return splines.get(id); }
    /**
     * Looks up every id in byId; this works for paths of this network because the constructor
     * guaranteed each id exists.
     */
    public List<Vec3> points(Path path) { return path.nodes().stream().map(id -> byId.get(id).position()).toList(); }

    /**
     * Builds a single path over the waypoints that WaypointSpline.of yields, capped at MAX_NODES.
     * Ids are deterministic: node i gets UUID(0, i+1) and the path gets UUID(0, 0). For three
     * waypoints the roles are ENTER, JUNCTION, EXIT. Fewer than two waypoints gives EMPTY.
     */
    public static SplinePathNetwork linear(List<Vec3> controls) {
        List<Vec3> points = WaypointSpline.of(controls).waypoints().stream().limit(MAX_NODES).toList();
        if (points.size() < 2) return EMPTY;
        List<Node> nodes = new ArrayList<>();
        for (int index = 0; index < points.size(); index++) nodes.add(new Node(new UUID(0L, index + 1L), points.get(index),
                index == 0 ? Role.ENTER : index == points.size() - 1 ? Role.EXIT : Role.JUNCTION));
        return new SplinePathNetwork(nodes, List.of(new Path(new UUID(0L, 0L), nodes.stream().map(Node::id).toList())));
    }

    public SplinePathNetwork transformed(UnaryOperator<Vec3> transform) {
        // Keeps ids, roles and paths; a transform that yields a non-finite point, or makes two
        // consecutive controls coincide, causes the Node or network constructor to throw.
        return new SplinePathNetwork(nodes.stream().map(node -> new Node(node.id(), transform.apply(node.position()), node.role())).toList(), paths);
    }

    /**
     * Counts incident segments: each occurrence at index i adds one for a predecessor and one for
     * a successor. The end of one path scores 1, an interior control scores 2, and a node that
     * starts two paths also scores 2.
     */
    public int degree(UUID id) {
        int degree = 0;
        for (Path path : paths) for (int index = 0; index < path.nodes().size(); index++) if (path.nodes().get(index).equals(id)) {
            if (index > 0) degree++; if (index + 1 < path.nodes().size()) degree++;
        }
        return degree;
    }

    /**
     * Swaps ENTER and EXIT on the chosen endpoint and on the far end of every path it terminates,
     * unless that far end is a junction. For a single ENTER→EXIT path, flipping either end swaps
     * both, so the path keeps one of each.
     */
    public SplinePathNetwork flipEndpoint(UUID id) {
        Node selected = byId.get(id);
        if (selected == null || selected.role() == Role.JUNCTION) return this;
        Set<UUID> flipped = new HashSet<>(); flipped.add(id);
        for (Path path : paths) {
            UUID other = path.nodes().getFirst().equals(id) ? path.nodes().getLast()
                    : path.nodes().getLast().equals(id) ? path.nodes().getFirst() : null;
            if (other != null && byId.get(other).role() != Role.JUNCTION) flipped.add(other);
        }
        return new SplinePathNetwork(nodes.stream().map(node -> !flipped.contains(node.id()) ? node
                : new Node(node.id(), node.position(), node.role() == Role.ENTER ? Role.EXIT : Role.ENTER)).toList(), paths);
    }

    public SplinePathNetwork move(UUID id, Vec3 position) {
        // Returns this for unknown ids or non-finite positions; a move onto a neighbouring
        // control's position still makes the constructor throw.
        if (!byId.containsKey(id) || !finite(position)) return this;
        return new SplinePathNetwork(nodes.stream().map(node -> node.id().equals(id) ? new Node(id, position, node.role()) : node).toList(), paths);
    }

    /**
     * Adds a new JUNCTION control inside the segment. For segment 0 on [A, B, C] the path becomes
     * [A, N, B, C]. An out-of-range segment or a full node list leaves the network unchanged.
     */
    public SplinePathNetwork insert(UUID pathId, int segment, Vec3 position) {
        Path path = path(pathId);
        if (path == null || segment < 0 || segment + 1 >= path.nodes().size() || nodes.size() >= MAX_NODES) return this;
        UUID id = UUID.randomUUID(); List<Node> updated = new ArrayList<>(nodes); updated.add(new Node(id, position, Role.JUNCTION));
        List<UUID> controls = new ArrayList<>(path.nodes()); controls.add(segment + 1, id);
        return replacePath(updated, new Path(pathId, controls));
    }

    /**
     * Turns the source node into a junction and adds a new two-control path to a fresh endpoint
     * with the given role. Targets closer than 0.1 to the source are refused.
     */
    public SplinePathNetwork branch(UUID source, Vec3 position, Role role) {
        if (!byId.containsKey(source) || role == Role.JUNCTION || nodes.size() >= MAX_NODES || paths.size() >= MAX_PATHS
                || !finite(position) || byId.get(source).position().distanceToSqr(position) < .01D) return this;
        UUID endpoint = UUID.randomUUID();
        List<Node> updated = new ArrayList<>(nodes.stream().map(node -> node.id().equals(source)
                ? new Node(node.id(), node.position(), Role.JUNCTION) : node).toList());
        updated.add(new Node(endpoint, position, role));
        List<Path> branches = new ArrayList<>(paths); branches.add(new Path(UUID.randomUUID(), List.of(source, endpoint)));
        // The fresh endpoint has degree 1, so joinEndpoint can merge it into another path within
        // JOIN_RADIUS. Its own branch path is excluded from snapping because that path contains
        // the endpoint.
        return new SplinePathNetwork(updated, branches).joinEndpoint(endpoint, position, JOIN_RADIUS);
    }

    /**
     * Finds the nearest point on any path within radius, skipping paths that contain movingNode so
     * a node never snaps onto its own path. A projection within 0.25 of either end control of its
     * segment (squared 0.0625) snaps onto that control, and the start control is checked first.
     * Because only a strictly larger distance is skipped, a point exactly at radius is accepted,
     * and on equal distances a later path replaces an earlier one.
     */
    public Optional<Snap> snap(Vec3 position, UUID movingNode, double radius) {
        Snap best = null; double distance = radius * radius;
        for (Path path : paths) {
            if (movingNode != null && path.nodes().contains(movingNode)) continue;
            WaypointSpline.Projection projection = splines.get(path.id()).project(position);
            if (!projection.found() || projection.position().distanceToSqr(position) > distance) continue;
            int index = projection.segmentIndex(); UUID nodeId = null;
            if (projection.position().distanceToSqr(byId.get(path.nodes().get(index)).position()) < .0625D) nodeId = path.nodes().get(index);
            else if (projection.position().distanceToSqr(byId.get(path.nodes().get(index + 1)).position()) < .0625D) nodeId = path.nodes().get(index + 1);
            Vec3 snapped = nodeId == null ? projection.position() : byId.get(nodeId).position();
            // Snapping onto a control can move the point farther away, so the distance is checked
            // again against the best so far.
            if (snapped.distanceToSqr(position) > distance) continue;
            distance = snapped.distanceToSqr(position); best = new Snap(path.id(), index, snapped, nodeId);
        }
        return Optional.ofNullable(best);
    }

    /**
     * Merges a degree-1 endpoint into the nearest path. If the snap hit a control, that control
     * absorbs the endpoint and becomes a JUNCTION. Otherwise a new junction is inserted into the
     * snapped path at segment+1. In both cases the endpoint id is replaced by the junction id in
     * every path, and the endpoint node is dropped. In every refused case the call acts like
     * move(id, position).
     */
    public SplinePathNetwork joinEndpoint(UUID id, Vec3 position, double radius) {
        Node endpoint = byId.get(id);
        if (endpoint == null || endpoint.role() == Role.JUNCTION || degree(id) != 1) return move(id, position);
        // adjacent is false when the snap is mid-segment (nodeId null), so only merges onto a
        // control already directly linked to the endpoint are refused.
        Optional<Snap> selected = snap(position, id, radius); if (selected.isEmpty() || adjacent(id, selected.get().nodeId())) return move(id, position);
        Snap snap = selected.get(); UUID junction = snap.nodeId() == null ? UUID.randomUUID() : snap.nodeId();
        List<Node> updated = new ArrayList<>();
        for (Node node : nodes) {
            if (node.id().equals(id)) continue;
            // A snapped control keeps its id and position, since snap.position equals its
            // position, but loses any ENTER or EXIT role.
            updated.add(node.id().equals(junction) ? new Node(junction, snap.position(), Role.JUNCTION) : node);
        }
        if (snap.nodeId() == null) updated.add(new Node(junction, snap.position(), Role.JUNCTION));
        List<Path> joined = new ArrayList<>();
        for (Path path : paths) {
            List<UUID> controls = new ArrayList<>(path.nodes());
            // The snapped path never contains the endpoint, so inserting the junction here cannot
            // shift a replaced occurrence.
            if (path.id().equals(snap.pathId()) && snap.nodeId() == null) controls.add(snap.segment() + 1, junction);
            Collections.replaceAll(controls, id, junction); joined.add(new Path(path.id(), controls));
        }
        return new SplinePathNetwork(updated, joined);
    }

    public SplinePathNetwork remove(UUID id) {
        // Degree 2 together with the first/last check below leaves only one case: a control that
        // sits once, inside a single path.
        if (!byId.containsKey(id) || degree(id) != 2) return this; List<Path> updated = new ArrayList<>();
        for (Path path : paths) {
            if (!path.nodes().contains(id)) { updated.add(path); continue; }
            if (path.nodes().getFirst().equals(id) || path.nodes().getLast().equals(id) || path.nodes().size() <= 2) return this;
            updated.add(new Path(path.id(), path.nodes().stream().filter(node -> !node.equals(id)).toList()));
        }
        return new SplinePathNetwork(nodes.stream().filter(node -> !node.id().equals(id)).toList(), updated);
    }

    /**
     * Copies a whole path with fresh node and path ids, shifted by offset, which must be at least
     * 0.1 long. Both ends must be non-junction, so the copy starts out unconnected; interior
     * copies keep their roles, including JUNCTION.
     */
    public SplinePathNetwork duplicate(UUID pathId, Vec3 offset) {
        Path source = path(pathId);
        if (source == null || !finite(offset) || offset.lengthSqr() < .01D || nodes.size() + source.nodes().size() > MAX_NODES
                || paths.size() >= MAX_PATHS || byId.get(source.nodes().getFirst()).role() == Role.JUNCTION
                || byId.get(source.nodes().getLast()).role() == Role.JUNCTION) return this;
        List<Node> updated = new ArrayList<>(nodes); List<UUID> controls = new ArrayList<>();
        for (UUID id : source.nodes()) {
            Node node = byId.get(id); UUID copy = UUID.randomUUID(); controls.add(copy);
            updated.add(new Node(copy, node.position().add(offset), node.role()));
        }
        List<Path> copies = new ArrayList<>(paths); copies.add(new Path(UUID.randomUUID(), controls));
        return new SplinePathNetwork(updated, copies);
    }

    /**
     * True only for a degree-1 ENTER or EXIT endpoint. Degree 1 places it on exactly one path, and
     * that path must not be requiredPath.
     */
    public boolean canRemoveEndpoint(UUID id, UUID requiredPath) {
        Node node = byId.get(id);
        return node != null && node.role() != Role.JUNCTION && degree(id) == 1 && paths.stream().anyMatch(path -> !path.id().equals(requiredPath) && path.nodes().contains(id));
    }

    public SplinePathNetwork removeEndpoint(UUID id, UUID requiredPath) {
        if (!canRemoveEndpoint(id, requiredPath)) return this;
        // Drops the endpoint's path, then keeps only nodes still used by a remaining path, so
        // controls used only by that path disappear too.
        List<Path> retained = paths.stream().filter(path -> !path.nodes().contains(id)).toList();
        Set<UUID> used = new HashSet<>(); retained.forEach(path -> used.addAll(path.nodes()));
        return new SplinePathNetwork(nodes.stream().filter(node -> used.contains(node.id())).toList(), retained);
    }

    /**
     * Requires at least one ENTER and one EXIT, every connected component to hold both roles, and
     * every non-junction node to have degree 1. A node that no path uses forms a component of its
     * own and therefore fails the test.
     */
    public boolean routable() {
        if (paths.isEmpty() || nodes.stream().noneMatch(node -> node.role() == Role.ENTER) || nodes.stream().noneMatch(node -> node.role() == Role.EXIT)) return false;
        Map<UUID, Set<UUID>> neighbors = new HashMap<>();
        for (Path path : paths) for (int index = 1; index < path.nodes().size(); index++) {
            UUID from = path.nodes().get(index - 1), to = path.nodes().get(index);
            neighbors.computeIfAbsent(from, key -> new HashSet<>()).add(to); neighbors.computeIfAbsent(to, key -> new HashSet<>()).add(from);
        }
        Set<UUID> reached = new HashSet<>(); ArrayDeque<UUID> pending = new ArrayDeque<>();
        for (Node start : nodes) {
            // Each start that an earlier search has not reached begins a breadth-first search of a
            // new component over undirected segment links.
            if (reached.contains(start.id())) continue; boolean enter = false, exit = false; pending.add(start.id());
            while (!pending.isEmpty()) {
                UUID id = pending.removeFirst(); if (!reached.add(id)) continue;
                enter |= byId.get(id).role() == Role.ENTER; exit |= byId.get(id).role() == Role.EXIT;
                pending.addAll(neighbors.getOrDefault(id, Set.of()));
            }
            if (!enter || !exit) return false;
        }
        return reached.size() == nodes.size() && nodes.stream().allMatch(node -> node.role() == Role.JUNCTION || degree(node.id()) == 1);
    }

    public List<Route> routes(Vec3 target, boolean departing) { return routes(target, departing, null); }
    /**
     * Joins at the closest projection onto any path; see projection for how ties are broken.
     */
    public List<Route> routes(Vec3 target, boolean departing, ToDoubleFunction<List<Vec3>> trafficCost) {
        if (!routable()) return List.of();
        Snap join = nearest(target); return routes(join, departing, trafficCost);
    }

    /**
     * Uses the first path containing the node. Its segment index is clamped so that a last control
     * maps to the last segment: a node at index 3 of a four-control path gives segment 2.
     */
    public List<Route> routes(UUID junction, boolean departing, ToDoubleFunction<List<Vec3>> trafficCost) {
        if (!routable() || !byId.containsKey(junction)) return List.of();
        for (Path candidate : paths) { int index = candidate.nodes().indexOf(junction);
            if (index >= 0) return routes(new Snap(candidate.id(), Math.min(index, candidate.nodes().size() - 2),
                    byId.get(junction).position(), junction), departing, trafficCost); }
        return List.of();
    }

    /** Routes from a caller-supplied crossing once its path, segment and node are checked against this network. */
    public List<Route> routesAt(Snap crossing, boolean departing, ToDoubleFunction<List<Vec3>> trafficCost) {
        Path path = crossing == null ? null : path(crossing.pathId());
        if (!routable() || path == null || crossing.segment() < 0 || crossing.segment() + 1 >= path.nodes().size()) return List.of();
        // The node only has to belong to the path, not to bound the given segment.
        if (crossing.nodeId() != null && !path.nodes().contains(crossing.nodeId())) return List.of();
        return routes(crossing, departing, trafficCost);
    }

    /**
     * Shared search behind the public routes methods; join must hold a valid path and segment of
     * this network.
     */
    private List<Route> routes(Snap join, boolean departing, ToDoubleFunction<List<Vec3>> trafficCost) {
        if (join == null) return List.of();
        Path selected = path(join.pathId()); WaypointSpline.Segment joinedSegment = splines.get(join.pathId()).segments().get(join.segment());
        // The join position is turned into a fraction along its segment. When the join is not a
        // node, fractions within 1.0E-8 of either end collapse the anchor onto that end control.
        double fraction = joinedSegment.nearestFraction(join.position(), 0D);
        Map<UUID, Integer> indices = new HashMap<>(); for (int index = 0; index < nodes.size(); index++) indices.put(nodes.get(index).id(), index);
        // Index nodes.size() stands for an extra graph vertex when the join lies between two controls.
        int anchor = join.nodeId() != null ? indices.get(join.nodeId()) : fraction <= 1.0E-8D
                ? indices.get(selected.nodes().get(join.segment())) : fraction >= 0.99999999D
                ? indices.get(selected.nodes().get(join.segment() + 1)) : nodes.size();
        // Each path gets a fixed flow direction, which makes the graph below directed.
        Map<UUID, Boolean> directions = flowDirections(indices);
        List<List<Arc>> graph = new ArrayList<>(); for (int index = 0; index <= nodes.size(); index++) graph.add(new ArrayList<>());
        for (Path path : paths) {
            // Departing searches follow the flow toward EXIT nodes. Arriving searches walk against
            // the flow toward ENTER nodes, and the result is reversed later.
            boolean forward = directions.get(path.id()) == departing;
            WaypointSpline spline = splines.get(path.id());
            for (int index = 0; index < spline.segments().size(); index++) {
                int from = indices.get(path.nodes().get(index)), to = indices.get(path.nodes().get(index + 1));
                WaypointSpline.Segment segment = spline.segments().get(index);
                // Only the joined segment is split, into two arcs at fraction that pass through
                // the extra vertex.
                if (anchor == nodes.size() && path.id().equals(selected.id()) && index == join.segment()) {
                    connectDirected(graph, from, anchor, segment, 0D, fraction, forward);
                    connectDirected(graph, anchor, to, segment, fraction, 1D, forward);
                } else connectDirected(graph, from, to, segment, 0D, 1D, forward);
            }
        }
        // Dijkstra search from the anchor over nodes.size()+1 vertices; prev stores the arc that
        // last improved each vertex.
        double[] distances = new double[nodes.size() + 1]; Arrays.fill(distances, Double.POSITIVE_INFINITY); Arc[] prev = new Arc[nodes.size() + 1];
        distances[anchor] = 0D; PriorityQueue<Visit> queue = new PriorityQueue<>(Comparator.comparingDouble(Visit::distance).thenComparingInt(Visit::node));
        queue.add(new Visit(anchor, 0D));
        while (!queue.isEmpty()) {
            // Skips stale queue entries, allowing a tolerance of 1.0E-9.
            Visit visit = queue.remove(); if (visit.distance() > distances[visit.node()] + 1.0E-9D) continue;
            if (visit.node() != anchor && nodes.get(visit.node()).role() != Role.JUNCTION) continue;
            for (Arc arc : graph.get(visit.node())) {
                double delay = 0D;
                // Traffic cost is charged per arc on a sampled polyline of that arc, which begins
                // at the arc's start point. It affects only the search order and never the
                // reported route length.
                if (trafficCost != null && arc.length() > 1.0E-9D) {
                    List<Vec3> leg = new ArrayList<>(); leg.add(arc.segment().pointAtFraction(arc.start())); append(leg, arc);
                    delay = safeCost(trafficCost.applyAsDouble(leg));
                }
                double distance = visit.distance() + arc.length() + delay;
                // An arc must beat the current distance by more than 1.0E-9, so on ties the first
                // path found is kept.
                if (distance + 1.0E-9D >= distances[arc.to()]) continue; distances[arc.to()] = distance;
                prev[arc.to()] = arc; queue.add(new Visit(arc.to(), distance));
            }
        }
        List<Route> routes = new ArrayList<>();
        for (int index = 0; index < nodes.size(); index++) {
            Node endpoint = nodes.get(index);
            if (endpoint.role() != (departing ? Role.EXIT : Role.ENTER) || !Double.isFinite(distances[index])) continue;
            List<Arc> arcs = new ArrayList<>(); int cursor = index;
            // Follows prev arcs back to the anchor; a walk that stops elsewhere has no usable
            // chain, so its endpoint is skipped.
            while (cursor != anchor && prev[cursor] != null) { arcs.add(prev[cursor]); cursor = prev[cursor].from(); }
            if (cursor != anchor) continue; Collections.reverse(arcs);
            // Controls start at the join position, followed by samples of each arc in search
            // order.
            List<Vec3> controls = new ArrayList<>(); controls.add(join.position()); for (Arc arc : arcs) append(controls, arc);
            // Arriving routes are reversed so that controls run from the ENTER endpoint to the
            // join. Both kinds are then normalised through WaypointSpline.of.
            if (!departing) Collections.reverse(controls); controls = WaypointSpline.of(controls).waypoints();
            WaypointSpline primary = splines.get(paths.getFirst().id());
            // The first path in the list is the primary one, and a route that leaves it by 0.5 or
            // more anywhere is ranked lower.
            int priority = controls.stream().allMatch(point -> primary.project(point).distance() < .5D) ? 0 : 1;
            routes.add(new Route(endpoint.id(), endpoint.position(), controls, arcs.stream().mapToDouble(Arc::length).sum(), priority));
        }
        // Sorting by length and then endpoint id keeps the output order deterministic.
        routes.sort(Comparator.comparingDouble(Route::length).thenComparing(Route::endpointId));
        return List.copyOf(routes);
    }

    /**
     * Chooses the lowest value of route length, plus the straight distance from the route's
     * endpoint to externalTarget, plus the sanitised traffic cost. For example, a route of length
     * 10 whose endpoint is 3 away scores 13 with no traffic; equal scores fall to the smaller
     * endpoint id.
     */
    public static Optional<Route> select(List<Route> routes, Vec3 externalTarget, ToDoubleFunction<Route> trafficCost) {
        return routes.stream().min(Comparator.comparingDouble((Route route) -> route.length()
                + (externalTarget == null ? 0D : externalTarget.distanceTo(route.endpoint()))
                + (trafficCost == null ? 0D : safeCost(trafficCost.applyAsDouble(route))))
                .thenComparing(Route::endpointId));
    }

    /** Prefers routes without traffic cost, then routes that stay on the first path, then the cheapest. */
    public static Optional<Route> selectPrimary(List<Route> routes, Vec3 externalTarget, ToDoubleFunction<Route> trafficCost) {
        // The first key reads the raw cost, so a NaN cost counts as no traffic there, while the
        // summed key passes it through safeCost as 1.0E12.
        return routes.stream().min(Comparator.comparingInt((Route route) -> trafficCost != null && trafficCost.applyAsDouble(route) > 0D ? 1 : 0)
                .thenComparingInt(Route::priority)
                .thenComparingDouble(route -> route.length() + (externalTarget == null ? 0D : externalTarget.distanceTo(route.endpoint()))
                        + (trafficCost == null ? 0D : safeCost(trafficCost.applyAsDouble(route))))
                .thenComparing(Route::endpointId));
    }

    /**
     * Writes nodes first, then each path as indices into that node order. The order must match
     * read exactly.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(nodes.size()); Map<UUID, Integer> indices = new HashMap<>();
        for (int index = 0; index < nodes.size(); index++) { Node node = nodes.get(index); indices.put(node.id(), index);
            buf.writeUUID(node.id()); buf.writeDouble(node.position().x); buf.writeDouble(node.position().y); buf.writeDouble(node.position().z); buf.writeEnum(node.role()); }
        buf.writeVarInt(paths.size());
        for (Path path : paths) { buf.writeUUID(path.id()); buf.writeVarInt(path.nodes().size());
            for (UUID id : path.nodes()) buf.writeVarInt(indices.get(id)); }
    }

    /**
     * Every count is bounds-checked before any list grows. The control budget shrinks by each
     * path's size, so the totals can never pass MAX_CONTROLS. Node references must index nodes
     * already read, and the constructor then re-validates the whole network.
     */
    public static SplinePathNetwork read(FriendlyByteBuf buf) {
        int count = checkedCount(buf.readVarInt(), MAX_NODES); List<Node> nodes = new ArrayList<>();
        for (int index = 0; index < count; index++) nodes.add(new Node(buf.readUUID(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readEnum(Role.class)));
        int paths = checkedCount(buf.readVarInt(), MAX_PATHS), controls = 0; List<Path> routes = new ArrayList<>();
        // MAX_CONTROLS - controls is the budget left for this path.
        for (int index = 0; index < paths; index++) { UUID id = buf.readUUID(); int size = checkedCount(buf.readVarInt(), MAX_CONTROLS - controls); controls += size; List<UUID> refs = new ArrayList<>();
            for (int point = 0; point < size; point++) { int node = buf.readVarInt(); if (node < 0 || node >= nodes.size()) throw new IllegalArgumentException("Invalid spline node reference"); refs.add(nodes.get(node).id()); }
            routes.add(new Path(id, refs)); }
        return new SplinePathNetwork(nodes, routes);
    }

    /**
     * Stores each node's position through WaypointSplineData.vector, plus its Id and Role name.
     * Path controls are stored as compounds that hold node ids rather than indices.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag(); ListTag storedNodes = new ListTag();
        for (Node node : nodes) { CompoundTag storedNode = WaypointSplineData.vector(node.position()); storedNode.putUUID("Id", node.id()); storedNode.putString("Role", node.role().name()); storedNodes.add(storedNode); }
        tag.put("Nodes", storedNodes); ListTag storedPaths = new ListTag();
        for (Path path : paths) { CompoundTag storedPath = new CompoundTag(); storedPath.putUUID("Id", path.id()); ListTag controls = new ListTag();
            for (UUID id : path.nodes()) { CompoundTag ref = new CompoundTag(); ref.putUUID("Id", id); controls.add(ref); }
            storedPath.put("Controls", controls); storedPaths.add(storedPath); }
        tag.put("Paths", storedPaths); return tag;
    }

    public static SplinePathNetwork fromTag(CompoundTag tag) {
        // Type 10 is the NBT compound tag type.
        ListTag storedNodes = tag.getList("Nodes", 10), storedPaths = tag.getList("Paths", 10);
        if (storedNodes.size() > MAX_NODES || storedPaths.size() > MAX_PATHS) throw new IllegalArgumentException("Spline network exceeds its limit");
        List<Node> nodes = new ArrayList<>(); for (int index = 0; index < storedNodes.size(); index++) {
            // Role.valueOf throws on an unknown role name, and unknown control ids are rejected by
            // the constructor.
            CompoundTag storedNode = storedNodes.getCompound(index); nodes.add(new Node(storedNode.getUUID("Id"), WaypointSplineData.vector(storedNode), Role.valueOf(storedNode.getString("Role"))));
        }
        List<Path> paths = new ArrayList<>(); int count = 0; for (int index = 0; index < storedPaths.size(); index++) {
            CompoundTag storedPath = storedPaths.getCompound(index); ListTag controls = storedPath.getList("Controls", 10); count += controls.size();
            if (count > MAX_CONTROLS) throw new IllegalArgumentException("Spline controls exceed their limit"); List<UUID> ids = new ArrayList<>();
            for (int point = 0; point < controls.size(); point++) ids.add(controls.getCompound(point).getUUID("Id"));
            paths.add(new Path(storedPath.getUUID("Id"), ids));
        }
        return new SplinePathNetwork(nodes, paths);
    }

    /**
     * Linear scan over paths; returns null when no path has the id.
     */
    private Path path(UUID id) { return paths.stream().filter(path -> path.id().equals(id)).findFirst().orElse(null); }
    /**
     * True if the two ids are consecutive controls, in either order, on any path.
     */
    private boolean adjacent(UUID id, UUID other) {
        for (Path path : paths) for (int index = 1; index < path.nodes().size(); index++) {
            UUID from = path.nodes().get(index - 1), to = path.nodes().get(index);
            if (from.equals(id) && to.equals(other) || to.equals(id) && from.equals(other)) return true;
        }
        return false;
    }
    /**
     * Swaps in the path with the matching id and keeps every other path in place.
     */
    private SplinePathNetwork replacePath(List<Node> updated, Path replacement) {
        return new SplinePathNetwork(updated, paths.stream().map(path -> path.id().equals(replacement.id()) ? replacement : path).toList());
    }
    /**
     * Projects the target onto every path and keeps the closest result. Because only a strictly
     * smaller distance replaces the current best, the earlier path wins ties. The Snap never names
     * a node.
     */
    public Optional<Snap> projection(Vec3 target) {
        Snap best = null; double distance = Double.POSITIVE_INFINITY;
        for (Path path : paths) { WaypointSpline.Projection projection = splines.get(path.id()).project(target);
            if (projection.found() && !(projection.distance() >= distance)) { distance = projection.distance(); best = new Snap(path.id(), projection.segmentIndex(), projection.position(), null); }
        }
        return Optional.ofNullable(best);
    }
    private Snap nearest(Vec3 target) { return projection(target).orElse(null); }
    /**
     * Adds an undirected link as two arcs of equal length; the reverse arc runs from end back to
     * start on the same segment.
     */
    private static void connect(List<List<Arc>> graph, int from, int to, WaypointSpline.Segment segment, double start, double end) {
        // The arc length is the difference in arc length along the segment, clamped at zero.
        double length = Math.max(0D, segment.lengthToFraction(end) - segment.lengthToFraction(start));
        graph.get(from).add(new Arc(from, to, segment, start, end, length)); graph.get(to).add(new Arc(to, from, segment, end, start, length));
    }
    /**
     * A path runs forward (first control to last) if it starts at ENTER or ends at EXIT, and
     * backward if it starts at EXIT or ends at ENTER. Otherwise each end is scored as distance to
     * the nearest ENTER minus distance to the nearest EXIT. The path runs forward when that score
     * does not fall from first to last by more than 1.0E-8. For example, a first end with scores 2
     * and 10 gives -8 and a last end with 10 and 2 gives 8, so the rise of 16 makes the path
     * forward.
     */
    private Map<UUID, Boolean> flowDirections(Map<UUID, Integer> indices) {
        List<List<Arc>> graph = new ArrayList<>(); for (int index = 0; index < nodes.size(); index++) graph.add(new ArrayList<>());
        for (Path path : paths) for (int index = 0; index + 1 < path.nodes().size(); index++) connect(graph, indices.get(path.nodes().get(index)), indices.get(path.nodes().get(index + 1)),
                splines.get(path.id()).segments().get(index), 0D, 1D);
        double[] entries = terminalDistances(graph, Role.ENTER), exits = terminalDistances(graph, Role.EXIT);
        Map<UUID, Boolean> result = new HashMap<>();
        for (Path path : paths) {
            Node first = byId.get(path.nodes().getFirst()), last = byId.get(path.nodes().getLast());
            boolean forward; if (first.role() == Role.ENTER || last.role() == Role.EXIT) forward = true;
            else if (first.role() == Role.EXIT || last.role() == Role.ENTER) forward = false;
            else { int from = indices.get(first.id()), to = indices.get(last.id()); forward = (entries[to] - exits[to]) - (entries[from] - exits[from]) >= -1.0E-8D; }
            result.put(path.id(), forward);
        }
        return result;
    }
    /**
     * Multi-source Dijkstra over the undirected graph, seeded with every node of the given role at
     * distance 0; nodes that cannot be reached stay at infinity.
     */
    private double[] terminalDistances(List<List<Arc>> graph, Role role) {
        double[] result = new double[nodes.size()]; Arrays.fill(result, Double.POSITIVE_INFINITY); PriorityQueue<Visit> queue = new PriorityQueue<>(Comparator.comparingDouble(Visit::distance));
        for (int index = 0; index < nodes.size(); index++) if (nodes.get(index).role() == role) { result[index] = 0D; queue.add(new Visit(index, 0D)); }
        while (!queue.isEmpty()) {
            Visit visit = queue.remove(); if (visit.distance() > result[visit.node()]) continue;
            for (Arc arc : graph.get(visit.node())) { double distance = visit.distance() + arc.length();
                if (distance >= result[arc.to()]) continue; result[arc.to()] = distance; queue.add(new Visit(arc.to(), distance)); }
        }
        return result;
    }
    /**
     * Adds a single arc, from→to when forward, otherwise to→from with its fractions swapped, so
     * the arc always points along the chosen travel direction.
     */
    private static void connectDirected(List<List<Arc>> graph, int from, int to, WaypointSpline.Segment segment, double start, double end, boolean forward) {
        double length = Math.max(0D, segment.lengthToFraction(end) - segment.lengthToFraction(start));
        if (forward) graph.get(from).add(new Arc(from, to, segment, start, end, length));
        else graph.get(to).add(new Arc(to, from, segment, end, start, length));
    }
    private static void append(List<Vec3> points, Arc arc) {
        // Takes at least one sample per half block and leaves out the arc's start point. For
        // length 1.2, ceil(2.4) = 3 gives points at one third, two thirds and the full distance
        // from start to end.
        int samples = Math.max(1, (int) Math.ceil(arc.length() / .5D));
        for (int index = 1; index <= samples; index++) points.add(arc.segment().pointAtFraction(arc.start() + (arc.end() - arc.start()) * index / samples));
    }
    private static int checkedCount(int count, int maximum) { if (count < 0 || count > maximum) throw new IllegalArgumentException("Spline network exceeds its limit"); return count; }
    /**
     * Infinite or NaN costs become a large finite penalty of 1.0E12, and negative costs become 0,
     * so a traffic function can never shorten a route.
     */
    private static double safeCost(double cost) { return Double.isFinite(cost) ? Math.max(0D, cost) : 1.0E12D; }
    private static boolean finite(Vec3 position) { return position != null && Double.isFinite(position.x) && Double.isFinite(position.y) && Double.isFinite(position.z); }
    /**
     * start and end are fractions along segment; on reverse arcs start is greater than end.
     */
    private record Arc(int from, int to, WaypointSpline.Segment segment, double start, double end, double length) {}
    private record Visit(int node, double distance) {}
    /**
     * Equality uses only the node and path lists, because the maps are rebuilt from them.
     */
    @Override public boolean equals(Object obj) { return obj instanceof SplinePathNetwork other && nodes.equals(other.nodes) && paths.equals(other.paths); }
    @Override public int hashCode() { return Objects.hash(nodes, paths); }
}
