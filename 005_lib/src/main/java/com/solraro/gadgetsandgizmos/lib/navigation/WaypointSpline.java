package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * A smooth route through waypoints: segment k is a cubic Hermite curve from waypoint k to waypoint
 * k + 1, so the curve passes through every waypoint. Inner tangents follow the neighbours
 * (Catmull-Rom direction, scaled to the shorter neighbouring leg so sharp corners do not loop);
 * the end tangents point along the first and last leg. Lengths, projections and distance lookups
 * are measured by arc length from a per-segment sample table.
 */
public final class WaypointSpline {
    private static final int SAMPLES = 32;
    private static final double DUPLICATE = 1.0E-6;

    private final List<Vec3> waypoints;
    private final List<Segment> segments;
    private final double[] starts;
    private final double length;

    private WaypointSpline(List<Vec3> waypoints, List<Segment> segments) {
        this.waypoints = List.copyOf(waypoints);
        this.segments = List.copyOf(segments);
        this.starts = new double[segments.size()];
        double total = 0.0;
        for (int i = 0; i < segments.size(); i++) {
            starts[i] = total;
            total += segments.get(i).length();
        }
        this.length = total;
    }

    /**
     * Builds the spline through the given points. Null or non-finite points and points closer
     * than 1e-6 to the previous kept point are dropped, so waypoints() is the normalized polyline.
     */
    public static WaypointSpline of(List<Vec3> points) {
        List<Vec3> kept = new ArrayList<>();
        if (points != null) for (Vec3 point : points) {
            if (point == null || !Double.isFinite(point.x) || !Double.isFinite(point.y) || !Double.isFinite(point.z)) continue;
            if (!kept.isEmpty() && kept.getLast().distanceTo(point) < DUPLICATE) continue;
            kept.add(point);
        }
        List<Segment> segments = new ArrayList<>();
        int count = kept.size();
        if (count >= 2) {
            Vec3[] tangents = new Vec3[count];
            tangents[0] = kept.get(1).subtract(kept.get(0));
            tangents[count - 1] = kept.get(count - 1).subtract(kept.get(count - 2));
            for (int i = 1; i < count - 1; i++) {
                Vec3 across = kept.get(i + 1).subtract(kept.get(i - 1));
                double scale = Math.min(kept.get(i).distanceTo(kept.get(i - 1)), kept.get(i + 1).distanceTo(kept.get(i)));
                tangents[i] = across.lengthSqr() < 1.0E-18 ? Vec3.ZERO : across.normalize().scale(scale);
            }
            for (int i = 0; i + 1 < count; i++)
                segments.add(new Segment(kept.get(i), kept.get(i + 1), tangents[i], tangents[i + 1]));
        }
        return new WaypointSpline(kept, segments);
    }

    /** One Hermite curve from start to end with the given end tangents. */
    public static Segment hermiteSegment(Vec3 start, Vec3 end, Vec3 startTangent, Vec3 endTangent) {
        return new Segment(start, end, startTangent, endTangent);
    }

    public List<Vec3> waypoints() { return waypoints; }

    public List<Segment> segments() { return segments; }

    /** True when there is no segment (fewer than two distinct waypoints). */
    public boolean isEmpty() { return segments.isEmpty(); }

    public double length() { return length; }

    /** The nearest point of the whole route; not found for an empty spline or a non-finite position. */
    public Projection project(Vec3 position) {
        Projection best = Projection.notFound();
        if (!finite(position)) return best;
        for (int i = 0; i < segments.size(); i++) {
            Projection candidate = projectSegment(position, i, 0.0);
            if (!best.found() || candidate.distance() < best.distance()) best = candidate;
        }
        return best;
    }

    /**
     * The nearest point on one segment at or after the given fraction. The segment index is
     * clamped into the route and the fraction into 0..1.
     */
    public Projection projectSegment(Vec3 position, int segment, double fraction) {
        if (segments.isEmpty() || !finite(position)) return Projection.notFound();
        int index = Math.clamp(segment, 0, segments.size() - 1);
        Segment leg = segments.get(index);
        double at = leg.nearestFraction(position, Double.isFinite(fraction) ? fraction : 0.0);
        Vec3 point = leg.pointAtFraction(at);
        return new Projection(true, point, leg.tangentAtFraction(at), index, at, point.distanceTo(position),
                starts[index] + leg.lengthToFraction(at));
    }

    /** The point at an arc length along the route, clamped to the route's ends. */
    public RoutePoint pointAtDistance(double distance) {
        if (segments.isEmpty()) {
            Vec3 only = waypoints.isEmpty() ? Vec3.ZERO : waypoints.getFirst();
            return new RoutePoint(only, Vec3.ZERO, 0, 0.0, 0.0);
        }
        double at = Double.isFinite(distance) ? Math.clamp(distance, 0.0, length) : 0.0;
        int index = segments.size() - 1;
        for (int i = 0; i < segments.size(); i++) {
            if (at <= starts[i] + segments.get(i).length()) { index = i; break; }
        }
        Segment leg = segments.get(index);
        double fraction = leg.fractionAtLength(at - starts[index]);
        return new RoutePoint(leg.pointAtFraction(fraction), leg.tangentAtFraction(fraction), index, fraction, at);
    }

