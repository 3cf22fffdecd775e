/*
 * Computes wire paths between graph endpoints and routes them around rectangular obstacles. The
 * public route entry points step out from each endpoint to a lead point. They then try a direct
 * line or a single cubic. Failing that, they pick a middle course, either from a few fixed shapes
 * or from an A* search over obstacle edge lines. Finally they shape the corners to suit the Mode.
 * Bezier mode fits curves through the anchors; Straight and Rounded modes add 45-degree shortcuts,
 * bevels and optional rounded corners. Everything is static and stateless, and each result is an
 * immutable Path holding the sampled polyline, its length and bounds, and any Bezier spans.
 */
package com.solraro.gadgetsandgizmos.lib.graph.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.TreeSet;

/**
 * Wire geometry and obstacle-aware routing.
 *
 * <p>Straight and Rounded modes combine horizontal, vertical and diagonal
 * runs. Bezier mode instead builds Bezier spans that pass through the
 * routed, clearance-aware anchors.</p>
 */
public final class GraphWireGeometry {
    /**
     * Holds only static helpers and nested types, so it is never instantiated.
     */
    private GraphWireGeometry() {}

    /**
     * The five-argument route treats every mode other than STRAIGHT and ROUNDED as curved, so the
     * deprecated SMOOTH behaves exactly like BEZIER.
     */
    public enum Mode {STRAIGHT, @Deprecated SMOOTH, BEZIER, ROUNDED;
        /**
         * SMOOTH reports the id "bezier", so saving and reloading it yields BEZIER; the other
         * modes use their lower-case name, for example ROUNDED gives "rounded".
         */
        public String id() {return this == SMOOTH ? "bezier" : name().toLowerCase(Locale.ROOT);}
        /**
         * Any id that is not recognised, null included, falls back to STRAIGHT; both "bezier" and
         * "smooth" map to BEZIER, so SMOOTH is never returned.
         */
        public static Mode fromId(String id) {return "rounded".equals(id) ? ROUNDED : "bezier".equals(id) || "smooth".equals(id) ? BEZIER : STRAIGHT;}
    }

    /**
     * Builds a fixed three-leg elbow that ignores obstacles: horizontal to the mid x, vertical,
     * then horizontal. For example, (0,0) to (10,20) gives (0,0)-(5,0), (5,0)-(5,20) and
     * (5,20)-(10,20). A leg has zero length when the ys or xs match.
     */
    public static List<Segment> segments(double sourceX, double sourceY, double targetX, double targetY) {
        double midX = (sourceX + targetX) * 0.5;
        return List.of(new Segment(new Point(sourceX, sourceY), new Point(midX, sourceY)),
                new Segment(new Point(midX, sourceY), new Point(midX, targetY)),
                new Segment(new Point(midX, targetY), new Point(targetX, targetY)));
    }
    /**
     * Walks the elbow by arc-length fraction. With (0,0) to (10,20) the legs measure 5, 20 and 5,
     * for a total of 30. An amount of 0.5 leaves 15; the first leg takes 5, and the remaining 10
     * sits halfway along the vertical leg, giving (5,10).
     */
    public static Point pointAt(double sourceX, double sourceY, double targetX, double targetY, double amount) {
        List<Segment> parts = segments(sourceX, sourceY, targetX, targetY);
        double total = parts.stream().mapToDouble(Segment::length).sum();
        // A zero-length elbow has no direction to interpolate, and dividing by the total would
        // fail.
        if (total <= 0.0) return new Point(sourceX, sourceY);
        double remaining = Math.max(0.0, Math.min(1.0, amount)) * total;
        for (Segment part : parts) {
            double length = part.length();
            // The last leg always answers, so a remainder that round-off pushes slightly past the
            // final length still yields a point clamped to the target.
            if (remaining <= length || part == parts.getLast()) {
                double local = length <= 0.0 ? 0.0 : Math.min(1.0, remaining / length);
                return new Point(part.start().x() + (part.end().x() - part.start().x()) * local, part.start().y() + (part.end().y() - part.start().y()) * local);
            }
            remaining -= length;
        }
        return new Point(targetX, targetY);
    }
    /**
     * Returns the smallest squared distance over the three elbow legs, so a caller testing a
     * radius must compare against the radius squared.
     */
    public static double distanceSquaredToWire(double x, double y, double sourceX, double sourceY, double targetX, double targetY) {
        double best = Double.MAX_VALUE;
        for (Segment part : segments(sourceX, sourceY, targetX, targetY)) best = Math.min(best, distanceSquared(x, y, part.start(), part.end()));
        return best;
    }

    /**
     * Routes first against only the endpoints' own nodes. It widens to the full obstacle list only
     * when that cheaper baseline actually crosses some other obstacle.
     */
    public static Path route(Endpoint source, Endpoint target, List<Bounds> obstacles, Mode mode,
                             double clearance, boolean avoidNodes) {
        // Owners are compared by record value, so an owner shared by both endpoints is listed
        // once.
        List<Bounds> endpointOwners = new ArrayList<>();
        if (source.owner() != null) endpointOwners.add(source.owner());
        if (target.owner() != null && !endpointOwners.contains(target.owner())) endpointOwners.add(target.owner());
        Path baseline = route(source, target, endpointOwners, mode, clearance);
        if (avoidNodes) {
            for (Bounds obstacle : obstacles) {
                // Owners never trigger the retry; the full reroute receives every obstacle, owners
                // included, and handles them itself.
                if (!endpointOwners.contains(obstacle) && baseline.intersects(obstacle)) {
                    return route(source, target, obstacles, mode, clearance);
                }
            }
        }
        // Without avoidNodes the baseline is returned even when it passes through other nodes.
        return baseline;
    }

