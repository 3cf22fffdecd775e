/*
 * Stores a docking approach as spline geometry in a frame local to the dock tip, and converts it
 * back to world space on demand. The local frame puts side offsets in x, vertical offsets in y and
 * distance along the facing in z. Each world-facing method rebuilds the same orthonormal frame
 * from tip, facing and up, so a path captured with one tip, facing and up only reads back
 * unchanged with those same three values. Routes come from where a detection axis of length
 * distance crosses the world-space network. The path is saved to and loaded from NBT tags.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

/**
 * The corridor, network, connection controls and lane layout all hold local-frame points. The lane
 * layout is only for display and stays separate from the routable network.
 */
public record DockingApproachPath(
        double distance, List<Vec3> corridor, SplinePathNetwork network, List<Connection> connections, SplinePathNetwork laneLayout) {
    public static final double DEFAULT_DISTANCE = 10D;
    /**
     * Caps the corridor length, the summed controls of all connections, and the points read back
     * per list.
     */
    public static final int MAX_POINTS = 256;
    public static final DockingApproachPath DEFAULT = new DockingApproachPath(DEFAULT_DISTANCE, List.of());

    public DockingApproachPath(double distance, List<Vec3> corridor, SplinePathNetwork network) {
        this(distance, corridor, network, List.of());
    }

    public DockingApproachPath(
            double distance, List<Vec3> corridor, SplinePathNetwork network, List<Connection> connections) {
        this(distance, corridor, network, connections, SplinePathNetwork.EMPTY);
    }

    public DockingApproachPath(double distance, List<Vec3> corridor) {
        this(distance, corridor, SplinePathNetwork.linear(corridor));
    }

    /**
     * The compact constructor normalises all input. It clamps distance, fills in a missing network
     * or lane layout, derives the corridor and validates connections against the network.
     */
    public DockingApproachPath {
        // A non-finite distance falls back to 10, and any other value is clamped to 1..64, so 100
        // becomes 64 and 0.2 becomes 1.
        distance = Double.isFinite(distance) ? Math.max(1D, Math.min(64D, distance)) : DEFAULT_DISTANCE;
        network = network == null ? SplinePathNetwork.linear(corridor) : network;
        laneLayout = laneLayout == null ? SplinePathNetwork.EMPTY : laneLayout;
        // A non-empty network always wins, so any corridor passed in is replaced by the points of
        // the network's first path.
        if (!network.isEmpty()) corridor = network.points(network.paths().getFirst());
        corridor = corridor == null
                ? List.of()
                : corridor.stream().filter(DockingApproachPath::finite).limit(MAX_POINTS).toList();
        corridor = WaypointSpline.of(corridor).waypoints();
        // A single point cannot form a spline, so the corridor is either empty or has at least two
        // waypoints.
        if (corridor.size() < 2) corridor = List.of();
        connections = connections == null ? List.of() : List.copyOf(connections);
        // The constructor rejects more than 64 connections or more than MAX_POINTS controls summed
        // across them.
        if (connections.size() > 64
                || connections.stream().mapToInt(connection -> connection.controls().size()).sum() > MAX_POINTS)
            throw new IllegalArgumentException("Too many connector controls");
        // Each connection must attach to a junction node present in the network, so connections
        // can only be built after the network they refer to.
        for (Connection connection : connections) {
            if (network.node(connection.junction()) == null)
                throw new IllegalArgumentException("Missing connector junction");
        }
    }

    /**
     * Projects the requested point onto the facing axis and clamps its signed distance to 1..64.
     * With tip at the origin, facing (0,0,2) and requested (3,4,20), the result is (0,0,20). A
     * requested point behind the tip gives (0,0,1), and a non-finite one gives the default 10.
     */
    public static Vec3 constrainTarget(Vec3 tip, Vec3 facing, Vec3 requested) {
        Vec3 axis = facing.normalize();
        double distance = finite(requested) ? requested.subtract(tip).dot(axis) : DEFAULT_DISTANCE;
        return tip.add(axis.scale(Math.max(1D, Math.min(64D, distance))));
    }

    public boolean configured() {
        return network.routable();
    }

    /**
     * Uses the distance already clamped by the constructor, not a fresh projection.
     */
    public Vec3 target(Vec3 tip, Vec3 facing) {
        return tip.add(facing.normalize().scale(distance));
    }

    public static DockingApproachPath capture(Vec3 tip, Vec3 facing, Vec3 up, Vec3 target, List<Vec3> points) {
        return capture(tip, facing, up, target, SplinePathNetwork.linear(points));
    }

    public static DockingApproachPath capture(
            Vec3 tip, Vec3 facing, Vec3 up, Vec3 target, SplinePathNetwork network) {
        return capture(tip, facing, up, target, network, List.of());
    }

    public static DockingApproachPath capture(
            Vec3 tip, Vec3 facing, Vec3 up, Vec3 target, SplinePathNetwork network, List<Connection> connections) {
        // Builds the orthonormal frame used by every world-facing method. The vertical is up with
        // its component along the axis removed, and the side is perpendicular to both.
        Vec3 axis = facing.normalize();
        Vec3 vertical = vertical(axis, up);
        Vec3 side = axis.cross(vertical).normalize();
        // Dot products with the three unit vectors give local coordinates: side in x, vertical in
        // y, forward in z.
        SplinePathNetwork local = network.transformed(point -> {
            Vec3 offset = point.subtract(tip);
            return new Vec3(offset.dot(side), offset.dot(vertical), offset.dot(axis));
        });
        List<Connection> captured = connections.stream()
                .map(connection -> new Connection(
                        connection.junction(),
                        connection.controls().stream()
                                .map(point -> {
                                    Vec3 offset = point.subtract(tip);
                                    return new Vec3(offset.dot(side), offset.dot(vertical), offset.dot(axis));
                                })
                                .toList()))
                .toList();
        return new DockingApproachPath(
                constrainTarget(tip, axis, target).subtract(tip).dot(axis), List.of(), local, captured);
    }

    public SplinePathNetwork worldNetwork(Vec3 tip, Vec3 facing, Vec3 up) {
        Vec3 axis = facing.normalize();
        Vec3 vertical = vertical(axis, up);
        Vec3 side = axis.cross(vertical).normalize();
        // Inverts the capture transform by summing the local coordinates along side, vertical and
        // axis, starting from the tip.
        return network.transformed(point ->
                tip.add(side.scale(point.x)).add(vertical.scale(point.y)).add(axis.scale(point.z)));
    }

    public static DockingApproachPath captureLanes(Vec3 tip, Vec3 facing, Vec3 up, Vec3 target, SplinePathNetwork lanes) {
        // With no traffic network given, the routable network is derived from the lanes and up.
        return captureLanes(
                tip, facing, up, target, lanes, DockingApproachLanes.connected(lanes, up));
    }

    public static DockingApproachPath captureLanes(
            Vec3 tip, Vec3 facing, Vec3 up, Vec3 target, SplinePathNetwork lanes,
            SplinePathNetwork traffic) {
        // Both networks are captured with the same frame. Distance, corridor and network come from
        // the traffic capture, while the raw lanes become laneLayout and connections are dropped.
        DockingApproachPath layout = capture(tip, facing, up, target, lanes);
        DockingApproachPath connected = capture(tip, facing, up, target, traffic);
        return new DockingApproachPath(
                connected.distance(), connected.corridor(), connected.network(), List.of(),
                layout.network());
    }

    public SplinePathNetwork worldLaneLayout(Vec3 tip, Vec3 facing, Vec3 up) {
        // An empty lane layout makes the display fall back to the routable network.
        if (laneLayout.isEmpty()) return worldNetwork(tip, facing, up);
        Vec3 axis = facing.normalize();
        Vec3 vertical = vertical(axis, up);
        Vec3 side = axis.cross(vertical).normalize();
        return laneLayout.transformed(point -> tip
                .add(side.scale(point.x))
                .add(vertical.scale(point.y))
                .add(axis.scale(point.z)));
    }

    public List<Vec3> worldCorridor(Vec3 tip, Vec3 facing, Vec3 up) {
        Vec3 axis = facing.normalize();
        Vec3 vertical = vertical(axis, up);
        Vec3 side = axis.cross(vertical).normalize();
        return corridor.stream()
                .map(point -> tip.add(side.scale(point.x)).add(vertical.scale(point.y)).add(axis.scale(point.z)))
                .toList();
    }

    public List<Connection> worldConnections(Vec3 tip, Vec3 facing, Vec3 up) {
        Vec3 axis = facing.normalize();
        Vec3 vertical = vertical(axis, up);
        Vec3 side = axis.cross(vertical).normalize();
        return connections.stream()
                .map(connection -> new Connection(
                        connection.junction(),
                        connection.controls().stream()
                                .map(point -> tip.add(side.scale(point.x))
                                        .add(vertical.scale(point.y))
                                        .add(axis.scale(point.z)))
                                .toList()))
                .toList();
    }

    public List<Vec3> route(Vec3 tip, Vec3 facing, Vec3 up, boolean departing) {
        return route(tip, facing, up, departing, null, null);
    }

    public List<Vec3> route(
            Vec3 tip, Vec3 facing, Vec3 up, boolean departing, Vec3 externalTarget,
            ToDoubleFunction<List<Vec3>> trafficCost) {
        // The traffic cost callback works on plain control lists, so it is wrapped to read each
        // candidate's controls. When no route is selected, the result is an empty list rather than
        // an absent value.
        return SplinePathNetwork.selectPrimary(
                        routes(tip, facing, up, departing, trafficCost), externalTarget,
                        trafficCost == null ? null : candidate -> trafficCost.applyAsDouble(candidate.controls()))
                .map(SplinePathNetwork.Route::controls)
                .orElse(List.of());
    }

    public List<SplinePathNetwork.Route> routes(Vec3 tip, Vec3 facing, Vec3 up, boolean departing) {
        return routes(tip, facing, up, departing, null);
    }

    public List<SplinePathNetwork.Route> routes(
            Vec3 tip, Vec3 facing, Vec3 up, boolean departing, ToDoubleFunction<List<Vec3>> trafficCost) {
        // An unroutable network yields no routes, so route() also returns an empty list.
        if (!configured()) return List.of();
        List<SplinePathNetwork.Route> routes = new ArrayList<>();
        SplinePathNetwork world = worldNetwork(tip, facing, up);
        for (SplinePathNetwork.Snap crossing :
                new DockingApproachAxis(tip, facing, distance).intersections(world)) {
            List<SplinePathNetwork.Route> candidates = world.routesAt(crossing, departing, trafficCost);
            for (SplinePathNetwork.Route candidate : candidates) {
                List<Vec3> controls = new ArrayList<>();
                // A departing route starts at the tip, then adds points every 0.5 along the facing
                // while closer than the crossing, then the crossing itself. A crossing 2.0 away
                // adds points at 0.5, 1.0 and 1.5 before it.
                if (departing) {
                    controls.add(tip);
                    for (double offset = 0.5D; offset < crossing.position().distanceTo(tip); offset += 0.5D)
                        controls.add(tip.add(facing.normalize().scale(offset)));
                    controls.add(crossing.position());
                    controls.addAll(candidate.controls());
                } else {
                    // An arriving route uses the network route's controls as they are, with no
                    // lead-in from the tip.
                    controls.addAll(candidate.controls());
                }
                // The assembled controls are smoothed into waypoints, and the route length is
                // measured on those waypoints rather than taken from the candidate.
                List<Vec3> points = WaypointSpline.of(controls).waypoints();
                routes.add(new SplinePathNetwork.Route(
                        candidate.endpointId(),
                        candidate.endpoint(),
                        points,
                        WaypointSpline.of(points).length(),
                        Math.max(
                                candidate.priority(),
                                DockingApproachLanes.laneIndex(world, crossing.pathId()))));
            }
        }
        return List.copyOf(routes);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("Distance", distance);
        // Marks the distance as already covering the detection axis, so loading does not widen it
        // again.
        tag.putBoolean("DetectionAxis", true);
        tag.put("Corridor", WaypointSplineData.points(corridor));
        tag.put("Network", network.toTag());
        // The Lanes key is omitted when the lane layout is empty, and fromTag treats a missing key
        // as EMPTY.
        if (!laneLayout.isEmpty()) tag.put("Lanes", laneLayout.toTag());
        tag.put("Connections", connectionsTag(connections));
        return tag;
    }

    public static DockingApproachPath fromTag(CompoundTag tag) {
        // A missing or null tag, or one without Distance, loads as DEFAULT.
        if (tag == null || !tag.contains("Distance")) return DEFAULT;
        ListTag stored = tag.getList("Corridor", Tag.TAG_COMPOUND);
        List<Vec3> corridor = WaypointSplineData.readPoints(stored, MAX_POINTS);
        SplinePathNetwork network = tag.contains("Network", Tag.TAG_COMPOUND)
                ? SplinePathNetwork.fromTag(tag.getCompound("Network"))
                : SplinePathNetwork.linear(corridor);
        double distance = tag.getDouble("Distance");
        // Tags without the flag have their distance raised to the farthest crossing of a 64-long
        // axis along local +z with the stored network. For example, a stored 10 with a crossing at
        // z=18 loads as 18, and the constructor then clamps it.
        if (!tag.getBoolean("DetectionAxis")) {
            DockingApproachAxis axis = new DockingApproachAxis(Vec3.ZERO, new Vec3(0D, 0D, 1D), 64D);
            distance = Math.max(
                    distance, axis.intersections(network).stream()
                            .mapToDouble(point -> point.position().z)
                            .max()
                            .orElse(distance));
        }
        return new DockingApproachPath(
                distance, corridor, network, readConnections(tag.getList("Connections", Tag.TAG_COMPOUND)),
                tag.contains("Lanes", Tag.TAG_COMPOUND)
                        ? SplinePathNetwork.fromTag(tag.getCompound("Lanes"))
                        : SplinePathNetwork.EMPTY);
    }

    public static ListTag connectionsTag(List<Connection> connections) {
        ListTag result = new ListTag();
        for (Connection connection : connections) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Junction", connection.junction());
            tag.put("Points", WaypointSplineData.points(connection.controls()));
            result.add(tag);
        }
        return result;
    }

    public static List<Connection> readConnections(ListTag stored) {
        // Limits are enforced while reading, with at most 64 entries and a running total of at
        // most MAX_POINTS points, matching the checks in the constructor.
        if (stored.size() > 64) throw new IllegalArgumentException("Too many connector splines");
        List<Connection> result = new ArrayList<>();
        int count = 0;
        for (int index = 0; index < stored.size(); index++) {
            CompoundTag tag = stored.getCompound(index);
            ListTag points = tag.getList("Points", Tag.TAG_COMPOUND);
            count += points.size();
            if (count > MAX_POINTS) throw new IllegalArgumentException("Too many connector controls");
            result.add(new Connection(tag.getUUID("Junction"), WaypointSplineData.readPoints(points, MAX_POINTS)));
        }
        return List.copyOf(result);
    }

    /**
     * Removes up's component along facing. With facing (0,0,1) and up (0,1,1), the result is
     * (0,1,0). When up is nearly parallel to facing, world +Y is used instead.
     */
    private static Vec3 vertical(Vec3 facing, Vec3 up) {
        Vec3 projected = up.subtract(facing.scale(up.dot(facing)));
        return projected.lengthSqr() > 1.0E-9D ? projected.normalize() : new Vec3(0D, 1D, 0D);
    }

    private static boolean finite(Vec3 point) {
        return point != null && Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }

    /**
     * A connector spline from a network junction, with controls in whatever frame the caller uses.
     * It needs a junction, at most MAX_POINTS finite controls, and is stored as an immutable copy.
     */
    public record Connection(UUID junction, List<Vec3> controls) {
        public Connection {
            if (junction == null
                    || controls.size() > MAX_POINTS
                    || controls.stream().anyMatch(point -> !finite(point)))
                throw new IllegalArgumentException("Invalid connector spline");
            controls = List.copyOf(controls);
        }
    }
}
