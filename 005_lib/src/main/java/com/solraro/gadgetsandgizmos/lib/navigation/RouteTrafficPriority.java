package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Right of way between vehicles whose planned routes come too close. Each route is walked from
 * the vehicle's position up to the settings' horizon; two routes conflict where they pass closer
 * than both clearance radii plus the separation and the two vehicles would get there within the
 * conflict window of each other. Of a conflicting pair the vehicle further from the conflict
 * yields (the one behind, for traffic going the same way); equal distances are broken by id.
 */
public final class RouteTrafficPriority {
    /** Route sampling step in blocks. */
    private static final double STEP = 0.5;

    private RouteTrafficPriority() {
    }

    public enum Encounter { NONE, SAME_DIRECTION, HEAD_ON, CROSSING }

    /**
     * A vehicle as the resolver sees it: where it is, how it moves, the route it plans (world
     * points), its clearance (horizontal radius and vertical half-height), its expected speed in
     * blocks per second and its hull boxes relative to its position.
     */
    public record Participant(UUID vehicleId, Vec3 position, Vec3 velocity, List<Vec3> route,
            SablePathfinder.RouteMode mode, double clearanceRadius, double verticalClearance, double expectedSpeed,
            List<AABB> hull) {
        public Participant {
            route = route == null ? List.of() : List.copyOf(route);
            hull = hull == null ? List.of() : List.copyOf(hull);
            velocity = velocity == null ? Vec3.ZERO : velocity;
        }
    }