    /** The point lookahead further along the route than the projection; not found with it. */
    public TrackingTarget trackingTarget(Projection projection, double lookahead) {
        if (projection == null || !projection.found() || segments.isEmpty()) return TrackingTarget.notFound();
        RoutePoint point = pointAtDistance(projection.distanceAlongRoute() + Math.max(0.0, lookahead));
        return new TrackingTarget(true, point.position(), point.tangent(), point.distance(),
                Math.max(0.0, length - point.distance()), projection.distance());
    }

    /**
     * Points along the route every step of arc length, first and last waypoint included. When
     * that would give more than maxPoints points the step grows so exactly maxPoints are returned.
     */
    public List<Vec3> sample(double step, int maxPoints) {
        if (segments.isEmpty()) return waypoints;
        int limit = Math.max(2, maxPoints);
        double spacing = Double.isFinite(step) && step > 0.0 ? step : length;
        if (length / spacing + 1 > limit) spacing = length / (limit - 1);
        List<Vec3> points = new ArrayList<>();
        for (double distance = 0.0; distance < length - 1.0E-9 && points.size() < limit - 1; distance += spacing)
            points.add(pointAtDistance(distance).position());
        points.add(waypoints.getLast());
        return points;
    }

    /** Distance from the position to the nearest route point (infinite for an empty route). */
    public double distanceTo(Vec3 position) {
        Projection projection = project(position);
        if (projection.found()) return projection.distance();
        return waypoints.isEmpty() || !finite(position) ? Double.POSITIVE_INFINITY : waypoints.getFirst().distanceTo(position);
    }

    /**
     * The nearest point along a ray (within maxDistance of the origin) that passes within radius
     * of the curve. The curve is taken as straight pieces between samples about spacing apart;
     * the hit with the smallest ray distance wins.
     */
    public CurveHit raycast(Vec3 origin, Vec3 direction, double maxDistance, double radius, double spacing) {
        CurveHit best = CurveHit.notFound();
        if (!finite(origin) || !finite(direction) || direction.lengthSqr() < 1.0E-18) return best;
        Vec3 dir = direction.normalize();
        for (int i = 0; i < segments.size(); i++) {
            Segment leg = segments.get(i);
            int pieces = Math.max(1, Math.min(4096, (int) Math.ceil(leg.length() / (spacing > 0.0 ? spacing : leg.length() + 1.0))));
            Vec3 previous = leg.pointAtFraction(0.0);
            for (int k = 1; k <= pieces; k++) {
                Vec3 next = leg.pointAtFraction(leg.fractionAtLength(leg.length() * k / pieces));
                // Closest points of the ray and the piece: ray parameter t, piece parameter s.
                Vec3 piece = next.subtract(previous), offset = origin.subtract(previous);
                double b = dir.dot(piece), c = piece.lengthSqr(), d = dir.dot(offset), e = piece.dot(offset);
                double denominator = c - b * b;
                double s = c < 1.0E-18 ? 0.0 : Math.clamp(denominator > 1.0E-12 ? (e - b * d) / denominator : 0.0, 0.0, 1.0);
                double t = Math.clamp(b * s - d, 0.0, maxDistance);
                if (c >= 1.0E-18) s = Math.clamp((t * b + e) / c, 0.0, 1.0);
                Vec3 onCurve = previous.add(piece.scale(s));
                double rayDistance = onCurve.subtract(origin).dot(dir);
                if (rayDistance >= 0.0 && rayDistance <= maxDistance && onCurve.distanceTo(origin.add(dir.scale(rayDistance))) <= radius
                        && (!best.found() || rayDistance < best.rayDistance()))
                    best = new CurveHit(true, onCurve, i, rayDistance);
                previous = next;
            }
        }
        return best;
    }

