/*
 * Builds and edits a grid of docking approach lanes stored as a SplinePathNetwork. Path 0 is the
 * main lane, and each further path is a parallel lane with the same number of nodes, so node i of
 * every path forms a column. defaults and prepare derive or restore that grid from the docking
 * axes. The editing methods move, insert or remove whole columns and lanes, guarded by structured.
 * connected then links each extra lane to the main lane with curves, and the budgets in resize and
 * insert keep that final network within 256 nodes.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import com.simibubi.create.content.trains.track.BezierConnection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class DockingApproachLanes {
    /**
     * Distance along the facing between a lane and the copy resize makes of it.
     */
    public static final double DEFAULT_SPACING = 12;
    /**
     * Lane count defaults asks resize for: the main lane plus one parallel lane.
     */
    public static final int DEFAULT_LANES = 2;

    private DockingApproachLanes() {}

    public static SplinePathNetwork defaults(List<DockingApproachAxis> lanes, Vec3 up) {
        if (lanes.isEmpty())
            return SplinePathNetwork.EMPTY;
        // The lateral axis is facing crossed with up. If facing is parallel to up, the cross
        // product is zero, normalize leaves it zero, and the frame is rejected.
        var facing = lanes.getFirst().facing();
        var across = facing.cross(up).normalize();
        if (across.lengthSqr() < .5)
            throw new IllegalArgumentException("Invalid approach frame");
        // Each dock point sits up to 10 blocks out from its tip along its facing. Points are
        // ordered by their across coordinate, and exact duplicates are dropped.
        var ordered = new ArrayList<>(lanes.stream()
            .map(axis -> axis.tip().add(axis.facing().scale(Math.min(axis.distance(), 10))))
            .sorted(Comparator.comparingDouble(point -> point.dot(across)))
            .distinct()
            .toList());
        // The main lane runs 32 blocks past the outermost docks on both sides. With one dock it is
        // three collinear points spanning 64 blocks.
        ordered.addFirst(ordered.getFirst().subtract(across.scale(32)));
        ordered.add(ordered.getLast().add(across.scale(32)));
        // resize adds the parallel lane, provided linear produced a network that structured
        // accepts.
        return resize(SplinePathNetwork.linear(ordered), DEFAULT_LANES, facing);
    }

    /**
     * Only the main lane is rebound to the current axes. The other lanes are reused when binding
     * kept the main lane's node ids, and rebuilt from it otherwise.
     */
    public static SplinePathNetwork prepare(SplinePathNetwork saved, List<DockingApproachAxis> lanes, Vec3 up) {
        if (saved.isEmpty())
            return defaults(lanes, up);
        if (lanes.isEmpty())
            return saved;
        var primary = saved.paths().getFirst();
        var ids = new HashSet<>(primary.nodes());
        // Binding sees only the main path and its own nodes, so the other lanes cannot affect it.
        var bound = DockingApproachAxis.bind(new SplinePathNetwork(saved.nodes().stream()
            .filter(node -> ids.contains(node.id()))
            .toList(), List.of(primary)), lanes).network();
        // Same node ids in the same order, on a well-formed grid, means the saved lanes are kept
        // as they are, only resized to their own count and end-trimmed.
        if (bound.paths().getFirst().nodes().equals(primary.nodes()) && structured(saved))
            return trimEnds(resize(saved, saved.paths().size(), lanes.getFirst().facing()));
        var nodes = new ArrayList<>(bound.nodes());
        var paths = new ArrayList<>(bound.paths());
        var forward = lanes.getFirst().facing();
        // The loop stops once one more copy would take the total past 256 nodes. For example, with
        // 100 nodes and a 60-node main lane, 160 ≤ 256 allows another lane.
        for (int index = 1; index < saved.paths().size()
            && nodes.size() + bound.nodes().size() <= 256; index++) {
            var lane = saved.paths().get(index);
            var controls = new ArrayList<java.util.UUID>();
            for (var id : bound.paths().getFirst().nodes()) {
                var node = bound.node(id);
                // Each copy node keeps the main node's position and role and only shifts along
                // forward, by how far the saved lane's nearest spline point lies ahead of it.
                // Sideways offsets of the old lane are dropped.
                var parameter = saved.spline(lane.id()).project(node.position()).position();
                var distance = parameter.subtract(node.position()).dot(forward);
                var created = UUID.randomUUID();
                controls.add(created);
                nodes.add(new SplinePathNetwork.Node(created, node.position().add(forward.scale(distance)), node.role()));
            }
            // The rebuilt lane keeps the saved lane's path id, so laneIndex still finds it.
            paths.add(new SplinePathNetwork.Path(lane.id(), controls));
        }
        var prepared = new SplinePathNetwork(nodes, paths);
        return trimEnds(resize(prepared, prepared.paths().size(), forward));
    }

    public static SplinePathNetwork prepare(
        SplinePathNetwork saved,
        List<DockingApproachAxis> lanes,
        Vec3 up,
        boolean userAuthored
    ) {
        // For a user-authored grid only the lane count is rechecked; binding, rebuilding and
        // trimEnds are skipped.
        return userAuthored && structured(saved) && !lanes.isEmpty() ? resize(saved, saved.paths().size(), lanes.getFirst().facing())
            : prepare(saved, lanes, up);
    }

    /**
     * Grid rule relied on by every edit: paths share one column count, and no node id repeats or
     * lies outside a path. Each path starts with the first path's non-JUNCTION start role, ends
     * with its counterpart (EXIT after ENTER, else ENTER), and has only JUNCTION nodes between.
     */
    public static boolean structured(SplinePathNetwork network) {
        if (network.isEmpty())
            return false;
        int columns = network.paths().getFirst().nodes().size();
        var startRole = network.node(network.paths().getFirst().nodes().getFirst()).role();
        var ids = new HashSet<java.util.UUID>();
        for (var path : network.paths()) {
            if (path.nodes().size() != columns)
                return false;
            for (var id : path.nodes())
                if (!ids.add(id))
                    return false;
            if (network.node(path.nodes().getFirst()).role() != startRole || startRole == SplinePathNetwork.Role.JUNCTION
                || network.node(path.nodes().getLast()).role() != (startRole == SplinePathNetwork.Role.ENTER
                    ? SplinePathNetwork.Role.EXIT : SplinePathNetwork.Role.ENTER))
                return false;
            for (int index = 1; index < columns - 1; index++)
                if (network.node(path.nodes().get(index)).role() != SplinePathNetwork.Role.JUNCTION)
                    return false;
        }
        // Every path node entered ids once, so equal counts mean no network node is left outside
        // the paths.
        return ids.size() == network.nodes().size();
    }

    /**
     * Returns 0 for the main lane, or -1 when no path has that id.
     */
    public static int laneIndex(SplinePathNetwork network, java.util.UUID id) {
        for (int index = 0; index < network.paths().size(); index++)
            if (network.paths().get(index).id().equals(id))
                return index;
        return -1;
    }

    /**
     * Moves one node only along axis and shifts the same column of every later lane by the same
     * delta. Earlier lanes stay put, so dragging a point of lane 0 moves that column across the
     * whole grid.
     */
    public static SplinePathNetwork movePoint(SplinePathNetwork network, int lane, int index, Vec3 position, Vec3 axis) {
        if (!valid(network, lane, index))
            return network;
        var original = network.node(network.paths().get(lane).nodes().get(index)).position();
        var constrained = constrainPoint(original, axis, position);
        var delta = constrained.subtract(original);
        var changed = new HashMap<java.util.UUID, Vec3>();
        for (int row = lane; row < network.paths().size(); row++) {
            var id = network.paths().get(row).nodes().get(index);
            changed.put(id, network.node(id).position().add(delta));
        }
        return move(network, changed);
    }

    /**
     * Projects requested onto the line through original along facing. With facing (0,0,1),
     * original (0,0,0) and requested (3,5,4), the result is (0,0,4). A NaN request gives a
     * non-finite distance and returns original.
     */
    public static Vec3 constrainPoint(Vec3 original, Vec3 facing, Vec3 requested) {
        var axis = facing.normalize();
        var distance = requested.subtract(original).dot(axis);
        return Double.isFinite(distance) ? original.add(axis.scale(distance)) : original;
    }

    /**
     * A point on a docking axis moves only as the first axis containing it allows. Points off
     * every axis move freely, and any non-finite coordinate cancels the move.
     */
    public static Vec3 constrainPoint(Vec3 original, List<DockingApproachAxis> lanes, Vec3 requested) {
        if (!Double.isFinite(requested.x) || !Double.isFinite(requested.y) || !Double.isFinite(requested.z))
            return original;
        for (var lane : lanes) {
            if (lane.contains(original))
                return lane.constrain(requested);
        }
        return requested;
    }

    public static SplinePathNetwork movePoint(
        SplinePathNetwork network,
        int lane,
        int index,
        Vec3 requested,
        List<DockingApproachAxis> lanes
    ) {
        if (!valid(network, lane, index))
            return network;
        var original = network.node(network.paths().get(lane).nodes().get(index)).position();
        // The delta comes from the picked node's constrained drag. Each moved node is then
        // constrained again on its own, so a later lane's node on an axis can end with a different
        // offset.
        var delta = constrainPoint(original, lanes, requested).subtract(original);
        var changed = new HashMap<java.util.UUID, Vec3>();
        for (int row = lane; row < network.paths().size(); row++) {
            var id = network.paths().get(row).nodes().get(index);
            var point = network.node(id).position();
            changed.put(id, constrainPoint(point, lanes, point.add(delta)));
        }
        return move(network, changed);
    }

    /**
     * Shifts each node of one lane by delta, each constrained separately against the docking axes.
     * Other lanes are untouched.
     */
    public static SplinePathNetwork translate(SplinePathNetwork network, int lane, Vec3 delta, List<DockingApproachAxis> lanes) {
        // Every structured path has column 0, so this checks only the network and the lane index.
        if (!valid(network, lane, 0))
            return network;
        var changed = new HashMap<java.util.UUID, Vec3>();
        for (var id : network.paths().get(lane).nodes()) {
            var point = network.node(id).position();
            changed.put(id, constrainPoint(point, lanes, point.add(delta)));
        }
        return move(network, changed);
    }

    public static SplinePathNetwork translate(
        SplinePathNetwork network,
        int lane,
        Vec3 delta,
        Vec3 axis
    ) {
        if (!valid(network, lane, 0))
            return network;
        // Only the main lane is held to the axis: delta (3,0,4) with axis (0,0,1) becomes (0,0,4).
        // Other lanes take the full delta.
        if (lane == 0) {
            var facing = axis.normalize();
            delta = facing.scale(delta.dot(facing));
        }
        var changed = new HashMap<java.util.UUID, Vec3>();
        for (var id : network.paths().get(lane).nodes())
            changed.put(id, network.node(id).position().add(delta));
        return move(network, changed);
    }

    /**
     * Keeps the first lanes up to the requested count, dropping later lanes with their nodes, or
     * appends copies of the last lane DEFAULT_SPACING further along facing.
     */
    public static SplinePathNetwork resize(SplinePathNetwork network, int requested, Vec3 facing) {
        if (!structured(network))
            return network;
        int rows = network.paths().getFirst().nodes().size();
        // The count is clamped to 1..272/(columns+16), so columns×lanes plus the 16 nodes
        // connected adds per extra lane stays within 256. With 4 columns, 13 lanes give 52+192 =
        // 244, while 14 would give 264.
        int paths = Math.max(1, Math.min(requested, Math.min(22, 272 / (rows + 16))));
        var kept = new ArrayList<>(network.paths().subList(0, Math.min(paths, network.paths().size())));
        var ids = new HashSet<java.util.UUID>();
        kept.forEach(path -> ids.addAll(path.nodes()));
        var nodes = new ArrayList<>(network.nodes().stream().filter(node -> ids.contains(node.id())).toList());
        while (kept.size() < paths) {
            var source = kept.getLast();
            // The lookup is rebuilt each pass, because the source may be the lane made in the
            // previous pass.
            var sourceNodes = new HashMap<java.util.UUID, SplinePathNetwork.Node>();
            nodes.forEach(node -> sourceNodes.put(node.id(), node));
            var row = new ArrayList<java.util.UUID>();
            for (var id : source.nodes()) {
                var node = sourceNodes.get(id);
                var created = UUID.randomUUID();
                row.add(created);
                var position = node.position().add(facing.normalize().scale(DEFAULT_SPACING));
                // Only the first copy of the main lane, with more than two columns, gets pulled-in
                // ends. Each end node moves 75% of the way toward its shifted neighbour, so a
                // 20-block end segment shrinks to 5.
                if (kept.size() == 1 && rows > 2) {
                    var index = source.nodes().indexOf(id);
                    if (index == 0)
                        position = position.lerp(sourceNodes.get(source.nodes().get(1)).position()
                            .add(facing.normalize().scale(DEFAULT_SPACING)), .75);
                    if (index == rows - 1)
                        position = position.lerp(sourceNodes.get(source.nodes().get(rows - 2)).position()
                            .add(facing.normalize().scale(DEFAULT_SPACING)), .75);
                }
                nodes.add(new SplinePathNetwork.Node(created, position, node.role()));
            }
            // Fresh path and node ids with copied roles keep the result structured.
            kept.add(new SplinePathNetwork.Path(UUID.randomUUID(), row));
        }
        return new SplinePathNetwork(nodes, kept);
    }

    public static SplinePathNetwork insert(SplinePathNetwork network, int lane, int segment, Vec3 position) {
        // The segment needs a following node. There must also be room: current nodes, plus one new
        // node per path, plus 16 per extra lane for connected, must stay within 256.
        if (!valid(network, lane, segment) || segment + 1 >= network.paths().get(lane).nodes().size()
            || network.nodes().size() + network.paths().size() + (network.paths().size() - 1) * 16 > 256)
            return network;
        var sourceSegment = network.spline(network.paths().get(lane).id()).segments().get(segment);
        var fraction = sourceSegment.nearestFraction(position, 0);
        // Points within 1% of either end of the segment are ignored, so no new node lands almost
        // on an existing one.
        if (fraction < .01 || fraction > .99)
            return network;
        // Each path splits its own segment at that index and fraction, so all lanes gain a node in
        // the same new column, placed on their own curve.
        for (var path : network.paths()) {
            var point = network.spline(path.id()).segments().get(segment).pointAtFraction(fraction);
            network = network.insert(path.id(), segment, point);
        }
        return network;
    }

    public static SplinePathNetwork removeColumn(SplinePathNetwork network, int index, List<DockingApproachAxis> lanes) {
        // Columns 0 and last hold the lane endpoints and are never removed.
        if (network.isEmpty() || index <= 0 || index >= network.paths().getFirst().nodes().size() - 1)
            return network;
        for (var path : network.paths()) {
            var point = network.node(path.nodes().get(index)).position();
            // One node on a docking axis refuses the whole removal, so no lane loses a column the
            // others keep.
            if (lanes.stream().anyMatch(lane -> lane.contains(point)))
                return network;
        }
        // The for loop reads the path list of the original network, whose node ids stay valid
        // while network is replaced.
        for (var path : network.paths())
            network = network.remove(path.nodes().get(index));
        return network;
    }

    public static SplinePathNetwork removeLane(SplinePathNetwork network, int lane) {
        // The main lane cannot be removed. Other lanes go through their first node plus the main
        // path's id, and out-of-range indexes change nothing.
        return lane <= 0 || lane >= network.paths().size() ? network
            : network.removeEndpoint(network.paths().get(lane).nodes().getFirst(), network.paths().getFirst().id());
    }

    public static SplinePathNetwork flip(SplinePathNetwork network) {
        // Flips the first node of every path, iterating the path list of the network passed in.
        for (var path : network.paths())
            network = network.flipEndpoint(path.nodes().getFirst());
        return network;
    }

    /**
     * Each extra lane gets a junction on the main lane's first and last segments and a Bezier
     * curve between each junction and that lane's matching end.
     */
    public static SplinePathNetwork connected(SplinePathNetwork lanes, Vec3 up) {
        if (!structured(lanes) || lanes.paths().size() == 1)
            return lanes;
        var main = lanes.paths().getFirst();
        // With fewer than three main nodes the first and last segments would be one segment, so
        // the grid is returned as is.
        if (main.nodes().size() < 3)
            return lanes;
        var nodes = new ArrayList<>(lanes.nodes());
        var paths = new ArrayList<>(lanes.paths());
        var mainNodes = new ArrayList<>(main.nodes());
        var entryJoins = new ArrayList<java.util.UUID>();
        var exitJoins = new ArrayList<java.util.UUID>();
        var entry = lanes.spline(main.id()).segments().getFirst();
        var exit = lanes.spline(main.id()).segments().getLast();
        for (int lane = 1; lane < lanes.paths().size(); lane++) {
            // Lanes fan out along the segments. With three lanes, lane 1 joins at .10 + .35/3 ≈
            // .22 and lane 2 at ≈ .33 of the first segment, mirrored at .78 and .67 of the last.
            var lateral = .10 + .35 * lane / lanes.paths().size();
            var arm = lanes.paths().get(lane);
            var entryJoin = UUID.randomUUID();
            var exitJoin = UUID.randomUUID();
            var entryPoint = entry.pointAtFraction(lateral);
            var exitPoint = exit.pointAtFraction(1 - lateral);
            entryJoins.add(entryJoin);
            // Prepending keeps exit joins in path order: in that example lane 2 at .67 precedes
            // lane 1 at .78.
            exitJoins.addFirst(exitJoin);
            nodes.add(new SplinePathNetwork.Node(entryJoin, entryPoint, SplinePathNetwork.Role.JUNCTION));
            nodes.add(new SplinePathNetwork.Node(exitJoin, exitPoint, SplinePathNetwork.Role.JUNCTION));
            var armSpline = lanes.spline(arm.id());
            addCurve(nodes, paths, entryJoin, arm.nodes().getFirst(), entryPoint,
                lanes.node(arm.nodes().getFirst()).position(), entry.tangentAtFraction(lateral),
                armSpline.segments().getFirst().tangentAtFraction(0), up);
            addCurve(nodes, paths, arm.nodes().getLast(), exitJoin,
                lanes.node(arm.nodes().getLast()).position(), exitPoint, armSpline.segments().getLast().tangentAtFraction(1),
                exit.tangentAtFraction(1 - lateral), up);
        }
        // Entry joins go right after the main start node and exit joins right before the main end
        // node, inside the first and last segments.
        mainNodes.addAll(1, entryJoins);
        mainNodes.addAll(mainNodes.size() - 1, exitJoins);
        paths.set(0, new SplinePathNetwork.Path(main.id(), mainNodes));
        // Extra lanes' ends become JUNCTION, so only the main lane keeps entry and exit roles, and
        // the result no longer passes structured.
        var connected = new HashSet<java.util.UUID>();
        for (int lane = 1; lane < lanes.paths().size(); lane++) {
            var arm = lanes.paths().get(lane);
            connected.add(arm.nodes().getFirst());
            connected.add(arm.nodes().getLast());
        }
        return new SplinePathNetwork(nodes.stream()
            .map(node -> connected.contains(node.id()) ? new SplinePathNetwork.Node(node.id(), node.position(),
                SplinePathNetwork.Role.JUNCTION) : node)
            .toList(), paths);
    }

    /**
     * An extra lane's end lying no more than halfway from the main lane's end toward its neighbour
     * is pushed 75% of that gap inward. With a gap of 20 and an end 4 along it, 4 ≤ 10, so it
     * moves 15 further in, to 19.
     */
    private static SplinePathNetwork trimEnds(SplinePathNetwork network) {
        if (network.paths().getFirst().nodes().size() < 3)
            return network;
        var main = network.paths().getFirst();
        var moved = new HashMap<java.util.UUID, Vec3>();
        for (int lane = 1; lane < network.paths().size(); lane++) {
            for (var start : List.of(true, false)) {
                var path = network.paths().get(lane);
                int mainIndex = start ? 0 : main.nodes().size() - 1;
                int inner = start ? 1 : mainIndex - 1;
                var origin = network.node(main.nodes().get(mainIndex)).position();
                var inward = network.node(main.nodes().get(inner)).position().subtract(origin);
                // Indexing by mainIndex assumes every lane has the main lane's node count, as
                // structured grids do.
                var point = network.node(path.nodes().get(mainIndex)).position();
                if (point.subtract(origin).dot(inward.normalize()) <= inward.length() * .5)
                    moved.put(path.nodes().get(mainIndex), point.add(inward.scale(.75)));
            }
        }
        return moved.isEmpty() ? network : move(network, moved);
    }

    /**
     * Samples the curve at 1/8 steps into seven new JUNCTION nodes between the two existing end
     * ids. Each call adds seven nodes and one nine-node path, so two calls plus two joins give the
     * 16 per lane budgeted elsewhere.
     */
    private static void addCurve(
        List<SplinePathNetwork.Node> nodes,
        List<SplinePathNetwork.Path> paths,
        java.util.UUID start,
        java.util.UUID end,
        Vec3 from,
        Vec3 to,
        Vec3 startAxis,
        Vec3 endAxis,
        Vec3 up
    ) {
        // endAxis is reversed before it is given to the curve's second end.
        var curve = new BezierConnection(
            Couple.create(BlockPos.containing(from), BlockPos.containing(to)), Couple.create(from, to),
            Couple.create(startAxis.normalize(), endAxis.normalize().scale(-1)), Couple.create(up, up), true, false, null);
        var ids = new ArrayList<java.util.UUID>();
        ids.add(start);
        for (int part = 1; part < 8; part++) {
            var id = UUID.randomUUID();
            ids.add(id);
            nodes.add(new SplinePathNetwork.Node(id, curve.getPosition(part / 8.0), SplinePathNetwork.Role.JUNCTION));
        }
        ids.add(end);
        paths.add(new SplinePathNetwork.Path(UUID.randomUUID(), ids));
    }

    /**
     * True only for a structured network with lane and column indexes in range.
     */
    private static boolean valid(SplinePathNetwork network, int lane, int index) {
        return structured(network) && lane >= 0 && lane < network.paths().size()
            && index >= 0 && index < network.paths().get(lane).nodes().size();
    }

    /**
     * Repositions nodes by id into a new network, keeping ids, roles, node order and paths. Ids
     * missing from the map keep their positions.
     */
    private static SplinePathNetwork move(SplinePathNetwork network, Map<java.util.UUID, Vec3> positions) {
        return new SplinePathNetwork(network.nodes().stream()
            .map(node -> new SplinePathNetwork.Node(node.id(), positions.getOrDefault(node.id(), node.position()), node.role()))
            .toList(), network.paths());
    }
}
