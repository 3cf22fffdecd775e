/*
 * Keeps a docking approach as spline data in a frame local to a docking tip, where x runs to the
 * side, y along the vertical and z along the facing axis. The capture methods turn world points
 * into that frame, and the world methods turn them back using the same tip, facing and up. The
 * routes method finds where a detection axis of the stored distance crosses the world network and
 * builds one spline route per candidate there. World networks, crossings and route lists are kept
 * in per-thread caches that drop the least recently used entry first. toTag and fromTag save the
 * whole path as NBT and load it back.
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

/**
 * Corridor, network, connections and laneLayout all hold local-frame coordinates, so one stored
 * path can be placed at any tip and orientation.
 */
public record DockingApproachPath(double distance, List<Vec3> corridor, SplinePathNetwork network,
                                  List<Connection> connections, SplinePathNetwork laneLayout) {
    public static final double DEFAULT_DISTANCE = 10.0;
    public static final int MAX_POINTS = 256;
    /**
     * Entry limits for the world-network and crossing caches; route entries are also capped by
     * their summed point count.
     */
    private static final int MAX_CACHED_FRAMES = 16;
    private static final int MAX_CACHED_ROUTES = 16;
    private static final int MAX_CACHED_ROUTE_POINTS = 16_384;
    /**
     * The access-ordered LinkedHashMap (third argument true) puts the least recently used key
     * first in iteration, which the eviction code removes; ThreadLocal gives each thread its own
     * map, so no locking is needed.
     */
    private static final ThreadLocal<LinkedHashMap<FrameKey, SplinePathNetwork>> WORLD_NETWORKS =
            ThreadLocal.withInitial(() -> new LinkedHashMap<>(16, 0.75F, true));
    private static final ThreadLocal<LinkedHashMap<RouteKey, RouteSnapshot>> ROUTES =
            ThreadLocal.withInitial(() -> new LinkedHashMap<>(16, 0.75F, true));
    private static final ThreadLocal<LinkedHashMap<CrossingKey, List<SplinePathNetwork.Snap>>> CROSSINGS =
            ThreadLocal.withInitial(() -> new LinkedHashMap<>(16, 0.75F, true));
    /**
     * Built through the two-argument constructor, so it has distance 10, no corridor and a linear
     * network made from an empty list.
     */
    public static final DockingApproachPath DEFAULT = new DockingApproachPath(DEFAULT_DISTANCE, List.of());

    public record Connection(UUID junction, List<Vec3> controls) {
        /**
         * Rejects a null junction, more than 256 controls or any non-finite control, then copies
         * the list so later changes to the caller's list do not reach the record.
         */
        public Connection {
            if (junction == null || controls.size() > MAX_POINTS
                    || controls.stream().anyMatch(point -> !finite(point))) {
                throw new IllegalArgumentException("Invalid connector spline");
            }
            controls = List.copyOf(controls);
        }
    }

    public DockingApproachPath(double distance, List<Vec3> corridor, SplinePathNetwork network) {
        this(distance, corridor, network, List.of());
    }

    public DockingApproachPath(double distance, List<Vec3> corridor, SplinePathNetwork network,
                               List<Connection> connections) {
        this(distance, corridor, network, connections, SplinePathNetwork.EMPTY);
    }

    public DockingApproachPath(double distance, List<Vec3> corridor) {
        this(distance, corridor, SplinePathNetwork.linear(corridor));
    }

    /**
     * Canonical constructor; the other constructors and the capture and tag readers all pass
     * through the limits enforced here.
     */
    public DockingApproachPath(double distance, List<Vec3> corridor, SplinePathNetwork network,
                               List<Connection> connections, SplinePathNetwork laneLayout) {
        // Clamps to the range 1 to 64: 100 becomes 64, 0.2 becomes 1, and NaN or infinity becomes
        // 10.
        distance = Double.isFinite(distance)
                ? Math.max(1.0, Math.min(64.0, distance))
                : DEFAULT_DISTANCE;
        network = network == null ? SplinePathNetwork.linear(corridor) : network;
        laneLayout = laneLayout == null ? SplinePathNetwork.EMPTY : laneLayout;
        // A non-empty network wins over the given corridor: the corridor is always taken from the
        // network's first path.
        if (!network.isEmpty())
            corridor = network.points(network.paths().getFirst());
        // Drops non-finite points and keeps at most the first 256.
        corridor = corridor == null ? List.of() : corridor.stream()
                .filter(DockingApproachPath::finite).limit(MAX_POINTS).toList();
        corridor = WaypointSpline.of(corridor).waypoints();
        // A single point cannot form a corridor, so fewer than two points leaves it empty.
        if (corridor.size() < 2)
            corridor = List.of();
        connections = connections == null ? List.of() : List.copyOf(connections);
        // Caps connections at 64 and their summed controls at 256, the same limits readConnections
        // applies to stored data.
        if (connections.size() > 64
                || connections.stream().mapToInt(entry -> entry.controls().size()).sum() > MAX_POINTS)
            throw new IllegalArgumentException("Too many connector controls");
        // Every connector must attach to a node that exists in this network.
        for (Connection connection : connections)
            if (network.node(connection.junction()) == null)
                throw new IllegalArgumentException("Missing connector junction");
        this.distance = distance;
        this.corridor = corridor;
        this.network = network;
        this.connections = connections;
        this.laneLayout = laneLayout;
    }

    /**
     * Projects the requested point onto the facing axis and clamps the result. With tip (0,0,0)
     * and facing (0,0,2), a request at (3,0,20) gives (0,0,20), while one at (0,0,-5) clamps to
     * (0,0,1); a null or non-finite request uses distance 10.
     */
    public static Vec3 constrainTarget(Vec3 tip, Vec3 facing, Vec3 requested) {
        Vec3 axis = facing.normalize();
        double distance = finite(requested) ? requested.subtract(tip).dot(axis) : DEFAULT_DISTANCE;
        return tip.add(axis.scale(Math.max(1.0, Math.min(64.0, distance))));
    }

    public boolean configured() {
        return network.routable();
    }

    /**
     * Uses the clamped stored distance, so the result lies 1 to 64 blocks from the tip along the
     * facing.
     */
    public Vec3 target(Vec3 tip, Vec3 facing) {
        return tip.add(facing.normalize().scale(distance));
    }

    public static DockingApproachPath capture(Vec3 tip, Vec3 facing, Vec3 up, Vec3 target,
                                              List<Vec3> points) {
        return capture(tip, facing, up, target, SplinePathNetwork.linear(points));
    }

    public static DockingApproachPath capture(Vec3 tip, Vec3 facing, Vec3 up, Vec3 target,
                                              SplinePathNetwork network) {
        return capture(tip, facing, up, target, network, List.of());
    }

    /**
     * Builds an orthonormal frame from facing and up, then writes each offset from the tip as its
     * dot products with side, vertical and axis. The corridor is passed empty, so the constructor
     * takes it from the network's first path.
     */
    public static DockingApproachPath capture(Vec3 tip, Vec3 facing, Vec3 up, Vec3 target,
                                              SplinePathNetwork network, List<Connection> connections) {
        Vec3 axis = facing.normalize();
        Vec3 vertical = vertical(axis, up);
        Vec3 side = axis.cross(vertical).normalize();
        SplinePathNetwork local = network.transformed(point -> {
            Vec3 offset = point.subtract(tip);
            return new Vec3(offset.dot(side), offset.dot(vertical), offset.dot(axis));
        });
        List<Connection> captured = connections.stream()
                .map(connection -> new Connection(connection.junction(), connection.controls().stream()
                        .map(point -> {
                            Vec3 offset = point.subtract(tip);
                            return new Vec3(offset.dot(side), offset.dot(vertical), offset.dot(axis));
                        }).toList()))
                .toList();
        // The distance is the target's projection onto the axis after constrainTarget has clamped
        // it.
        return new DockingApproachPath(constrainTarget(tip, axis, target).subtract(tip).dot(axis),
                List.of(), local, captured);
    }

    /**
     * Inverse of the capture transform. The result is cached per thread under the network and all
     * three frame vectors, so repeated calls for the same frame return the same instance.
     */
    public SplinePathNetwork worldNetwork(Vec3 tip, Vec3 facing, Vec3 up) {
        FrameKey key = new FrameKey(network, tip, facing, up);
        var frames = WORLD_NETWORKS.get();
        SplinePathNetwork cached = frames.get(key);
        if (cached != null)
            return cached;
        Vec3 axis = facing.normalize();
        Vec3 vertical = vertical(axis, up);
        Vec3 side = axis.cross(vertical).normalize();
        SplinePathNetwork world = network.transformed(point -> tip.add(side.scale(point.x))
                .add(vertical.scale(point.y)).add(axis.scale(point.z)));
        // At 16 entries the least recently used frame is dropped before the new one is added.
        if (frames.size() >= MAX_CACHED_FRAMES) {
            frames.remove(frames.keySet().iterator().next());
        }
        frames.put(key, world);
        return world;
    }

    public static DockingApproachPath captureLanes(Vec3 tip, Vec3 facing, Vec3 up, Vec3 target,
                                                   SplinePathNetwork lanes) {
        return captureLanes(tip, facing, up, target, lanes, DockingApproachLanes.connected(lanes, up));
    }

    public static DockingApproachPath captureLanes(Vec3 tip, Vec3 facing, Vec3 up, Vec3 target,
                                                   SplinePathNetwork lanes,
                                                   SplinePathNetwork traffic) {
        // Both networks are captured in the same frame; the connected traffic network becomes the
        // routing network and the lane network is kept only as the layout, with connectors
        // dropped.
        DockingApproachPath layout = capture(tip, facing, up, target, lanes);
        DockingApproachPath connected = capture(tip, facing, up, target, traffic);
        return new DockingApproachPath(connected.distance(), connected.corridor(),
                connected.network(), List.of(), layout.network());
    }

    /**
     * Falls back to the routing network when no layout was captured; unlike worldNetwork, the
     * layout transform is not cached.
     */
    public SplinePathNetwork worldLaneLayout(Vec3 tip, Vec3 facing, Vec3 up) {
        if (laneLayout.isEmpty())
            return worldNetwork(tip, facing, up);
        Vec3 axis = facing.normalize();
        Vec3 vertical = vertical(axis, up);
        Vec3 side = axis.cross(vertical).normalize();
        return laneLayout.transformed(point -> tip.add(side.scale(point.x))
                .add(vertical.scale(point.y)).add(axis.scale(point.z)));
    }

    public List<Vec3> worldCorridor(Vec3 tip, Vec3 facing, Vec3 up) {
        Vec3 axis = facing.normalize();
        Vec3 vertical = vertical(axis, up);
        Vec3 side = axis.cross(vertical).normalize();
        return corridor.stream().map(point -> tip.add(side.scale(point.x))
                .add(vertical.scale(point.y)).add(axis.scale(point.z))).toList();
    }

    public List<Connection> worldConnections(Vec3 tip, Vec3 facing, Vec3 up) {
        Vec3 axis = facing.normalize();
        Vec3 vertical = vertical(axis, up);
        Vec3 side = axis.cross(vertical).normalize();
        return connections.stream().map(connection -> new Connection(connection.junction(),
                connection.controls().stream().map(point -> tip.add(side.scale(point.x))
                        .add(vertical.scale(point.y)).add(axis.scale(point.z))).toList())).toList();
    }

    public List<Vec3> route(Vec3 tip, Vec3 facing, Vec3 up, boolean departing) {
        return route(tip, facing, up, departing, null, null);
    }

    /**
     * Picks one route with selectPrimary, passing the traffic cost through as a function of each
     * candidate's controls, and returns an empty list when no route is chosen.
     */
    public List<Vec3> route(Vec3 tip, Vec3 facing, Vec3 up, boolean departing,
                            Vec3 externalTarget, ToDoubleFunction<List<Vec3>> trafficCost) {
        return SplinePathNetwork.selectPrimary(
                        routes(tip, facing, up, departing, trafficCost), externalTarget,
                        trafficCost == null ? null
                                : candidate -> trafficCost.applyAsDouble(candidate.controls()))
                .map(SplinePathNetwork.Route::controls)
                .orElse(List.of());
    }

    public List<SplinePathNetwork.Route> routes(Vec3 tip, Vec3 facing, Vec3 up, boolean departing) {
        return routes(tip, facing, up, departing, null);
    }

    /**
     * The cache is read and written only when trafficCost is null, since a cost function can rank
     * routes differently on each call. The up vector enters the key through the world network.
     */
    public List<SplinePathNetwork.Route> routes(Vec3 tip, Vec3 facing, Vec3 up, boolean departing,
                                                ToDoubleFunction<List<Vec3>> trafficCost) {
        if (!configured())
            return List.of();
        var routes = new ArrayList<SplinePathNetwork.Route>();
        SplinePathNetwork world = worldNetwork(tip, facing, up);
        RouteKey key = new RouteKey(world, tip, facing, distance, departing);
        if (trafficCost == null) {
            RouteSnapshot cached = ROUTES.get().get(key);
            if (cached != null) {
                return cached.routes();
            }
        }
        // One crossing per place where the detection axis meets the world network; each crossing
        // can yield several candidates.
        for (SplinePathNetwork.Snap crossing : crossings(world, tip, facing)) {
            for (SplinePathNetwork.Route candidate : world.routesAt(
                    crossing, departing, trafficCost)) {
                var controls = new ArrayList<Vec3>();
                if (departing) {
                    // Leave straight along the facing axis until the network crossing is reached.
                    controls.add(tip);
                    // Adds a point every 0.5 blocks until the straight-line distance to the
                    // crossing is reached. A crossing 1.7 from the tip adds points at 0.5, 1.0 and
                    // 1.5 before the crossing itself.
                    for (double distance = 0.5; distance < crossing.position().distanceTo(tip);
                         distance += 0.5)
                        controls.add(tip.add(facing.normalize().scale(distance)));
                    controls.add(crossing.position());
                    controls.addAll(candidate.controls());
                } else {
                    controls.addAll(candidate.controls());
                }
                WaypointSpline spline = WaypointSpline.of(controls);
                List<Vec3> points = spline.waypoints();
                // The priority is raised to the lane index of the crossed path when that index is
                // higher.
                routes.add(new SplinePathNetwork.Route(candidate.endpointId(), candidate.endpoint(),
                        points, spline.length(), Math.max(candidate.priority(),
                        DockingApproachLanes.laneIndex(world, crossing.pathId()))));
            }
        }
        // An immutable copy, so the same list can be cached and handed to every later caller.
        List<SplinePathNetwork.Route> res = List.copyOf(routes);
        if (trafficCost == null) {
            retainRoutes(key, res);
        }
        return res;
    }

    /**
     * A result holding more than 16,384 points on its own is never cached. Otherwise the oldest
     * entries are removed until fewer than 16 remain and the total fits: with 16,000 points
     * cached, adding 500 gives 16,500, so the oldest snapshots go until the sum is at most 16,384.
     */
    private static void retainRoutes(RouteKey key, List<SplinePathNetwork.Route> routes) {
        int points = routes.stream().mapToInt(route -> route.controls().size()).sum();
        if (points > MAX_CACHED_ROUTE_POINTS)
            return;
        var cached = ROUTES.get();
        int count = points;
        for (RouteSnapshot snapshot : cached.values())
            count += snapshot.points();
        while (!cached.isEmpty() && (cached.size() >= MAX_CACHED_ROUTES
                || count > MAX_CACHED_ROUTE_POINTS)) {
            RouteKey oldest = cached.keySet().iterator().next();
            count -= cached.remove(oldest).points();
        }
        cached.put(key, new RouteSnapshot(routes, points));
    }

    /**
     * Cache keys compare component by component, as records do.
     */
    private record FrameKey(SplinePathNetwork network, Vec3 tip, Vec3 facing, Vec3 up) {}

    private record RouteKey(SplinePathNetwork network, Vec3 tip, Vec3 facing, double distance, boolean departing) {}

    private record RouteSnapshot(List<SplinePathNetwork.Route> routes, int points) {}

    private record CrossingKey(SplinePathNetwork network, Vec3 tip, Vec3 facing, double distance) {}

    /**
     * Crossings of this path's detection axis with the given world network, cached per thread and
     * limited to 16 entries like the world networks.
     */
    private List<SplinePathNetwork.Snap> crossings(SplinePathNetwork world, Vec3 tip, Vec3 facing) {
        CrossingKey key = new CrossingKey(world, tip, facing, distance);
        var cached = CROSSINGS.get();
        List<SplinePathNetwork.Snap> res = cached.get(key);
        if (res != null)
            return res;
        res = new DockingApproachAxis(tip, facing, distance).intersections(world);
        if (cached.size() >= MAX_CACHED_FRAMES) {
            cached.remove(cached.keySet().iterator().next());
        }
        cached.put(key, res);
        return res;
    }

    /**
     * DetectionAxis is always written true, marking data whose distance already reaches the
     * network; Lanes is written only when a layout exists.
     */
    public CompoundTag toTag() {
        var tag = new CompoundTag();
        tag.putDouble("Distance", distance);
        tag.putBoolean("DetectionAxis", true);
        tag.put("Corridor", WaypointSplineData.points(corridor));
        tag.put("Network", network.toTag());
        if (!laneLayout.isEmpty())
            tag.put("Lanes", laneLayout.toTag());
        tag.put("Connections", connectionsTag(connections));
        return tag;
    }

    /**
     * A null tag or one without Distance yields DEFAULT.
     */
    public static DockingApproachPath fromTag(CompoundTag tag) {
        if (tag == null || !tag.contains("Distance"))
            return DEFAULT;
        var stored = tag.getList("Corridor", Tag.TAG_COMPOUND);
        List<Vec3> corridor = WaypointSplineData.readPoints(stored, MAX_POINTS);
        // Without a stored network, the corridor is read as a linear network.
        SplinePathNetwork network = tag.contains("Network", Tag.TAG_COMPOUND)
                ? SplinePathNetwork.fromTag(tag.getCompound("Network"))
                : SplinePathNetwork.linear(corridor);
        double distance = tag.getDouble("Distance");
        if (!tag.getBoolean("DetectionAxis")) {
            // Older data: extend the distance so the detection axis reaches the stored network.
            DockingApproachAxis axis = new DockingApproachAxis(
                    Vec3.ZERO, new Vec3(0, 0, 1), 64.0);
            // The axis runs from the local origin along +z for 64 blocks, so the distance grows to
            // the farthest crossing and never shrinks. A stored 10 with crossings at z 12 and 30
            // becomes 30, and the constructor then clamps it to 64.
            distance = Math.max(distance, axis.intersections(network).stream()
                    .mapToDouble(point -> point.position().z).max().orElse(distance));
        }
        return new DockingApproachPath(distance, corridor, network,
                readConnections(tag.getList("Connections", Tag.TAG_COMPOUND)),
                tag.contains("Lanes", Tag.TAG_COMPOUND)
                        ? SplinePathNetwork.fromTag(tag.getCompound("Lanes"))
                        : SplinePathNetwork.EMPTY);
    }

    /**
     * Each entry stores the junction UUID and its control points, the layout readConnections
     * expects.
     */
    public static ListTag connectionsTag(List<Connection> connections) {
        var res = new ListTag();
        for (Connection connection : connections) {
            var entry = new CompoundTag();
            entry.putUUID("Junction", connection.junction());
            entry.put("Points", WaypointSplineData.points(connection.controls()));
            res.add(entry);
        }
        return res;
    }

    /**
     * The running point total is checked before each entry is read, so oversized data fails early
     * with the same limits the constructor uses. Each Connection then validates its own junction
     * and points.
     */
    public static List<Connection> readConnections(ListTag stored) {
        if (stored.size() > 64)
            throw new IllegalArgumentException("Too many connector splines");
        var res = new ArrayList<Connection>();
        int count = 0;
        for (int idx = 0; idx < stored.size(); idx++) {
            CompoundTag entry = stored.getCompound(idx);
            var points = entry.getList("Points", Tag.TAG_COMPOUND);
            if ((count += points.size()) > MAX_POINTS)
                throw new IllegalArgumentException("Too many connector controls");
            res.add(new Connection(entry.getUUID("Junction"),
                    WaypointSplineData.readPoints(points, MAX_POINTS)));
        }
        return List.copyOf(res);
    }

    /**
     * Removes the part of up that lies along facing. For facing (0,0,1) and up (0,1,1) this leaves
     * (0,1,0). When up is nearly parallel to facing, world +Y is used instead.
     */
    private static Vec3 vertical(Vec3 facing, Vec3 up) {
        Vec3 projected = up.subtract(facing.scale(up.dot(facing)));
        return projected.lengthSqr() > 1.0E-9 ? projected.normalize() : new Vec3(0, 1, 0);
    }

    /**
     * Null counts as not finite, so the filters drop null points along with NaN and infinite ones.
     */
    private static boolean finite(Vec3 point) {
        return point != null && Double.isFinite(point.x)
                && Double.isFinite(point.y) && Double.isFinite(point.z);
    }
}