    /** The waypoint nearest the origin along a ray (within maxDistance) that passes within radius of it. */
    public WaypointHit raycastWaypoint(Vec3 origin, Vec3 direction, double maxDistance, double radius) {
        WaypointHit best = WaypointHit.notFound();
        if (!finite(origin) || !finite(direction) || direction.lengthSqr() < 1.0E-18) return best;
        Vec3 dir = direction.normalize();
        for (int i = 0; i < waypoints.size(); i++) {
            Vec3 point = waypoints.get(i);
            double rayDistance = point.subtract(origin).dot(dir);
            if (rayDistance < 0.0 || rayDistance > maxDistance || point.distanceTo(origin.add(dir.scale(rayDistance))) > radius) continue;
            if (!best.found() || rayDistance < best.rayDistance()) best = new WaypointHit(true, point, i, rayDistance);
        }
        return best;
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /** A route point nearest to a queried position. */
    public record Projection(boolean found, Vec3 position, Vec3 tangent, int segmentIndex, double fraction,
            double distance, double distanceAlongRoute) {
        public static Projection notFound() {
            return new Projection(false, Vec3.ZERO, Vec3.ZERO, 0, 0.0, Double.POSITIVE_INFINITY, 0.0);
        }
    }

    /** A ray's hit on the curve: the curve point, its segment and its distance along the ray. */
    public record CurveHit(boolean found, Vec3 position, int segmentIndex, double rayDistance) {
        public static CurveHit notFound() {
            return new CurveHit(false, Vec3.ZERO, -1, Double.POSITIVE_INFINITY);
        }
    }

    /** A ray's hit on a waypoint: the waypoint, its index and its distance along the ray. */
    public record WaypointHit(boolean found, Vec3 position, int waypointIndex, double rayDistance) {
        public static WaypointHit notFound() {
            return new WaypointHit(false, Vec3.ZERO, -1, Double.POSITIVE_INFINITY);
        }
    }

    /** A point at an arc length along the route. */
    public record RoutePoint(Vec3 position, Vec3 tangent, int segmentIndex, double fraction, double distance) {}

    /** Where a follower should steer: the route point a lookahead beyond its projection. */
    public record TrackingTarget(boolean found, Vec3 position, Vec3 tangent, double distanceAlongRoute,
            double remaining, double crossTrackError) {
        public static TrackingTarget notFound() {
            return new TrackingTarget(false, Vec3.ZERO, Vec3.ZERO, 0.0, 0.0, Double.POSITIVE_INFINITY);
        }
    }

    /** One cubic Hermite curve with an arc-length table. */
    public static final class Segment {
        private final Vec3 start, end, startTangent, endTangent;
        private final double[] lengths = new double[SAMPLES + 1];

        Segment(Vec3 start, Vec3 end, Vec3 startTangent, Vec3 endTangent) {
            this.start = start;
            this.end = end;
            this.startTangent = startTangent;
            this.endTangent = endTangent;
            Vec3 previous = start;
            for (int i = 1; i <= SAMPLES; i++) {
                Vec3 point = pointAtFraction((double) i / SAMPLES);
                lengths[i] = lengths[i - 1] + previous.distanceTo(point);
                previous = point;
            }
        }

        public Vec3 start() { return start; }
        public Vec3 end() { return end; }
        public double length() { return lengths[SAMPLES]; }

        public Vec3 pointAtFraction(double fraction) {
            double t = Math.clamp(fraction, 0.0, 1.0), t2 = t * t, t3 = t2 * t;
            return start.scale(2 * t3 - 3 * t2 + 1).add(startTangent.scale(t3 - 2 * t2 + t))
                    .add(end.scale(-2 * t3 + 3 * t2)).add(endTangent.scale(t3 - t2));
        }

        /** The derivative with respect to the fraction; falls back to the chord where it vanishes. */
        public Vec3 tangentAtFraction(double fraction) {
            double t = Math.clamp(fraction, 0.0, 1.0), t2 = t * t;
            Vec3 tangent = start.scale(6 * t2 - 6 * t).add(startTangent.scale(3 * t2 - 4 * t + 1))
                    .add(end.scale(-6 * t2 + 6 * t)).add(endTangent.scale(3 * t2 - 2 * t));
            return tangent.lengthSqr() < 1.0E-18 ? end.subtract(start) : tangent;
        }

        /** Arc length from the segment start to the fraction. */
        public double lengthToFraction(double fraction) {
            double scaled = Math.clamp(fraction, 0.0, 1.0) * SAMPLES;
            int index = Math.min(SAMPLES - 1, (int) Math.floor(scaled));
            return lengths[index] + (lengths[index + 1] - lengths[index]) * (scaled - index);
        }

        /** The fraction whose arc length from the start is the given length (clamped). */
        public double fractionAtLength(double distance) {
            double total = length();
            if (total <= 0.0 || !(distance > 0.0)) return 0.0;
            if (distance >= total) return 1.0;
            int index = 0;
            while (index < SAMPLES - 1 && lengths[index + 1] < distance) index++;
            double span = lengths[index + 1] - lengths[index];
            return (index + (span <= 0.0 ? 0.0 : (distance - lengths[index]) / span)) / SAMPLES;
        }

        /** The fraction in [from, 1] of the point nearest the position. */
        public double nearestFraction(Vec3 position, double from) {
            double low = Math.clamp(from, 0.0, 1.0);
            double best = low, bestDistance = Double.POSITIVE_INFINITY;
            for (int i = 0; i <= SAMPLES; i++) {
                double t = low + (1.0 - low) * i / SAMPLES;
                double distance = pointAtFraction(t).distanceToSqr(position);
                if (distance < bestDistance) { bestDistance = distance; best = t; }
            }
            // Golden-section refinement inside the neighbouring samples.
            double step = (1.0 - low) / SAMPLES;
            double a = Math.max(low, best - step), b = Math.min(1.0, best + step);
            for (int i = 0; i < 40 && b - a > 1.0E-10; i++) {
                double c = b - (b - a) * 0.6180339887, d = a + (b - a) * 0.6180339887;
                if (pointAtFraction(c).distanceToSqr(position) < pointAtFraction(d).distanceToSqr(position)) b = d;
                else a = c;
            }
            double refined = (a + b) / 2;
            return pointAtFraction(refined).distanceToSqr(position) <= bestDistance ? refined : best;
        }
    }
}