    /**
     * Computes a mode-specific path between the two endpoints, treating every given obstacle as
     * something to avoid.
     */
    public static Path route(Endpoint source, Endpoint target, List<Bounds> obstacles, Mode mode, double requestedClearance) {
        // The clearance has a floor of 4, so a request of 2 routes with 4.
        double clearance = Math.max(4.0, requestedClearance);
        boolean orthogonal = mode == Mode.STRAIGHT || mode == Mode.ROUNDED;
        // The leads aim 3 clearances beyond each owner's edge, for example 12 units at clearance
        // 4, and are cut short by lead when another obstacle is closer.
        Point sourceLead = lead(source, clearance * 3.0, obstacles);
        Point targetLead = lead(target, clearance * 3.0, obstacles);
        // Orthogonal modes shrink the leads so they cannot overshoot the gap between the
        // endpoints.
        if (orthogonal) {
            List<Point> adjustedLeads = straightLeads(source, target, sourceLead, targetLead);
            sourceLead = adjustedLeads.get(0);
            targetLead = adjustedLeads.get(1);
        }
        // Each obstacle is grown by the clearance for the direct-path tests; clearInterior
        // recognises the grown owners by value equality with this same inflation.
        List<Bounds> softObstacles = obstacles.stream().map(bounds -> bounds.inflated(clearance)).toList();
        // If the endpoints coincide this is the zero vector, both alignments become 0, and the
        // direct straight shortcut is skipped.
        Point sourceDirection = unit(target.position().x() - source.position().x(), target.position().y() - source.position().y());
        double sourceAlignment = sourceDirection.x() * source.outward().x() + sourceDirection.y() * source.outward().y();
        double targetAlignment = sourceDirection.x() * target.outward().x() + sourceDirection.y() * target.outward().y();
        // The straight shortcut applies only when the source faces exactly toward the target and
        // the target faces exactly back. For example, a source at (0,0) facing (1,0) and a target
        // at (100,0) facing (-1,0) qualify.
        if (sourceAlignment > 0.99999999 && targetAlignment < -0.99999999) {
            List<Point> direct = List.of(source.position(), target.position());
            if (clearInterior(direct, softObstacles, source.owner(), target.owner(), clearance)) {
                if (orthogonal) return new Path(direct);
                double distance = distance(source.position(), target.position());
                // Handles placed a third of the way along the same line make a straight cubic that
                // is evenly parametrised.
                Bezier curve = new Bezier(source.position(), add(source.position(), sourceDirection, distance / 3.0),
                        add(target.position(), sourceDirection, -distance / 3.0), target.position());
                return Path.fromBeziers(List.of(curve));
            }
        }
        if (!orthogonal) {
            // Curved modes next try one cubic with outward handles and accept it if its samples
            // clear the grown obstacles.
            Bezier direct = cubic(source.position(), source.outward(), target.position(), target.outward());
            if (clearInterior(direct.sample(), softObstacles, source.owner(), target.owner(), clearance)) return Path.fromBeziers(List.of(direct));
        }
        // These are three inflations of the same obstacles. Routing uses the full padding for the
        // middle course; outward uses half padding for straightening, bevels and rounding; curve
        // uses half padding for Bezier checks, with owners shrunk instead.
        List<Bounds> routingObstacles = new ArrayList<>();
        List<Bounds> outwardObstacles = new ArrayList<>();
        List<Bounds> curveObstacles = new ArrayList<>();
        for (Bounds obstacle : obstacles) {
            // An obstacle whose interior holds either lead is dropped entirely, because no course
            // starting at that lead could avoid it.
            if (obstacle.inflated(-1.0e-6).contains(sourceLead) || obstacle.inflated(-1.0e-6).contains(targetLead)) continue;
            double configuredPadding = clearance * 2.0;
            // outsideDistance measures how far each lead lies outside this obstacle.
            double localLimit = Math.min(outsideDistance(obstacle, sourceLead), outsideDistance(obstacle, targetLead));
            // Padding is halved toward a nearby lead so the grown box never swallows it. At
            // clearance 4 the configured padding is 8; a lead 6 units away gets a padding of 3
            // instead.
            double padding = localLimit < configuredPadding ? localLimit * 0.5 : configuredPadding;
            routingObstacles.add(obstacle.inflated(padding));
            outwardObstacles.add(obstacle.inflated(padding * 0.5));
            // Owners shrink by 0.01 so a curve may touch their edges at the endpoints; bezierRoute
            // identifies them by matching this exact shrink.
            curveObstacles.add(!obstacle.equals(source.owner()) && !obstacle.equals(target.owner()) ? obstacle.inflated(padding * 0.5) : obstacle.inflated(-0.01));
        }
        List<Point> middle = middleRoute(sourceLead, targetLead, routingObstacles, clearance);
        List<Point> points = new ArrayList<>();
        points.add(source.position());
        points.addAll(middle);
        points.add(target.position());
        // Removes duplicate and collinear points introduced where the leads join the middle
        // course.
        points = simplify(points);
        if (!orthogonal) return bezierRoute(points, source, target, curveObstacles);
        // Diagonal shortcuts come first, then the remaining right-angle corners are cut with
        // bevels of up to 4 clearances.
        points = bevelCorners(straighten(points, outwardObstacles, clearance), outwardObstacles, clearance * 4.0);
        return mode == Mode.ROUNDED ? roundedRoute(points, outwardObstacles, clearance * 2.0) : new Path(points);
    }

    /** Select the nearest eight-way heading from clearly distinct movement intentions. */
    public static Point rerouteDirection(Point anchor, List<Point> left, List<Point> right) {
        // Points on the left contribute the unit direction from them toward the anchor, and points
        // on the right the direction from the anchor toward them; all are summed.
        double x = 0.0; double y = 0.0;
        for (Point point : left) {
            Point direction = unit(anchor.x() - point.x(), anchor.y() - point.y()); x += direction.x(); y += direction.y();
        }
        for (Point point : right) {
            Point direction = unit(point.x() - anchor.x(), point.y() - anchor.y()); x += direction.x(); y += direction.y();
        }
        // When the intentions cancel out, the first right point distinct from the anchor is used,
        // else the first left point, else +x.
        if (Math.hypot(x, y) < 1.0e-8) {
            Point fallback = right.stream().filter(point -> distance(point, anchor) > 1.0e-8).findFirst()
                    .orElse(null);
            if (fallback != null) {
                x = fallback.x() - anchor.x(); y = fallback.y() - anchor.y();
            } else if (!left.isEmpty()) {
                x = anchor.x() - left.getFirst().x(); y = anchor.y() - left.getFirst().y();
            } else {
                return new Point(1.0, 0.0);
            }
        }
        // Snaps the angle to the nearest multiple of 45 degrees. A sum of (3,1) is 18.4 degrees,
        // 0.41 steps, which rounds to 0 and gives (1,0). A sum of (2,1.5) is 36.9 degrees, 0.82
        // steps, which rounds to 1 and gives the 45-degree unit vector.
        double snapped = Math.round(Math.atan2(y, x) / (Math.PI / 4.0)) * (Math.PI / 4.0);
        // clean zeroes round-off such as cos(90 degrees) being about 6e-17, so axis headings come
        // out exact.
        return new Point(clean(Math.cos(snapped)), clean(Math.sin(snapped)));
    }

