/*
 * Builds and edits a lane layout stored as a SplinePathNetwork: path 0 is the center lane, and
 * every later path is a side lane with the same number of nodes, offset along the approach facing.
 * Most edits first check the layout with structured(). They then change positions through move(),
 * so ids, roles and paths stay fixed. Edits that change size (resize, insert, removeColumn) act on
 * every lane at once, so columns stay aligned. defaults() and prepare() produce the editable
 * layout from docking axes or a saved network, connected() adds branch and merge curves to it, and
 * restoreLayout() strips those curves off again.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public final class DockingApproachLanes {
    /**
     * Distance along the normalized facing between a lane and the copy that resize() makes of it.
     */
    public static final double DEFAULT_SPACING = 12.0D;
    /**
     * Lane count that defaults() asks resize() for: the center lane plus one side lane.
     */
    public static final int DEFAULT_LANES = 2;

    private DockingApproachLanes() {
    }

    /**
     * Returns EMPTY when there are no axes. Throws when facing × up can't be normalized to unit
     * length, as when the first axis faces along up.
     */
    public static SplinePathNetwork defaults(List<DockingApproachAxis> axes, Vec3 up) {
        if (axes.isEmpty()) {
            return SplinePathNetwork.EMPTY;
        }
        var facing = axes.getFirst().facing();
        var lateral = facing.cross(up).normalize();
        if (lateral.lengthSqr() < 0.5D) {
            throw new IllegalArgumentException("Invalid approach frame");
        }
        // Each center point sits in front of its axis tip by the axis distance capped at 10, so a
        // distance of 25 gives a point 10 out. Points are ordered by their sideways coordinate so
        // the lane runs across the axes, and distinct() drops axes that yield the same point.
        var centers = new ArrayList<>(axes.stream().map(axis -> axis.tip().add(axis.facing().scale(Math.min(axis.distance(), 10.0D)))).sorted(Comparator.comparingDouble(point -> point.dot(lateral))).distinct().toList());
        // Extend the center lane past the outermost axes on both sides.
        centers.addFirst(centers.getFirst().subtract(lateral.scale(32.0D)));
        centers.add(centers.getLast().add(lateral.scale(32.0D)));
        // resize() returns the linear network unchanged when it fails structured(), so the side
        // lane is only added if linear() yields end roles that pass that check.
        return resize(SplinePathNetwork.linear(centers), DEFAULT_LANES, facing);
    }

    /**
     * Keeps the saved layout when binding its center lane to the axes leaves the center's node
     * list unchanged and the layout is structured. Otherwise it re-derives every side lane from
     * the bound center, keeping the saved lane ids.
     */
    public static SplinePathNetwork prepare(SplinePathNetwork saved, List<DockingApproachAxis> axes, Vec3 up) {
        if (saved.isEmpty()) {
            return defaults(axes, up);
        }
        // With no axes to bind to, the saved layout is kept as it is.
        if (axes.isEmpty()) {
            return saved;
        }
        var center = saved.paths().getFirst();
        var kept = new HashSet<UUID>(center.nodes());
        // Binds a network holding only the center lane and its nodes, so side lanes don't affect
        // the binding.
        var centerBinding = DockingApproachAxis.bind(new SplinePathNetwork(saved.nodes().stream().filter(node -> kept.contains(node.id())).toList(), List.of(center)), axes);
        // The comparison is on id lists, so any added, dropped or reordered center node forces the
        // rebuild below.
        if (centerBinding.network().paths().getFirst().nodes().equals(center.nodes()) && structured(saved)) {
            // Here resize with the current lane count only applies the lane cap.
            return trimEnds(resize(saved, saved.paths().size(), axes.getFirst().facing()));
        }

        // Rebuild each side lane as a copy of the bound center lane, offset along the facing to match the saved lane.
        var nodes = new ArrayList<>(centerBinding.network().nodes());
        var paths = new ArrayList<>(centerBinding.network().paths());
        var facing = axes.getFirst().facing();
        // Stops adding lanes once another copy of the center would push the node count past 256;
        // saved lanes past that point are dropped.
        for (int index = 1; index < saved.paths().size() && nodes.size() + centerBinding.network().nodes().size() <= 256; index++) {
            var lane = saved.paths().get(index);
            var ids = new ArrayList<UUID>();
            for (var id : centerBinding.network().paths().getFirst().nodes()) {
                var centerNode = centerBinding.network().node(id);
                var nearest = saved.spline(lane.id()).project(centerNode.position()).position();
                // Only the part of the gap along facing is kept. With a center node at (0,0,0),
                // facing (0,0,1) and the nearest lane point at (3,0,12), the offset is 12 and the
                // new node lands at (0,0,12).
                var offset = nearest.subtract(centerNode.position()).dot(facing);
                var node = UUID.randomUUID();
                ids.add(node);
                // Each node copies its center node's role, so side lanes start and end like the
                // center.
                nodes.add(new SplinePathNetwork.Node(node, centerNode.position().add(facing.scale(offset)), centerNode.role()));
            }
            paths.add(new SplinePathNetwork.Path(lane.id(), ids));
        }
        var network = new SplinePathNetwork(nodes, paths);
        // trimEnds then pulls in side lane ends that crowd the center's ends.
        return trimEnds(resize(network, network.paths().size(), facing));
    }

    /**
     * When the network was loaded from durable state and is structured, only the lane cap is
     * applied. Axis binding, lane rebuilding and trimEnds are skipped.
     */
    public static SplinePathNetwork prepare(SplinePathNetwork saved, List<DockingApproachAxis> axes, Vec3 up, boolean loadedDurableState) {
        return loadedDurableState && structured(saved) && !axes.isEmpty()
            ? resize(saved, saved.paths().size(), axes.getFirst().facing())
            : prepare(saved, axes, up);
    }

    /**
     * Every lane must have as many nodes as the center, and no node id may repeat within or across
     * lanes. Every lane must start with the center's first role, which can't be JUNCTION, and end
     * with EXIT if that role is ENTER, or ENTER otherwise. Interior nodes must be JUNCTION, and no
     * node may lie outside the lanes.
     */
    public static boolean structured(SplinePathNetwork network) {
        if (network.isEmpty()) {
            return false;
        }
        int length = network.paths().getFirst().nodes().size();
        var edge = network.node(network.paths().getFirst().nodes().getFirst()).role();
        var used = new HashSet<UUID>();
        for (var lane : network.paths()) {
            if (lane.nodes().size() != length) {
                return false;
            }
            for (var id : lane.nodes()) {
                if (!used.add(id)) {
                    return false;
                }
            }
            if (network.node(lane.nodes().getFirst()).role() != edge
                || edge == SplinePathNetwork.Role.JUNCTION
                || network.node(lane.nodes().getLast()).role() != (edge == SplinePathNetwork.Role.ENTER ? SplinePathNetwork.Role.EXIT : SplinePathNetwork.Role.ENTER)
            ) {
                return false;
            }
            for (int index = 1; index < length - 1; index++) {
                if (network.node(lane.nodes().get(index)).role() != SplinePathNetwork.Role.JUNCTION) {
                    return false;
                }
            }
        }
        // Lane ids were all unique, so equal counts mean every network node lies on some lane.
        return used.size() == network.nodes().size();
    }

    /**
     * Undoes connected(). Returns the bare lane layout only when the network has exactly the shape
     * connected() builds, and EMPTY otherwise, including when it is already structured.
     */
    public static SplinePathNetwork restoreLayout(SplinePathNetwork network) {
        int total = network.paths().size();
        // A connected layout holds the lanes followed by an entry and an exit connector for each side lane.
        if (total < 4 || (total + 2) % 3 != 0 || structured(network)) {
            return SplinePathNetwork.EMPTY;
        }
        int lanes = (total + 2) / 3;
        var center = network.paths().getFirst();
        var remove = new HashSet<UUID>();
        var roles = new HashMap<UUID, SplinePathNetwork.Role>();
        var entry = network.node(center.nodes().getFirst()).role();
        var exit = network.node(center.nodes().getLast()).role();
        if (entry == SplinePathNetwork.Role.JUNCTION
            || exit == SplinePathNetwork.Role.JUNCTION
            || entry == exit) {
            return SplinePathNetwork.EMPTY;
        }
        for (int index = 1; index < lanes; index++) {
            var shoulder = network.paths().get(index);
            // Connectors follow the lanes in pairs, approach then departure, in side lane order;
            // with 3 lanes, side lane 2 uses paths 5 and 6.
            var approach = network.paths().get(lanes + (index - 1) * 2);
            var departure = network.paths().get(lanes + (index - 1) * 2 + 1);
            // Nine nodes is the size addCurve makes: two ends plus seven samples.
            if (approach.nodes().size() != 9
                || departure.nodes().size() != 9
                || !approach.nodes().getLast().equals(shoulder.nodes().getFirst())
                || !departure.nodes().getFirst().equals(shoulder.nodes().getLast())
                || !center.nodes().contains(approach.nodes().getFirst())
                || !center.nodes().contains(departure.nodes().getLast())
            ) {
                return SplinePathNetwork.EMPTY;
            }
            // The approach start and departure end are the split and join nodes that connected()
            // put on the center; dropping them restores the center's own nodes.
            remove.add(approach.nodes().getFirst());
            remove.add(departure.nodes().getLast());
            // connected() turned the shoulder ends into JUNCTION; they get the center's end roles
            // back.
            roles.put(shoulder.nodes().getFirst(), entry);
            roles.put(shoulder.nodes().getLast(), exit);
        }
        var paths = new ArrayList<>(network.paths().subList(0, lanes));
        paths.set(0, new SplinePathNetwork.Path(center.id(), center.nodes().stream().filter(id -> !remove.contains(id)).toList()));
        var anchoredNodes = new HashSet<UUID>();
        paths.forEach(path -> anchoredNodes.addAll(path.nodes()));
        // Only nodes still on a kept lane survive, which drops the connector samples along with
        // the removed split and join nodes.
        var anchored = new SplinePathNetwork(
            network.nodes().stream().filter(node -> anchoredNodes.contains(node.id()))
                .map(node -> new SplinePathNetwork.Node(node.id(), node.position(), roles.getOrDefault(node.id(), node.role())))
                .toList(),
            paths
        );
        // The final check rejects any result whose lanes don't line up once the connectors are
        // gone.
        return structured(anchored) ? anchored : SplinePathNetwork.EMPTY;
    }

    /**
     * Returns the position of the lane with this path id, or -1 if there is none; 0 is the center
     * lane.
     */
    public static int laneIndex(SplinePathNetwork network, UUID laneId) {
        for (int index = 0; index < network.paths().size(); index++) {
            if (network.paths().get(index).id().equals(laneId)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Moves one node along facing only, and shifts the same column in this lane and every later
     * lane by that offset. Earlier lanes stay put, including the center when a side lane is moved.
     * An invalid lane or column leaves the network unchanged.
     */
    public static SplinePathNetwork movePoint(SplinePathNetwork network, int lane, int column, Vec3 requested, Vec3 facing) {
        if (!valid(network, lane, column)) {
            return network;
        }
        var start = network.node(network.paths().get(lane).nodes().get(column)).position();
        var moved = constrainPoint(start, facing, requested);
        var offset = moved.subtract(start);
        var updated = new HashMap<UUID, Vec3>();
        for (int index = lane; index < network.paths().size(); index++) {
            var id = network.paths().get(index).nodes().get(column);
            updated.put(id, network.node(id).position().add(offset));
        }
        return move(network, updated);
    }

    /**
     * Projects requested onto the line through start along facing: start (1,2,3), facing (0,0,2)
     * and requested (5,6,10) give distance 7 and the point (1,2,10). A non-finite distance returns
     * start, which makes the caller's offset zero.
     */
    public static Vec3 constrainPoint(Vec3 start, Vec3 facing, Vec3 requested) {
        var direction = facing.normalize();
        double distance = requested.subtract(start).dot(direction);
        return Double.isFinite(distance) ? start.add(direction.scale(distance)) : start;
    }

    /**
     * The first axis that contains start constrains the move, and requested passes through
     * unchanged when no axis contains start. A non-finite coordinate returns start.
     */
    public static Vec3 constrainPoint(Vec3 start, List<DockingApproachAxis> axes, Vec3 requested) {
        if (!Double.isFinite(requested.x) || !Double.isFinite(requested.y) || !Double.isFinite(requested.z)) {
            return start;
        }
        for (var axis : axes) {
            if (axis.contains(start)) {
                return axis.constrain(requested);
            }
        }
        return requested;
    }

    /**
     * Unlike the facing overload, each moved node is constrained by whichever axis contains its
     * own position, so nodes in one column can end up with different offsets.
     */
    public static SplinePathNetwork movePoint(SplinePathNetwork network, int lane, int column, Vec3 requested, List<DockingApproachAxis> axes) {
        if (!valid(network, lane, column)) return network;
        var start = network.node(network.paths().get(lane).nodes().get(column)).position();
        var offset = constrainPoint(start, axes, requested).subtract(start);
        var updated = new HashMap<UUID, Vec3>();
        for (int next = lane; next < network.paths().size(); next++) {
            var id = network.paths().get(next).nodes().get(column);
            var point = network.node(id).position();
            updated.put(id, constrainPoint(point, axes, point.add(offset)));
        }
        return move(network, updated);
    }

    /**
     * Shifts every node of one lane by offset, each one constrained by the axis that contains it;
     * other lanes keep their positions.
     */
    public static SplinePathNetwork translate(SplinePathNetwork network, int lane, Vec3 offset, List<DockingApproachAxis> axes) {
        if (!valid(network, lane, 0)) return network;
        var updated = new HashMap<UUID, Vec3>();
        for (var id : network.paths().get(lane).nodes()) {
            var point = network.node(id).position();
            updated.put(id, constrainPoint(point, axes, point.add(offset)));
        }
        return move(network, updated);
    }

    public static SplinePathNetwork translate(SplinePathNetwork network, int lane, Vec3 offset, Vec3 facing) {
        if (!valid(network, lane, 0)) {
            return network;
        }
        // The center lane may only slide along facing, so an offset of (3,0,4) with facing (0,0,1)
        // becomes (0,0,4). Side lanes move freely.
        if (lane == 0) {
            var direction = facing.normalize();
            offset = direction.scale(offset.dot(direction));
        }
        var updated = new HashMap<UUID, Vec3>();
        for (var id : network.paths().get(lane).nodes()) {
            updated.put(id, network.node(id).position().add(offset));
        }
        return move(network, updated);
    }

    /**
     * Keeps the first lanes paths and drops the nodes of any lanes beyond them. If there are too
     * few, it appends copies of the last lane shifted DEFAULT_SPACING along the normalized facing
     * until the count is reached. Unstructured input is returned untouched.
     */
    public static SplinePathNetwork resize(SplinePathNetwork network, int lanes, Vec3 facing) {
        if (!structured(network)) {
            return network;
        }
        // connected() adds 16 nodes per side lane, so L lanes of C columns need L·C + 16(L-1)
        // nodes. That stays at or below 256 exactly when L(C+16) ≤ 272; for C = 4 this allows 13
        // lanes, or 244 nodes.
        int columns = network.paths().getFirst().nodes().size();
        // Limit the lane count so the connected network stays within its node budget.
        lanes = Math.max(1, Math.min(lanes, Math.min(22, 272 / (columns + 16))));
        var sources = new ArrayList<SplinePathNetwork.Path>(network.paths().subList(0, Math.min(lanes, network.paths().size())));
        var keep = new HashSet<UUID>();
        sources.forEach(path -> keep.addAll(path.nodes()));
        var nodes = new ArrayList<SplinePathNetwork.Node>(network.nodes().stream().filter(node -> keep.contains(node.id())).toList());
        while (sources.size() < lanes) {
            var source = sources.getLast();
            var byId = new HashMap<UUID, SplinePathNetwork.Node>();
            // The id map is rebuilt on each pass so that a lane added in the previous pass can
            // itself be copied.
            nodes.forEach(node -> byId.put(node.id(), node));
            var ids = new ArrayList<UUID>();
            for (var id : source.nodes()) {
                var node = byId.get(id);
                var added = UUID.randomUUID();
                ids.add(added);
                var offset = node.position().add(facing.normalize().scale(DEFAULT_SPACING));
                // The first side lane pulls its end points inward toward their neighbours.
                if (sources.size() == 1 && columns > 2) {
                    int index = source.nodes().indexOf(id);
                    // The end is lerped 75% toward its shifted neighbour: an end shifted to x = 0
                    // with its neighbour at x = 8 lands at x = 6.
                    if (index == 0) {
                        offset = offset.lerp(byId.get(source.nodes().get(1)).position().add(facing.normalize().scale(DEFAULT_SPACING)), 0.75D);
                    }
                    if (index == columns - 1) {
                        offset = offset.lerp(byId.get(source.nodes().get(columns - 2)).position().add(facing.normalize().scale(DEFAULT_SPACING)), 0.75D);
                    }
                }
                nodes.add(new SplinePathNetwork.Node(added, offset, node.role()));
            }
            sources.add(new SplinePathNetwork.Path(UUID.randomUUID(), ids));
        }
        return new SplinePathNetwork(nodes, sources);
    }

    /**
     * Adds a column by splitting the given segment in every lane at the same fraction, so all
     * lanes keep equal node counts. The budget test uses the connected node count after the
     * insert: current nodes, plus one per lane, plus 16 per side lane, must not exceed 256.
     */
    public static SplinePathNetwork insert(SplinePathNetwork network, int lane, int segment, Vec3 requested) {
        if (!valid(network, lane, segment) || segment + 1 >= network.paths().get(lane).nodes().size()
            || network.nodes().size() + network.paths().size() + 16 * (network.paths().size() - 1) > 256) {
            return network;
        }
        var source = network.spline(network.paths().get(lane).id()).segments().get(segment);
        double fraction = source.nearestFraction(requested, 0.0D);
        // Points within 1% of either end of the segment are refused, so no new node lands almost
        // on an existing one.
        if (fraction < 0.01D || fraction > 0.99D) {
            return network;
        }
        // The loop walks the original path list while reading each spline from the updated
        // network. An insert in one lane leaves the other lanes' segments unchanged, so segment
        // still indexes the same span.
        for (var path : network.paths()) {
            var point = network.spline(path.id()).segments().get(segment).pointAtFraction(fraction);
            network = network.insert(path.id(), segment, point);
        }
        return network;
    }

    /**
     * Only interior columns can be removed. For the first or last column, or a column where some
     * lane's node lies inside an axis, the network is returned unchanged.
     */
    public static SplinePathNetwork removeColumn(SplinePathNetwork network, int column, List<DockingApproachAxis> axes) {
        if (network.isEmpty() || column <= 0 || column >= network.paths().getFirst().nodes().size() - 1) {
            return network;
        }

        for (var lane : network.paths()) {
            var node = network.node(lane.nodes().get(column));
            if (axes.stream().anyMatch(axis -> axis.contains(node.position()))) {
                return network;
            }
        }

        // The node is removed from every lane so that column counts stay equal.
        for (var lane : network.paths()) {
            network = network.remove(lane.nodes().get(column));
        }
        return network;
    }

    public static SplinePathNetwork removeLane(SplinePathNetwork network, int lane) {
        // The center lane (0) can't be removed, and out-of-range indexes leave the network
        // unchanged.
        if (lane <= 0 || lane >= network.paths().size()) return network;
        return network.removeEndpoint(network.paths().get(lane).nodes().getFirst(), network.paths().getFirst().id());
    }

    public static SplinePathNetwork flip(SplinePathNetwork network) {
        // The for-each walks the path list taken before the first flip, so each lane's first node
        // id comes from the original network.
        for (var lane : network.paths()) {
            network = network.flipEndpoint(lane.nodes().getFirst());
        }
        return network;
    }

    /**
     * Needs a structured layout with at least one side lane and a center of at least three nodes;
     * otherwise the lanes come back as they are. Each side lane gets a nine-node curve from a new
     * split node on the center and another to a new join node. Its end nodes become JUNCTION, so
     * the output no longer passes structured().
     */
    public static SplinePathNetwork connected(SplinePathNetwork lanes, Vec3 up) {
        if (!structured(lanes) || lanes.paths().size() == 1) return lanes;
        var center = lanes.paths().getFirst();
        if (center.nodes().size() < 3) return lanes;
        var nodes = new ArrayList<SplinePathNetwork.Node>(lanes.nodes());
        var paths = new ArrayList<SplinePathNetwork.Path>(lanes.paths());
        var centerNodes = new ArrayList<>(center.nodes());
        var splits = new ArrayList<UUID>();
        var joins = new ArrayList<UUID>();
        var centerFirst = lanes.spline(center.id()).segments().getFirst();
        var centerLast = lanes.spline(center.id()).segments().getLast();
        // Each side lane branches off the first center segment and merges back on the last one.
        for (int lane = 1; lane < lanes.paths().size(); lane++) {
            // Fractions grow with the lane index: 2 lanes give 0.275, and 3 lanes give about 0.217
            // and 0.333. They stay below 0.45, so splits sit in the first 45% of the first segment
            // and joins in the last 45% of the last one.
            double fraction = 0.1D + 0.35D * lane / lanes.paths().size();
            var shoulder = lanes.paths().get(lane);
            var split = UUID.randomUUID();
            var join = UUID.randomUUID();
            var splitPoint = centerFirst.pointAtFraction(fraction);
            var joinPoint = centerLast.pointAtFraction(1.0D - fraction);
            splits.add(split);
            // Joins are prepended because 1 - fraction shrinks as the lane index grows, which
            // keeps the center's nodes in order along the last segment.
            joins.addFirst(join);
            nodes.add(new SplinePathNetwork.Node(split, splitPoint, SplinePathNetwork.Role.JUNCTION));
            nodes.add(new SplinePathNetwork.Node(join, joinPoint, SplinePathNetwork.Role.JUNCTION));
            var shoulderSpline = lanes.spline(shoulder.id());
            // Each curve's tangents match the center's direction at the split and the shoulder's
            // direction at its start, so the branch meets both smoothly.
            addCurve(nodes, paths, split, shoulder.nodes().getFirst(), splitPoint, lanes.node(shoulder.nodes().getFirst()).position(), centerFirst.tangentAtFraction(fraction), shoulderSpline.segments().getFirst().tangentAtFraction(0.0D));
            addCurve(nodes, paths, shoulder.nodes().getLast(), join, lanes.node(shoulder.nodes().getLast()).position(), joinPoint, shoulderSpline.segments().getLast().tangentAtFraction(1.0D), centerLast.tangentAtFraction(1.0D - fraction));
        }
        // Splits go after the center's first node and joins before its last, with the original
        // center nodes between them.
        centerNodes.addAll(1, splits);
        centerNodes.addAll(centerNodes.size() - 1, joins);
        paths.set(0, new SplinePathNetwork.Path(center.id(), centerNodes));
        // Roles change only after all curves are built; ids and positions are kept.
        var junctionIds = new HashSet<UUID>();
        for (int lane = 1; lane < lanes.paths().size(); lane++) {
            var path = lanes.paths().get(lane);
            junctionIds.add(path.nodes().getFirst());
            junctionIds.add(path.nodes().getLast());
        }
        return new SplinePathNetwork(nodes.stream().map(node -> junctionIds.contains(node.id()) ? new SplinePathNetwork.Node(node.id(), node.position(), SplinePathNetwork.Role.JUNCTION) : node).toList(), paths);
    }

    /**
     * For each side lane end, measures how far it sits past the center end, along the direction to
     * the center's neighbouring node. If that is at most half the gap, the end moves 0.75 of the
     * gap inward: with a gap of 10, an end 2 in moves to 9.5.
     */
    private static SplinePathNetwork trimEnds(SplinePathNetwork network) {
        if (network.paths().getFirst().nodes().size() < 3) return network;
        var center = network.paths().getFirst();
        var updated = new HashMap<UUID, Vec3>();
        // Pull side lane end points inward when they sit too close to the center lane's ends.
        for (int lane = 1; lane < network.paths().size(); lane++) {
            for (boolean start : new boolean[]{true, false}) {
                var path = network.paths().get(lane);
                // Indexes come from the center's length, which equals each side lane's length in
                // the layouts passed here.
                int endpoint = start ? 0 : center.nodes().size() - 1;
                int adjacent = start ? 1 : endpoint - 1;
                var centerPoint = network.node(center.nodes().get(endpoint)).position();
                var inward = network.node(center.nodes().get(adjacent)).position().subtract(centerPoint);
                var point = network.node(path.nodes().get(endpoint)).position();
                if (point.subtract(centerPoint).dot(inward.normalize()) <= inward.length() * 0.5D) {
                    updated.put(path.nodes().get(endpoint), point.add(inward.scale(0.75D)));
                }
            }
        }
        return updated.isEmpty() ? network : move(network, updated);
    }

    /**
     * Samples a Hermite curve between two existing nodes at eighths, adding seven JUNCTION nodes
     * and a new path of nine ids. Both tangents are scaled to the chord length, so ends 6 apart
     * get tangents of length 6.
     */
    private static void addCurve(List<SplinePathNetwork.Node> nodes, List<SplinePathNetwork.Path> paths, UUID start, UUID end, Vec3 startPoint, Vec3 endPoint, Vec3 startDirection, Vec3 endDirection) {
        double distance = startPoint.distanceTo(endPoint);
        var curve = WaypointSpline.hermiteSegment(startPoint, endPoint, startDirection.normalize().scale(distance), endDirection.normalize().scale(distance));
        var ids = new ArrayList<UUID>();
        ids.add(start);
        for (int sample = 1; sample < 8; sample++) {
            var id = UUID.randomUUID();
            ids.add(id);
            nodes.add(new SplinePathNetwork.Node(id, curve.pointAtFraction(sample / 8.0D), SplinePathNetwork.Role.JUNCTION));
        }
        ids.add(end);
        paths.add(new SplinePathNetwork.Path(UUID.randomUUID(), ids));
    }

    /**
     * Also requires a structured network, so every edit that uses this check refuses a connected
     * or otherwise irregular network.
     */
    private static boolean valid(SplinePathNetwork network, int lane, int column) {
        return structured(network) && lane >= 0 && lane < network.paths().size() && column >= 0 && column < network.paths().get(lane).nodes().size();
    }

    /**
     * Replaces the positions of the ids in the map and keeps all ids, roles and paths, so the
     * result has the same structure as the input.
     */
    private static SplinePathNetwork move(SplinePathNetwork network, Map<UUID, Vec3> positions) {
        return new SplinePathNetwork(network.nodes().stream().map(node -> new SplinePathNetwork.Node(node.id(), positions.getOrDefault(node.id(), node.position()), node.role())).toList(), network.paths());
    }
}