    /**
     * What one vehicle must do about its nearest conflict: whether there is one and whether it
     * yields, the other vehicle, the kind of encounter, where the routes meet, how far each vehicle
     * is from there along its route, how close the routes pass, and how far the yielding vehicle
     * may still go before it must hold.
     */
    public record Decision(boolean conflict, boolean yield, UUID otherVehicleId, Encounter encounter,
            Vec3 conflictPosition, double distanceToConflict, double otherDistanceToConflict, double routeSeparation,
            double yieldDistance) {
        public static Decision clear() {
            return new Decision(false, false, null, Encounter.NONE, null, Double.POSITIVE_INFINITY,
                    Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        }
    }

    /**
     * How far ahead routes are compared (blocks), the extra gap kept between clearances (blocks)
     * and how close in time two arrivals at a meeting point must be to conflict (seconds).
     */
    public record Settings(double horizon, double separation, double conflictWindowSeconds) {
        public static final Settings DEFAULT = new Settings(64.0, 2.0, 6.0);
    }

    /** One decision per participant (clear when nothing conflicts), keyed by vehicle id. */
    public static Map<UUID, Decision> resolveFleet(List<Participant> participants, Settings settings) {
        Settings active = settings == null ? Settings.DEFAULT : settings;
        Map<UUID, Decision> result = new LinkedHashMap<>();
        List<List<Vec3>> paths = new ArrayList<>();
        for (Participant participant : participants) {
            result.put(participant.vehicleId(), Decision.clear());
            paths.add(samples(participant, active.horizon()));
        }
        for (int i = 0; i < participants.size(); i++) for (int j = i + 1; j < participants.size(); j++) {
            Participant a = participants.get(i), b = participants.get(j);
            Meeting meeting = meeting(a, paths.get(i), b, paths.get(j), active);
            if (meeting == null) continue;
            boolean aYields = meeting.distanceA() > meeting.distanceB()
                    || meeting.distanceA() == meeting.distanceB() && a.vehicleId().compareTo(b.vehicleId()) > 0;
            double gap = a.clearanceRadius() + b.clearanceRadius() + active.separation();
            offer(result, a.vehicleId(), new Decision(true, aYields, b.vehicleId(), meeting.encounter(), meeting.pointA(),
                    meeting.distanceA(), meeting.distanceB(), meeting.separation(),
                    Math.max(0.0, meeting.distanceA() - gap)));
            offer(result, b.vehicleId(), new Decision(true, !aYields, a.vehicleId(), meeting.encounter(), meeting.pointB(),
                    meeting.distanceB(), meeting.distanceA(), meeting.separation(),
                    Math.max(0.0, meeting.distanceB() - gap)));
        }
        return result;
    }

    /** A yielding decision beats a non-yielding one; among equals the nearer conflict wins. */
    private static void offer(Map<UUID, Decision> result, UUID id, Decision candidate) {
        Decision current = result.get(id);
        if (current == null || !current.conflict() || candidate.yield() && !current.yield()
                || candidate.yield() == current.yield() && candidate.distanceToConflict() < current.distanceToConflict())
            result.put(id, candidate);
    }

    private record Meeting(Vec3 pointA, Vec3 pointB, double distanceA, double distanceB, double separation,
            Encounter encounter) {}

    private static Meeting meeting(Participant a, List<Vec3> pathA, Participant b, List<Vec3> pathB, Settings settings) {
        double horizontal = a.clearanceRadius() + b.clearanceRadius() + settings.separation();
        double vertical = a.verticalClearance() + b.verticalClearance() + settings.separation();
        Meeting best = null;
        for (int i = 0; i < pathA.size(); i++) for (int j = 0; j < pathB.size(); j++) {
            Vec3 p = pathA.get(i), q = pathB.get(j);
            double dx = p.x - q.x, dz = p.z - q.z, flat = Math.sqrt(dx * dx + dz * dz);
            if (flat >= horizontal || Math.abs(p.y - q.y) >= vertical) continue;
            double da = i * STEP, db = j * STEP;
            if (!sameTime(da, a.expectedSpeed(), db, b.expectedSpeed(), settings.conflictWindowSeconds())) continue;
            if (best == null || Math.min(da, db) < Math.min(best.distanceA(), best.distanceB())) {
                best = new Meeting(p, q, da, db, p.distanceTo(q), encounter(pathA, i, pathB, j));
            }
        }
        return best;
    }

    private static boolean sameTime(double da, double speedA, double db, double speedB, double window) {
        if (!(speedA > 0) || !(speedB > 0) || !(window > 0)) return true;
        return Math.abs(da / speedA - db / speedB) <= window;
    }

    private static Encounter encounter(List<Vec3> pathA, int i, List<Vec3> pathB, int j) {
        Vec3 a = heading(pathA, i), b = heading(pathB, j);
        if (a.lengthSqr() == 0 || b.lengthSqr() == 0) return Encounter.CROSSING;
        double dot = a.dot(b);
        return dot > 0.7 ? Encounter.SAME_DIRECTION : dot < -0.7 ? Encounter.HEAD_ON : Encounter.CROSSING;
    }

    private static Vec3 heading(List<Vec3> path, int index) {
        if (path.size() < 2) return Vec3.ZERO;
        int from = Math.min(index, path.size() - 2);
        Vec3 delta = path.get(from + 1).subtract(path.get(from));
        return delta.lengthSqr() < 1.0E-12 ? Vec3.ZERO : delta.normalize();
    }

    /** The vehicle's position followed by its route, sampled every STEP blocks up to the horizon. */
    private static List<Vec3> samples(Participant participant, double horizon) {
        List<Vec3> points = new ArrayList<>();
        Vec3 from = participant.position();
        points.add(from);
        double limit = Double.isFinite(horizon) ? Math.max(0.0, horizon) : 0.0;
        double walked = 0.0, next = STEP;
        for (Vec3 to : participant.route()) {
            double length = from.distanceTo(to);
            while (next <= walked + length && next <= limit) {
                points.add(from.lerp(to, (next - walked) / length));
                next += STEP;
            }
            walked += length;
            from = to;
            if (next > limit) break;
        }
        return points;
    }

    /**
     * Extra cost of a route for the traffic around it: each other vehicle whose position lies
     * within the combined clearance (plus two blocks) of the route adds eight per block of
     * intrusion.
     */
    public static double routeOccupancyCost(List<Vec3> route, List<Participant> fleet, double clearanceRadius) {
        if (route == null || route.isEmpty() || fleet == null) return 0.0;
        double cost = 0.0;
        for (Participant participant : fleet) {
            double limit = Math.max(0.0, clearanceRadius) + Math.max(0.0, participant.clearanceRadius()) + 2.0;
            double distance = Double.POSITIVE_INFINITY;
            for (int i = 0; i < route.size(); i++) {
                Vec3 a = route.get(i), b = i + 1 < route.size() ? route.get(i + 1) : a;
                distance = Math.min(distance, segmentDistance(a, b, participant.position()));
            }
            if (distance < limit) cost += (limit - distance) * 8.0;
        }
        return cost;
    }

    private static double segmentDistance(Vec3 a, Vec3 b, Vec3 point) {
        Vec3 step = b.subtract(a);
        double length = step.lengthSqr();
        double t = length < 1.0E-12 ? 0.0 : Math.clamp(point.subtract(a).dot(step) / length, 0.0, 1.0);
        return a.add(step.scale(t)).distanceTo(point);
    }

    /**
     * Which of two vehicles passes on the upper (or right) side when they must pass each other:
     * the one with the smaller id, so the pair always picks opposite sides.
     */
    public static boolean prefersUpperPass(UUID vehicle, UUID other) {
        return vehicle.compareTo(other) < 0;
    }
}