    /**
     * Places the lead point along the endpoint's outward direction. The distance is the part of
     * the ray still inside the owner plus the preferred clearance, then reduced to half the
     * distance to the nearest other obstacle the ray enters. For example, with owner right edge
     * 100, anchor x 90, outward (1,0) and clearance 12, the lead lands at x 112. An obstacle
     * starting at x 120 cuts the distance to min(22, 15) = 15.
     */
    private static Point lead(Endpoint endpoint, double preferredClearance, List<Bounds> obstacles) {
        Point anchor = endpoint.position(); Point out = endpoint.outward(); Bounds owner = endpoint.owner();
        double exit = 0.0;
        if (owner != null && owner.contains(anchor)) {
            // An outward component that is near zero never reaches that side, so its exit
            // parameter is infinite and the other axis decides.
            double tx = Math.abs(out.x()) < 1.0e-8 ? Double.POSITIVE_INFINITY : ((out.x() > 0.0 ? owner.right() : owner.left()) - anchor.x()) / out.x();
            double ty = Math.abs(out.y()) < 1.0e-8 ? Double.POSITIVE_INFINITY : ((out.y() > 0.0 ? owner.bottom() : owner.top()) - anchor.y()) / out.y();
            exit = Math.max(0.0, Math.min(tx, ty));
        }
        double distance = exit + preferredClearance;
        for (Bounds obstacle : obstacles) {
            // The owner, and any obstacle already around the anchor, cannot shorten the lead.
            if (obstacle.equals(owner) || obstacle.inflated(-1.0e-6).contains(anchor)) continue;
            double hit = rayEntry(anchor, out, obstacle);
            if (Double.isFinite(hit)) distance = Math.min(distance, hit * 0.5);
        }
        return add(anchor, out, distance);
    }
    /**
     * Slab test returning the ray parameter at which the box is first entered. It returns 0 when
     * the start is already inside, and infinity when the ray misses, only grazes an edge, or the
     * box lies behind.
     */
    private static double rayEntry(Point start, Point direction, Bounds bounds) {
        double minT = 0.0; double maxT = Double.POSITIVE_INFINITY;
        double[] origins = {start.x(), start.y()}; double[] deltas = {direction.x(), direction.y()};
        double[] lower = {bounds.left(), bounds.top()}; double[] upper = {bounds.right(), bounds.bottom()};
        for (int axis = 0; axis < 2; axis++) {
            if (Math.abs(deltas[axis]) < 1.0e-10) {
                // A ray parallel to an axis that starts on or outside that slab never enters the
                // box's interior.
                if (origins[axis] <= lower[axis] || origins[axis] >= upper[axis]) return Double.POSITIVE_INFINITY; continue;
            }
            double first = (lower[axis] - origins[axis]) / deltas[axis]; double second = (upper[axis] - origins[axis]) / deltas[axis];
            minT = Math.max(minT, Math.min(first, second));
            maxT = Math.min(maxT, Math.max(first, second));
            if (minT > maxT) return Double.POSITIVE_INFINITY;
        }
        // A maxT that is not positive means the whole box lies behind the start.
        return maxT > 0.0 ? minT : Double.POSITIVE_INFINITY;
    }
    /**
     * Returns the largest per-axis gap: positive outside, zero or negative inside. For a box
     * spanning 0 to 10 on both axes, (15,3) gives 5 and (13,14) gives 4, which is not the
     * Euclidean 5.
     */
    private static double outsideDistance(Bounds bounds, Point point) {
        return Math.max(Math.max(bounds.left() - point.x(), point.x() - bounds.right()), Math.max(bounds.top() - point.y(), point.y() - bounds.bottom()));
    }
    /**
     * Shortens the two leads so that together they do not overrun the displacement between the
     * endpoints, checked first along a facing axis and then along each of x and y.
     */
    private static List<Point> straightLeads(Endpoint source, Endpoint target, Point sourceLead, Point targetLead) {
        Point sourceDirection = source.outward(); Point targetDirection = target.outward();
        double sourceLength = distance(source.position(), sourceLead);
        double targetLength = distance(target.position(), targetLead);
        double deltaX = target.position().x() - source.position().x();
        double deltaY = target.position().y() - source.position().y();
        // returned means the two outward directions are exactly opposite; isolated means the
        // source faces along an axis.
        boolean returned = sourceDirection.x() * targetDirection.x() + sourceDirection.y() * targetDirection.y() < -0.99999999;
        boolean isolated = Math.abs(sourceDirection.x()) < 1.0e-8 || Math.abs(sourceDirection.y()) < 1.0e-8;
        if (returned && isolated) {
            // parallel is the gap ahead along the source direction and separation is the sideways
            // offset. For a source at (0,0) facing (1,0), a target at (20,30) facing (-1,0) and
            // leads of 12: parallel 20 is less than 30, so only 10 is available, and both leads
            // scale by 10/24 to about 4.2.
            double parallel = deltaX * sourceDirection.x() + deltaY * sourceDirection.y();
            double separation = Math.abs(deltaX * sourceDirection.y() - deltaY * sourceDirection.x());
            if (parallel > 0.0) {
                double available = parallel >= separation ? parallel - separation : parallel * 0.5;
                if (sourceLength + targetLength > available) {
                    double scale = available / (sourceLength + targetLength); sourceLength *= scale; targetLength *= scale;
                }
            }
        }
        double[] displacement = {deltaX, deltaY}; double[] outgoing = {sourceDirection.x(), sourceDirection.y()};
        double[] incoming = {-targetDirection.x(), -targetDirection.y()};
        // On each axis, only leads heading the way of the displacement consume it. With deltaX 10,
        // opposite facings and leads of 12, the demand is 24, so both shrink by 10/24; a lead
        // heading away costs nothing and is left alone.
        for (int axis = 0; axis < 2; axis++) {
            if (Math.abs(displacement[axis]) < 1.0e-8) continue;
            double sign = Math.signum(displacement[axis]);
            double sourceCost = Math.max(0.0, outgoing[axis] * sign); double targetCost = Math.max(0.0, incoming[axis] * sign);
            double demand = sourceLength * sourceCost + targetLength * targetCost;
            if (demand <= Math.abs(displacement[axis])) continue;
            double scale = Math.abs(displacement[axis]) / demand;
            if (sourceCost > 0.0) sourceLength *= scale; if (targetCost > 0.0) targetLength *= scale;
        }
        return List.of(add(source.position(), sourceDirection, sourceLength), add(target.position(), targetDirection, targetLength));
    }
    /**
     * Greedy refinement of up to 16 passes. Each pass replaces one inner stretch with a 45-degree
     * connector when that lowers straightCost. The first and last segments are never replaced,
     * because start is at least 1 and end at most size minus 2, so both endpoints keep their lead
     * segments.
     */
    private static List<Point> straighten(List<Point> input, List<Bounds> obstacles, double clearance) {
        List<Point> current = input;
        for (int attempt = 0; attempt < 16; attempt++) {
            double bestScore = straightCost(current, clearance);
            List<Point> improvement = null;
            // For each start, ends are tried from the farthest inward, and the first start that
            // yields any improvement ends the pass.
            for (int start = 1; start < current.size() - 2 && improvement == null; start++) {
                for (int end = current.size() - 2; end > start; end--) {
                    for (List<Point> connector : diagonalConnections(current.get(start), current.get(end))) {
                        if (!clear(connector, obstacles)) continue;
                        List<Point> candidate = new ArrayList<>(current.subList(0, start));
                        candidate.addAll(connector);
                        candidate.addAll(current.subList(end + 1, current.size()));
                        candidate = simplify(candidate);
                        double score = straightCost(candidate, clearance);
                        // An improvement must beat the current score by more than round-off, so
                        // equal-cost shapes cannot alternate forever.
                        if (score < bestScore - 1.0e-7) {bestScore = score; improvement = candidate;}
                    }
                    if (improvement != null) break;
                }
            }
            if (improvement == null) return current;
            current = improvement;
        }
        return current;
    }

