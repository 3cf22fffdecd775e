/*
 * Fits a finite approach ray (tip, unit facing, length) against boxes and spline path networks.
 * Constructing an axis normalises its inputs, and the geometry queries (projection, clamping,
 * containment) all build on that unit facing. intersections samples each path segment and refines
 * the closest point to find where the ray meets it. followLanes uses those crossings to trim the
 * ray's length. bind turns every axis's crossings into network nodes and records which axis claims
 * each node.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record DockingApproachAxis(Vec3 tip, Vec3 facing, double distance) {
    public static final double MAX_DISTANCE = 64.0;
    public static final double INTERSECTION_TOLERANCE = 0.05;

    /**
     * Facing becomes unit length, so the dot products below are true distances along the axis.
     * Distance is clamped to 1..64, and a non-finite value becomes 10: 100 gives 64, 0.2 gives 1,
     * NaN gives 10.
     */
    public DockingApproachAxis {
        facing = facing.normalize();
        distance = Double.isFinite(distance) ? Math.max(1.0, Math.min(MAX_DISTANCE, distance)) : 10.0;
    }

    public Vec3 endpoint() {
        return tip.add(facing.scale(distance));
    }

    /**
     * Unlike closestPoint and constrain, this applies no clamp, so points behind the tip project
     * behind it.
     */
    public Vec3 project(Vec3 point) {
        return tip.add(facing.scale(point.subtract(tip).dot(facing)));
    }

    /** Nearest point on the finite ray; project gives its unbounded-line companion. */
    public Vec3 closestPoint(Vec3 point) {
        return tip.add(facing.scale(Math.clamp(point.subtract(tip).dot(facing), 0, distance)));
    }

    public boolean overlaps(AABB box) {
        if (box == null) return false;
        AABB required = box.inflate(INTERSECTION_TOLERANCE);
        // The contains checks catch a ray lying wholly inside the grown box, which clip alone need
        // not report.
        return required.contains(tip) || required.contains(endpoint()) || required.clip(tip, endpoint()).isPresent();
    }

    /**
     * True if the axis touches any of the boxes grown by the given clearance.
     * A missing box list or an invalid clearance never overlaps.
     */
    public boolean overlapsHull(Iterable<AABB> boxes, double radius) {
        if (boxes == null || !Double.isFinite(radius) || radius < 0) return false;
        for (AABB b : boxes) if (b != null && overlaps(b.inflate(radius))) return true;
        return false;
    }

    /** Projects a point onto the axis, kept between 1 and the axis length along it. */
    public Vec3 constrain(Vec3 point) {
        // The lower bound is 1, not 0: a point 0.3 along the axis is held at the 1-unit mark.
        // Because distance is at least 1, the bounds never cross.
        double along = Math.max(1.0, Math.min(distance, point.subtract(tip).dot(facing)));
        return tip.add(facing.scale(along));
    }

    public boolean contains(Vec3 point) {
        // Because of constrain's floor, a point near the tip counts only if it lies within the
        // tolerance of the 1-unit mark.
        return point.distanceTo(constrain(point)) <= INTERSECTION_TOLERANCE;
    }

    /**
     * Shortens the axis to the farthest point it reaches on the last path it meets,
     * or to the minimum length if it meets none.
     */
    public DockingApproachAxis followLanes(SplinePathNetwork network) {
        // A full-length copy is used so that crossings beyond the current length still count.
        DockingApproachAxis unlimited = new DockingApproachAxis(tip, facing, MAX_DISTANCE);
        List<SplinePathNetwork.Snap> intersections = unlimited.intersections(network);
        // Paths are tried from last to first, and the first with a span of at least 1 decides the
        // length.
        for (int pathIndex = network.paths().size() - 1; pathIndex >= 0; pathIndex--) {
            var path = network.paths().get(pathIndex);
            // Farthest crossing of this path, measured along the axis; 0 when it has none.
            double span = intersections.stream()
                .filter(hit -> hit.pathId().equals(path.id()))
                .mapToDouble(hit -> hit.position().subtract(tip).dot(facing))
                .max().orElse(0);
            // Along-axis distance, not Euclidean; nodes lying on the axis can extend the span.
            for (UUID nodeId : path.nodes()) {
                Vec3 pos = network.node(nodeId).position();
                if (unlimited.contains(pos)) span = Math.max(span, pos.subtract(tip).dot(facing));
            }
            if (span >= 1.0) return new DockingApproachAxis(tip, facing, span);
        }
        return new DockingApproachAxis(tip, facing, 1.0);
    }

    /** Points where the axis meets the network's path segments, in network order. */
    public List<SplinePathNetwork.Snap> intersections(SplinePathNetwork network) {
        List<SplinePathNetwork.Snap> out = new ArrayList<>();
        for (var path : network.paths()) {
            var spline = network.spline(path.id());
            for (int si = 0; si < spline.segments().size(); si++) {
                var segment = spline.segments().get(si);
                // A segment lying along the axis is reported once, at its start node, and skips
                // the search.
                if (contains(segment.start()) && contains(segment.end()) && contains(segment.pointAtFraction(0.5))) {
                    out.add(new SplinePathNetwork.Snap(path.id(), si, segment.start(), path.nodes().get(si)));
                    continue;
                }
                // About four samples per unit of length, held to 8..1024: length 3.2 gives
                // ceil(12.8) = 13, and length 0.5 gives 8.
                int samples = Math.max(8, Math.min(1024, (int) Math.ceil(segment.length() * 4)));
                double best = Double.MAX_VALUE;
                int bestIndex = 0;
                for (int i = 0; i <= samples; i++) {
                    Vec3 point = segment.pointAtFraction((double) i / samples);
                    double error = point.distanceToSqr(constrain(point));
                    if (error < best) { best = error; bestIndex = i; }
                }

                // Ternary search around the best sample for the point closest to the axis.
                double lo = Math.max(0, (double) (bestIndex - 1) / samples);
                double hi = Math.min(1, (double) (bestIndex + 1) / samples);
                // Each step keeps two thirds of the bracket, so 32 steps leave about 2.3e-6 of it.
                for (int i = 0; i < 32; i++) {
                    double a = (2 * lo + hi) / 3;
                    double b = (lo + 2 * hi) / 3;
                    Vec3 pa = segment.pointAtFraction(a);
                    Vec3 pb = segment.pointAtFraction(b);
                    if (pa.distanceToSqr(constrain(pa)) < pb.distanceToSqr(constrain(pb))) hi = b;
                    else lo = a;
                }
                Vec3 crossing = segment.pointAtFraction((lo + hi) * 0.5);
                // A crossing near a segment end takes the existing node's position and id, so bind
                // does not insert a duplicate node there.
                if (contains(crossing)) {
                    crossing = constrain(crossing);
                    UUID node = null;
                    if (segment.start().distanceTo(crossing) <= INTERSECTION_TOLERANCE) {
                        node = path.nodes().get(si);
                        crossing = network.node(node).position();
                    } else if (segment.end().distanceTo(crossing) <= INTERSECTION_TOLERANCE) {
                        node = path.nodes().get(si + 1);
                        crossing = network.node(node).position();
                    }
                    Vec3 finalCrossing = crossing;
                    // Drops a repeat on the same path within 0.1, such as the node shared by two
                    // neighbouring segments.
                    if (out.stream().noneMatch(hit -> hit.pathId().equals(path.id())
                            && hit.position().distanceTo(finalCrossing) < 0.1)) {
                        out.add(new SplinePathNetwork.Snap(path.id(), si, crossing, node));
                    }
                }
            }
        }
        return List.copyOf(out);
    }

    /** A network together with the axis index that owns each locked node. */
    public record BoundNetwork(SplinePathNetwork network, Map<UUID, Integer> locks) {
        public BoundNetwork { locks = Map.copyOf(locks); }
    }

    /** Inserts nodes at each axis' crossings and locks every crossing node to the first axis reaching it. */
    public static BoundNetwork bind(SplinePathNetwork network, List<DockingApproachAxis> axes) {
        // Keys keep insertion order: axis by axis, in the order the sorted hits were processed.
        Map<UUID, Integer> locked = new LinkedHashMap<>();
        for (int ai = 0; ai < axes.size(); ai++) {
            // Crossings are found on the current network, which earlier axes may already have
            // grown.
            List<SplinePathNetwork.Snap> hits = new ArrayList<>(axes.get(ai).intersections(network));
            // Later segments first, so inserting a node does not shift the indices still to be used.
            hits.sort(Comparator.comparing(SplinePathNetwork.Snap::pathId)
                .thenComparing(Comparator.comparingInt(SplinePathNetwork.Snap::segment).reversed()));
            for (var hit : hits) {
                UUID node = hit.nodeId();
                if (node == null) {
                    var next = network.insert(hit.pathId(), hit.segment(), hit.position());
                    // An unchanged network means no node was inserted; that hit is skipped and
                    // nothing is locked.
                    if (next == network) continue;
                    node = next.paths().stream().filter(path -> path.id().equals(hit.pathId()))
                        .findFirst().orElseThrow().nodes().get(hit.segment() + 1);
                    network = next;
                }
                // The first axis to reach a node keeps it; later axes never overwrite the lock.
                locked.putIfAbsent(node, ai);
            }
        }
        return new BoundNetwork(network, locked);
    }
}