    /**
     * Offers four 45-degree shapes. For (0,0) to (10,4) the diagonal run is 4 and the leftover x
     * run is 6. The shapes are an axis-diagonal-axis course with the leftover split,
     * (0,0),(3,0),(7,4),(10,4); a diagonal-axis-diagonal course, (0,0),(2,2),(8,2),(10,4);
     * diagonal first, (0,0),(4,4),(10,4); and diagonal last, (0,0),(6,0),(10,4).
     */
    private static List<List<Point>> diagonalConnections(Point start, Point end) {
        double dx = end.x() - start.x(); double dy = end.y() - start.y();
        double sx = Math.signum(dx); double sy = Math.signum(dy);
        double diagonal = Math.min(Math.abs(dx), Math.abs(dy));
        double remainingX = Math.abs(dx) - diagonal; double remainingY = Math.abs(dy) - diagonal;
        return List.of(
                simplify(List.of(start, new Point(start.x() + sx * remainingX / 2.0, start.y() + sy * remainingY / 2.0),
                new Point(end.x() - sx * remainingX / 2.0, end.y() - sy * remainingY / 2.0), end)),
                simplify(List.of(start, new Point(start.x() + sx * diagonal / 2.0, start.y() + sy * diagonal / 2.0),
                new Point(end.x() - sx * diagonal / 2.0, end.y() - sy * diagonal / 2.0), end)),
                simplify(List.of(start, new Point(start.x() + sx * diagonal, start.y() + sy * diagonal), end)),
                simplify(List.of(start, new Point(end.x() - sx * diagonal, end.y() - sy * diagonal), end)));
    }

    private static double straightCost(List<Point> points, double clearance) {
        // Each interior vertex adds 2 clearances to the length. A right angle adds 4 more and a
        // turn sharper than 90 degrees adds 16 more, while 45-degree turns add nothing extra; at
        // clearance 4 a right angle costs 24 over its length.
        double cost = length(points) + Math.max(0, points.size() - 2) * clearance * 2.0;
        for (int index = 1; index < points.size() - 1; index++) {
            Point before = points.get(index - 1); Point corner = points.get(index); Point after = points.get(index + 1);
            Point first = unit(corner.x() - before.x(), corner.y() - before.y());
            Point second = unit(after.x() - corner.x(), after.y() - corner.y());
            double alignment = first.x() * second.x() + first.y() * second.y();
            if (alignment < -1.0e-8) cost += clearance * 16.0; else if (Math.abs(alignment) < 1.0e-8) cost += clearance * 4.0;
        }
        return cost;
    }

    /**
     * Scores a fixed set of candidate courses between the leads and returns the cheapest one that
     * clears: two single-bend 45-degree courses, two mid-line elbows, and four detours around the
     * corridor. A* search is used only when none of these fit.
     */
    private static List<Point> middleRoute(Point source, Point target, List<Bounds> obstacles, double clearance) {
        List<List<Point>> candidates = new ArrayList<>();
        double signedX = target.x() - source.x(); double signedY = target.y() - source.y();
        double diagonal = Math.min(Math.abs(signedX), Math.abs(signedY));
        candidates.add(List.of(source, new Point(source.x() + Math.signum(signedX) * diagonal, source.y() + Math.signum(signedY) * diagonal), target));
        candidates.add(List.of(source, new Point(target.x() - Math.signum(signedX) * diagonal, target.y() - Math.signum(signedY) * diagonal), target));
        double middleX = (source.x() + target.x()) / 2.0; double middleY = (source.y() + target.y()) / 2.0;
        candidates.add(List.of(source, new Point(middleX, source.y()), new Point(middleX, target.y()), target));
        candidates.add(List.of(source, new Point(source.x(), middleY), new Point(target.x(), middleY), target));
        double corridorMinX = Math.min(source.x(), target.x()); double corridorMaxX = Math.max(source.x(), target.x());
        double corridorMinY = Math.min(source.y(), target.y()); double corridorMaxY = Math.max(source.y(), target.y());
        // The corridor is the leads' bounding box grown by 8 clearances; obstacles touching it
        // then stretch the corridor to their own extents.
        Bounds corridor = new Bounds(corridorMinX, corridorMinY, corridorMaxX, corridorMaxY).inflated(clearance * 8.0);
        List<Bounds> localObstacles = obstacles.stream().filter(obstacle -> obstacle.intersects(corridor)).toList();
        for (Bounds obstacle : localObstacles) {
            corridorMinX = Math.min(corridorMinX, obstacle.left()); corridorMaxX = Math.max(corridorMaxX, obstacle.right());
            corridorMinY = Math.min(corridorMinY, obstacle.top()); corridorMaxY = Math.max(corridorMaxY, obstacle.bottom());
        }
        // The detour lines run one clearance beyond the stretched corridor, above, below, left and
        // right.
        for (double y : new double[]{corridorMinY - clearance, corridorMaxY + clearance}) candidates.add(List.of(source, new Point(source.x(), y), new Point(target.x(), y), target));
        for (double x : new double[]{corridorMinX - clearance, corridorMaxX + clearance}) candidates.add(List.of(source, new Point(x, source.y()), new Point(x, target.y()), target));
        List<Point> best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (List<Point> candidate : candidates) {
            List<Point> simplified = simplify(candidate);
            // Clearance is checked against every routing obstacle, not only the local ones.
            if (!clear(simplified, obstacles)) continue;
            // Shorter courses win, with half a clearance charged per point, so fewer bends break
            // ties between similar lengths.
            double score = length(simplified) + simplified.size() * clearance * 0.5;
            if (score < bestScore) {bestScore = score; best = simplified;}
        }
        if (best != null) return best;
        // The search grid is built only from local obstacle edges, while its moves are checked
        // against all obstacles. A failed local search is retried on the full grid when obstacles
        // were left out.
        List<Point> searched = search(source, target, localObstacles, obstacles, clearance);
        if (searched == null && localObstacles.size() != obstacles.size()) searched = search(source, target, obstacles, obstacles, clearance);
        if (searched != null) return searched;
        // As a last resort, returns a detour above the corridor without testing it for clearance.
        return List.of(source, new Point(source.x(), corridorMinY - clearance), new Point(target.x(), corridorMinY - clearance), target);
    }

    /** A* search over the grid formed by the endpoint coordinates and obstacle edges. */
    private static List<Point> search(Point source, Point target, List<Bounds> obstacles, List<Bounds> allObstacles, double clearance) {
        // Sorted sets remove duplicate coordinates and give grid lines in order for the binary
        // searches.
        TreeSet<Double> xs = new TreeSet<>(); TreeSet<Double> ys = new TreeSet<>();
        xs.add(source.x()); xs.add(target.x()); ys.add(source.y()); ys.add(target.y());
        for (Bounds obstacle : obstacles) {xs.add(obstacle.left()); xs.add(obstacle.right()); ys.add(obstacle.top()); ys.add(obstacle.bottom());}
        // Adding one line a clearance outside every edge lets the search go around all obstacles.
        xs.add(xs.first() - clearance); xs.add(xs.last() + clearance); ys.add(ys.first() - clearance); ys.add(ys.last() + clearance);
        double[] xValues = xs.stream().mapToDouble(Double::doubleValue).toArray();
        double[] yValues = ys.stream().mapToDouble(Double::doubleValue).toArray();
        // Grids with more than about 1.1 million nodes are abandoned, which bounds memory and
        // time; the caller then falls back.
        int width = xValues.length; if ((long) width * yValues.length > 1_100_000L) return null;
        // Nodes are numbered row times width plus column. The source and target coordinates were
        // added to the sets, so the binary searches always find them.
        int nodeCount = width * yValues.length; int startIndex = Arrays.binarySearch(yValues, source.y()) * width + Arrays.binarySearch(xValues, source.x());
        int targetIndex = Arrays.binarySearch(yValues, target.y()) * width + Arrays.binarySearch(xValues, target.x());
        double[] costs = new double[nodeCount]; Arrays.fill(costs, Double.POSITIVE_INFINITY);
        int[] previous = new int[nodeCount]; Arrays.fill(previous, -1); boolean[] closed = new boolean[nodeCount];
        // Ties on score are broken by node index, so equal-cost searches always expand in the same
        // order.
        PriorityQueue<Step> queue = new PriorityQueue<>(Comparator.comparingDouble(Step::score).thenComparingInt(Step::idx));
        // The heuristic is the straight-line distance, which never exceeds any axis-aligned
        // course, so the first time the target is taken from the queue its cost is minimal.
        costs[startIndex] = 0.0; queue.add(new Step(startIndex, distance(source, target)));
        while (!queue.isEmpty()) {
            // A node can be queued several times; entries for nodes already closed are skipped.
            int current = queue.remove().idx(); if (closed[current]) continue;
            if (current == targetIndex) {
                List<Point> reversed = new ArrayList<>(); int cursor = targetIndex;
                // Follows the previous links back to the start, whose link stays -1.
                while (cursor != -1) {reversed.add(new Point(xValues[cursor % width], yValues[cursor / width])); cursor = previous[cursor];}
                Collections.reverse(reversed); return simplify(reversed);
            }
            closed[current] = true; int nodeX = current % width; int nodeY = current / width;
            Point position = new Point(xValues[nodeX], yValues[nodeY]);
            for (int direction = 0; direction < 4; direction++) {
                int neighborX = nodeX + (direction == 0 ? -1 : direction == 1 ? 1 : 0);
                int neighborY = nodeY + (direction == 2 ? -1 : direction == 3 ? 1 : 0);
                if (neighborX < 0 || neighborX >= width || neighborY < 0 || neighborY >= yValues.length) continue;
                int neighbor = neighborY * width + neighborX; Point neighborPosition = new Point(xValues[neighborX], yValues[neighborY]);
                // Each grid move must clear all obstacles, including those that did not contribute
                // grid lines.
                if (closed[neighbor] || !clear(position, neighborPosition, allObstacles)) continue;
                double nextCost = costs[current] + distance(position, neighborPosition);
                if (nextCost >= costs[neighbor]) continue;
                costs[neighbor] = nextCost; previous[neighbor] = current;
                queue.add(new Step(neighbor, nextCost + distance(neighborPosition, target)));
            }
        }
        return null;
    }

    /**
     * Cuts each exact right-angle corner with a 45-degree bevel when the cut clears. The bevel is
     * limited to half the shorter adjacent segment so neighbouring bevels cannot overlap. For
     * before (0,0), corner (10,0), after (10,30) and a request of 16, the limit is 5, giving (5,0)
     * and (10,5).
     */
    private static List<Point> bevelCorners(List<Point> input, List<Bounds> obstacles, double requestedBevel) {
        List<Point> output = new ArrayList<>(); output.add(input.getFirst());
        for (int index = 1; index < input.size() - 1; index++) {
            Point before = input.get(index - 1); Point corner = input.get(index); Point after = input.get(index + 1);
            Point incoming = unit(corner.x() - before.x(), corner.y() - before.y());
            Point outgoing = unit(after.x() - corner.x(), after.y() - corner.y());
            double alignment = incoming.x() * outgoing.x() + incoming.y() * outgoing.y();
            double directionalLimit = Math.min(requestedBevel, Math.min(distance(before, corner), distance(corner, after)) * 0.5);
            Point beforeBevel = add(corner, incoming, -directionalLimit); Point afterBevel = add(corner, outgoing, directionalLimit);
            if (Math.abs(alignment) < 1.0e-8 && clear(beforeBevel, afterBevel, obstacles)) {output.add(beforeBevel); output.add(afterBevel);}
            else output.add(corner);
        }
        output.add(input.getLast()); return simplify(output);
    }

    /**
     * Replaces each turning corner with a sampled cubic running from entry to exit. Its handles
     * lie two thirds of the way toward the corner, which makes it the quadratic curve with the
     * corner as its control point. Straight runs and full reversals are left as they are.
     */
    private static Path roundedRoute(List<Point> input, List<Bounds> obstacles, double requestedBevel) {
        List<Point> output = new ArrayList<>(); output.add(input.getFirst());
        for (int index = 1; index < input.size() - 1; index++) {
            Point before = input.get(index - 1); Point corner = input.get(index); Point after = input.get(index + 1);
            Point incoming = unit(corner.x() - before.x(), corner.y() - before.y());
            Point outgoing = unit(after.x() - corner.x(), after.y() - corner.y());
            double alignment = incoming.x() * outgoing.x() + incoming.y() * outgoing.y();
            double directionalLimit = Math.min(requestedBevel, Math.min(distance(before, corner), distance(corner, after)) * 0.5);
            boolean rounded = false;
            // The bevel halves until the curve's samples clear, or the bevel falls to 0.001; a
            // corner that never clears stays sharp.
            for (double bevel = directionalLimit; bevel > 0.001 && Math.abs(alignment) < 0.99999999; bevel *= 0.5) {
                Point entry = add(corner, incoming, -bevel); Point exit = add(corner, outgoing, bevel);
                Bezier curve = new Bezier(entry, add(entry, incoming, bevel * 2.0 / 3.0), add(exit, outgoing, -bevel * 2.0 / 3.0), exit);
                List<Point> samples = curve.sample();
                if (!clear(samples, obstacles)) continue;
                output.addAll(samples); rounded = true; break;
            }
            if (!rounded) output.add(corner);
        }
        output.add(input.getLast());
        return new Path(simplify(output));
    }

    /**
     * Fits one cubic span between each pair of consecutive anchors and shrinks the handles of
     * colliding spans until the path clears or 24 attempts are used.
     */
    private static Path bezierRoute(List<Point> anchors, Endpoint source, Endpoint target, List<Bounds> obstacles) {
        int count = anchors.size();
        // Coinciding endpoints simplify to a single anchor, which gives a point-sized curve.
        if (count == 1) return Path.fromBeziers(List.of(new Bezier(anchors.getFirst(), anchors.getFirst(), anchors.getFirst(), anchors.getFirst())));
        Point[] tangents = new Point[count]; double[] handles = new double[count];
        // The ends use the source's outward direction and the reverse of the target's, so the
        // curve leaves and arrives along the endpoint normals.
        tangents[0] = source.outward(); tangents[count - 1] = new Point(-target.outward().x(), -target.outward().y());
        handles[0] = distance(anchors.get(0), anchors.get(1)) * 0.45;
        handles[count - 1] = distance(anchors.get(count - 2), anchors.get(count - 1)) * 0.45;
        for (int index = 1; index < count - 1; index++) {
            Point in = anchors.get(index - 1), at = anchors.get(index), out = anchors.get(index + 1);
            Point firstTangent = unit(at.x() - in.x(), at.y() - in.y()), secondTangent = unit(out.x() - at.x(), out.y() - at.y());
            // An interior tangent bisects the incoming and outgoing directions. A reversal cancels
            // the sum to zero, and the perpendicular of the incoming direction is used instead.
            tangents[index] = unit(firstTangent.x() + secondTangent.x(), firstTangent.y() + secondTangent.y());
            if (Math.hypot(tangents[index].x(), tangents[index].y()) < 1.0e-8) tangents[index] = new Point(-firstTangent.y(), firstTangent.x());
            // Handles are 0.45 of the shorter neighbouring gap, so a span's two handles together
            // stay shorter than the span.
            handles[index] = Math.min(distance(in, at), distance(at, out)) * 0.45;
        }
        Path path = null;
        // Halve the handles of the spans that collide and retry.
        for (int iteration = 0; iteration < 24; iteration++) {
            List<Bezier> curves = new ArrayList<>();
            for (int span = 0; span < count - 1; span++) curves.add(new Bezier(anchors.get(span), add(anchors.get(span), tangents[span], handles[span]),
                    add(anchors.get(span + 1), tangents[span + 1], -handles[span + 1]), anchors.get(span + 1)));
            path = Path.fromBeziers(curves);
            boolean[] violated = new boolean[count]; boolean collision = false;
            for (Bounds obstacle : obstacles) {
                int firstPoint = 1, lastPoint = path.points().size() - 1;
                // Owners appear here shrunk by 0.01, as built in route. Leading samples still
                // inside the source owner are skipped, so the wire leaving its own node is not
                // flagged.
                if (source.owner() != null && obstacle.equals(source.owner().inflated(-0.01))) while (firstPoint <= lastPoint && obstacle.contains(path.points().get(firstPoint - 1))) firstPoint++;
                // Likewise, trailing samples inside the target owner are ignored.
                if (target.owner() != null && obstacle.equals(target.owner().inflated(-0.01))) while (lastPoint >= firstPoint && obstacle.contains(path.points().get(lastPoint))) lastPoint--;
                for (int point = firstPoint; point <= lastPoint; point++) {
                    if (!crosses(path.points().get(point - 1), path.points().get(point), obstacle)) continue;
                    // Maps a sample index to its span through curveEnds. With ends [16, 32], point
                    // 20 gives insertion point 1, so span 1; point 16 is found directly, giving
                    // span 0.
                    int span = Arrays.binarySearch(path.curveEnds, point); if (span < 0) span = -span - 1;
                    // Both anchors of a colliding span are marked, so handles on each side of it
                    // shrink.
                    violated[span] = true; violated[span + 1] = true; collision = true;
                }
            }
            if (!collision) return path;
            for (int point = 0; point < count; point++) if (violated[point]) handles[point] *= 0.5;
        }
        // After 24 attempts the last path is returned, and it may still cross an obstacle.
        return path;
    }

    private static Bezier cubic(Point source, Point sourceOutward, Point target, Point targetOutward) {
        // Handle length is half the distance, clamped to the range 24 to 180; distance 100 gives
        // 50, 20 gives 24 and 500 gives 180.
        double handle = Math.max(24.0, Math.min(180.0, distance(source, target) * 0.5));
        return new Bezier(source, add(source, sourceOutward, handle), add(target, targetOutward, handle), target);
    }
    /**
     * Tests every segment against the grown obstacles. A grown owner is shrunk back to just inside
     * its raw box, so a wire may start at its node's edge but may not pass through the node.
     */
    private static boolean clearInterior(List<Point> points, List<Bounds> obstacles, Bounds sourceOwner, Bounds targetOwner, double clearance) {
        for (int segment = 1; segment < points.size(); segment++) {
            Point previous = points.get(segment - 1), current = points.get(segment);
            for (Bounds obstacle : obstacles) {
                if ((sourceOwner != null && obstacle.equals(sourceOwner.inflated(clearance))) || (targetOwner != null && obstacle.equals(targetOwner.inflated(clearance)))) {
                    Bounds solid = obstacle.inflated(-clearance - 0.01);
                    if (crosses(previous, current, solid)) return false; continue;
                }
                if (crosses(previous, current, obstacle)) return false;
            }
        }
        return true;
    }
    private static boolean clear(List<Point> points, List<Bounds> obstacles) {
        for (int segment = 1; segment < points.size(); segment++) if (!clear(points.get(segment - 1), points.get(segment), obstacles)) return false;
        return true;
    }
    private static boolean clear(Point start, Point end, List<Bounds> obstacles) {
        for (Bounds obstacle : obstacles) if (crosses(start, end, obstacle)) return false;
        return true;
    }
    /**
     * True only when the segment enters the interior of the obstacle shrunk by 1e-7; touching or
     * running along an edge does not count.
     */
    private static boolean crosses(Point start, Point end, Bounds obstacle) {
        // A quick bounding-box rejection precedes the exact slab clip.
        if (Math.max(start.x(), end.x()) <= obstacle.left() + 1.0e-7 || Math.min(start.x(), end.x()) >= obstacle.right() - 1.0e-7
                || Math.max(start.y(), end.y()) <= obstacle.top() + 1.0e-7 || Math.min(start.y(), end.y()) >= obstacle.bottom() - 1.0e-7) return false;
        double minT = 0.0, maxT = 1.0; double[] origins = {start.x(), start.y()}, deltas = {end.x() - start.x(), end.y() - start.y()};
        double[] lower = {obstacle.left() + 1.0e-7, obstacle.top() + 1.0e-7}, upper = {obstacle.right() - 1.0e-7, obstacle.bottom() - 1.0e-7};
        for (int axis = 0; axis < 2; axis++) {
            // A segment parallel to an axis and outside that slab cannot enter.
            if (Math.abs(deltas[axis]) < 1.0e-10) {if (origins[axis] < lower[axis] || origins[axis] > upper[axis]) return false; continue;}
            double first = (lower[axis] - origins[axis]) / deltas[axis], second = (upper[axis] - origins[axis]) / deltas[axis];
            minT = Math.max(minT, Math.min(first, second)); maxT = Math.min(maxT, Math.max(first, second));
            if (minT > maxT) return false;
        }
        return maxT >= minT;
    }
    /**
     * Drops points within 1e-8 of the previous kept point and removes middle points lying on a
     * straight run that keeps its direction. For example, (0,0),(5,0),(10,0) becomes (0,0),(10,0),
     * while (0,0),(10,0),(5,0) is kept because it doubles back.
     */
    private static List<Point> simplify(List<Point> input) {
        List<Point> output = new ArrayList<>();
        for (Point point : input) {
            if (!output.isEmpty() && distance(output.getLast(), point) < 1.0e-8) continue;
            while (output.size() > 1) {
                Point before = output.get(output.size() - 2), middle = output.getLast();
                double cross = (middle.x() - before.x()) * (point.y() - middle.y()) - (middle.y() - before.y()) * (point.x() - middle.x());
                double forward = (middle.x() - before.x()) * (point.x() - middle.x()) + (middle.y() - before.y()) * (point.y() - middle.y());
                if (Math.abs(cross) > 1.0e-7 || forward < 0.0) break;
                output.removeLast();
            }
            output.add(point);
        }
        return output;
    }
    private static double length(List<Point> points) {double result = 0.0; for (int i = 1; i < points.size(); i++) result += distance(points.get(i - 1), points.get(i)); return result;}
    private static double distance(Point a, Point b) {return Math.hypot(b.x() - a.x(), b.y() - a.y());}
    private static Point add(Point point, Point normal, double distance) {return new Point(point.x() + normal.x() * distance, point.y() + normal.y() * distance);}
    /**
     * Near-zero vectors become (0,0); Endpoint relies on this to detect a missing direction.
     */
    private static Point unit(double x, double y) {double length = Math.hypot(x, y); return length < 1.0e-8 ? new Point(0.0, 0.0) : new Point(x / length, y / length);}
    private static double clean(double value) {return Math.abs(value) < 1.0e-8 ? 0.0 : value;}
    /**
     * Projects the point onto the segment and clamps the projection to its ends. For segment
     * (0,0)-(10,0) and point (15,3), the projection clamps to (10,0), giving 25 + 9 = 34.
     */
    private static double distanceSquared(double x, double y, Point start, Point end) {
        double dx = end.x() - start.x(), dy = end.y() - start.y(); double length = dx * dx + dy * dy;
        if (length <= 0.0) return square(x - start.x()) + square(y - start.y());
        double amount = Math.max(0.0, Math.min(1.0, ((x - start.x()) * dx + (y - start.y()) * dy) / length));
        return square(x - (start.x() + dx * amount)) + square(y - (start.y() + dy * amount));
    }
    private static double square(double value) {return value * value;}

    public record Point(double x, double y) {}
    public record Segment(Point start, Point end) {public double length() {return GraphWireGeometry.distance(start, end);}}
    /**
     * y grows downward: top is the smaller y and bottom the larger. contains and intersects are
     * inclusive, so boxes that only touch count as intersecting, and a negative padding shrinks
     * the box.
     */
    public record Bounds(double left, double top, double right, double bottom) {
        public Bounds inflated(double padding) {return new Bounds(left - padding, top - padding, right + padding, bottom + padding);}
        public boolean contains(Point point) {return point.x() >= left && point.x() <= right && point.y() >= top && point.y() <= bottom;}
        public boolean intersects(Bounds other) {return left <= other.right && right >= other.left && top <= other.bottom && bottom >= other.top;}
    }
    public record Endpoint(Point position, Point outward, Bounds owner) {
        /**
         * The outward direction is normalised, and a zero direction defaults to (1,0), so the
         * routing code can rely on a unit vector.
         */
        public Endpoint {outward = GraphWireGeometry.unit(outward.x(), outward.y()); if (outward.x() == 0.0 && outward.y() == 0.0) outward = new Point(1.0, 0.0);}
        public Endpoint(Point position, Point outward) {this(position, outward, null);}
    }
    public record Bezier(Point start, Point control1, Point control2, Point end) {
        /**
         * Standard cubic Bernstein evaluation; parameters at or beyond the ends return the exact
         * end points.
         */
        public Point pointAt(double amount) {
            if (amount <= 0.0) return start; if (amount >= 1.0) return end;
            double t = amount, inverse = 1.0 - t;
            return new Point(inverse * inverse * inverse * start.x() + 3.0 * inverse * inverse * t * control1.x() + 3.0 * inverse * t * t * control2.x() + t * t * t * end.x(),
                    inverse * inverse * inverse * start.y() + 3.0 * inverse * inverse * t * control1.y() + 3.0 * inverse * t * t * control2.y() + t * t * t * end.y());
        }
        /**
         * Returns the unnormalised derivative with the parameter clamped, so its length scales
         * with the curve's speed.
         */
        public Point tangentAt(double amount) {
            double t = Math.max(0.0, Math.min(1.0, amount)), inverse = 1.0 - t;
            return new Point(3.0 * inverse * inverse * (control1.x() - start.x()) + 6.0 * inverse * t * (control2.x() - control1.x()) + 3.0 * t * t * (end.x() - control2.x()),
                    3.0 * inverse * inverse * (control1.y() - start.y()) + 6.0 * inverse * t * (control2.y() - control1.y()) + 3.0 * t * t * (end.y() - control2.y()));
        }
        public List<Point> sample() {
            // The sample count is the control polygon length divided by 4, clamped to the range 16
            // to 256; a polygon of 200 gives 50 segments and 51 points.
            int count = Math.max(16, Math.min(256, (int) Math.ceil((distance(start, control1) + distance(control1, control2) + distance(control2, end)) / 4.0)));
            List<Point> points = new ArrayList<>();
            for (int index = 0; index <= count; index++) points.add(pointAt(index / (double) count));
            return List.copyOf(points);
        }
    }

    /**
     * Priority-queue entry pairing a grid node index with its cost so far plus the heuristic.
     */
    private record Step(int idx, double score) {}

    /**
     * Immutable polyline with precomputed segments, total length and bounds. Paths built from
     * curves also record the spans and where each span ends among the points.
     */
    public static final class Path {
        private final List<Point> points;
        private final List<Segment> segments;
        private final double length;
        private final Bounds bounds;
        private final List<Bezier> beziers;
        /**
         * Entry i is the index in points where Bezier span i ends; bezierRoute uses it to map
         * colliding samples back to spans.
         */
        private final int[] curveEnds;
        public Path(List<Point> points) {this(points, List.of(), new int[0]);}
        private Path(List<Point> points, List<Bezier> beziers, int[] curveEnds) {
            // A path needs at least one point, because bounds and the single-point distance both
            // start from the first point.
            if (points.isEmpty()) throw new IllegalArgumentException("A wire path requires a point");
            this.points = List.copyOf(points); this.beziers = List.copyOf(beziers); this.curveEnds = curveEnds.clone();
            List<Segment> segments = new ArrayList<>(); double total = 0.0;
            double minX = points.getFirst().x(), maxX = minX, minY = points.getFirst().y(), maxY = minY;
            for (int index = 0; index < points.size(); index++) {
                Point point = points.get(index); minX = Math.min(minX, point.x()); maxX = Math.max(maxX, point.x());
                minY = Math.min(minY, point.y()); maxY = Math.max(maxY, point.y());
                if (index > 0) {Segment segment = new Segment(points.get(index - 1), point); segments.add(segment); total += segment.length();}
            }
            this.segments = List.copyOf(segments); this.length = total; this.bounds = new Bounds(minX, minY, maxX, maxY);
        }
        public List<Point> points() {return points;}
        public List<Segment> segments() {return segments;}
        public double length() {return length;}
        public Bounds bounds() {return bounds;}
        public List<Bezier> beziers() {return beziers;}
        /**
         * The points to draw the path with. A polyline path, or a tolerance of zero or less, gives
         * its points as they are. A Bezier path is subdivided until each piece's midpoint lies
         * within tolerance of its chord (every span split at least twice, so an S-bend whose
         * midpoint sits on the chord is still followed).
         */
        public List<Point> renderPoints(double tolerance) {
            if (beziers.isEmpty() || tolerance <= 0.0) return points;
            List<Point> out = new ArrayList<>();
            out.add(beziers.getFirst().start());
            for (Bezier curve : beziers) flatten(curve, 0.0, 1.0, curve.start(), curve.end(), tolerance, out, 0);
            return List.copyOf(out);
        }
        private static void flatten(Bezier curve, double from, double to, Point start, Point end, double tolerance, List<Point> out, int depth) {
            double half = (from + to) / 2.0;
            Point middle = curve.pointAt(half);
            double chord = distance(start, end);
            double offset = chord < 1.0e-12 ? distance(start, middle)
                    : Math.abs((end.x() - start.x()) * (start.y() - middle.y()) - (start.x() - middle.x()) * (end.y() - start.y())) / chord;
            if (depth >= 16 || depth >= 2 && offset <= tolerance) {out.add(end); return;}
            flatten(curve, from, half, start, middle, tolerance, out, depth + 1);
            flatten(curve, half, to, middle, end, tolerance, out, depth + 1);
        }
        /**
         * The bounds check rejects distant obstacles before the per-segment tests.
         */
        public boolean intersects(Bounds obstacle) {
            if (!bounds.intersects(obstacle)) return false;
            for (Segment segment : segments) if (GraphWireGeometry.crosses(segment.start(), segment.end(), obstacle)) return true;
            return false;
        }
        public static Path fromBeziers(List<Bezier> input) {
            if (input.isEmpty()) throw new IllegalArgumentException("A Bezier path requires a curve");
            List<Point> points = new ArrayList<>(); int[] ends = new int[input.size()];
            for (int index = 0; index < input.size(); index++) {
                Bezier curve = input.get(index);
                if (index > 0 && distance(input.get(index - 1).end(), curve.start()) > 1.0e-8) throw new IllegalArgumentException("Bezier spans must share their endpoints");
                // Every span after the first drops its first sample, which repeats the previous
                // span's end. Spans of 17 and 21 samples give 37 points with ends [16, 36].
                List<Point> samples = curve.sample(); points.addAll(index == 0 ? samples : samples.subList(1, samples.size()));
                ends[index] = points.size() - 1;
            }
            return new Path(points, input, ends);
        }
        /**
         * Interpolates by arc length along the sampled polyline rather than by curve parameter.
         */
        public Point pointAt(double amount) {
            if (amount <= 0.0) return points.getFirst(); if (amount >= 1.0) return points.getLast();
            double remaining = Math.max(0.0, Math.min(1.0, amount)) * length;
            for (Segment segment : segments) {
                if (remaining <= segment.length()) {double local = segment.length() == 0.0 ? 0.0 : remaining / segment.length();
                    return new Point(segment.start().x() + (segment.end().x() - segment.start().x()) * local, segment.start().y() + (segment.end().y() - segment.start().y()) * local);}
                remaining -= segment.length();
            }
            return points.getLast();
        }
        public double distanceSquared(double x, double y) {
            double best = Double.POSITIVE_INFINITY;
            for (Segment segment : segments) best = Math.min(best, GraphWireGeometry.distanceSquared(x, y, segment.start(), segment.end()));
            // A single-point path has no segments, so the distance to that point is used.
            return segments.isEmpty() ? square(x - points.getFirst().x()) + square(y - points.getFirst().y()) : best;
        }
    }
}
