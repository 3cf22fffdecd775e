/*
 * Plans a detour from a start point to a rejoin point using candidate routes of three points each:
 * the start shifted by an offset, the rejoin shifted by the same offset, and then the rejoin
 * itself. Candidates are ordered by path length plus a small side bias. A QueuedPlan tests them
 * leg by leg, spreading the work across calls that are limited by a probe budget and a work
 * predicate, and it waits when a probe returns PENDING. The first candidate whose legs all clear
 * becomes the waypoints. In progressive mode, a candidate blocked only on its final leg may be
 * accepted up to its second point, and then rejoinsRoute becomes false.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

/** Selects a short committed avoidance line and marks whether it rejoins the original route. */
public final class ObstacleDetourPlanner {
    /**
     * Squared lengths at or below this count as zero, and it gives a little slack on the offset
     * cap.
     */
    private static final double EPSILON = 0.000001;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /**
     * Multiples of the clearances tried in order, each one kept only while it stays within
     * maximumOffset.
     */
    private static final double[] OFFSET_SCALES = {0.125, 0.25, 0.5, 0.75, 1.0, 1.5, 2.0, 3.0, 4.0, 6.0, 8.0};

    private ObstacleDetourPlanner() {
    }

    public static QueuedPlan queue(Request request) {
        // A non-progressive plan never accepts a partial route, so its predicate is never
        // consulted.
        return new QueuedPlan(Objects.requireNonNull(request, "request"), false, point -> false);
    }

    public static QueuedPlan queueProgressive(Request request) {
        return queueProgressive(request, point -> true);
    }

    public static QueuedPlan queueProgressive(Request request, Predicate<Vec3> continuationAllowed) {
        return new QueuedPlan(Objects.requireNonNull(request, "request"), true,
                Objects.requireNonNull(continuationAllowed, "continuationAllowed"));
    }

    /** True when the new target points within 45 degrees of the previous one and is not much closer to the origin. */
    public static boolean compatibleTarget(Vec3 origin, Vec3 previousTarget, Vec3 target) {
        if (origin == null || previousTarget == null || target == null) {
            return false;
        }
        // Null or non-finite components have already been mapped to zero by finite, so only finite
        // vectors are compared.
        Vec3 previous = finite(previousTarget).subtract(finite(origin));
        Vec3 next = finite(target).subtract(finite(origin));
        // The closeness limit is the smaller of 4 and a quarter of the old length: an old target
        // 20 away needs the new one at least 4 away, one 8 away needs at least 2; sqrt(0.5) is cos
        // 45 degrees.
        return previous.lengthSqr() > EPSILON
                && next.length() >= Math.min(4.0, previous.length() * 0.25)
                && previous.normalize().dot(next.normalize()) >= Math.sqrt(0.5);
    }

    public record Request(Vec3 start, Vec3 rejoin, Vec3 travelDirection, double horizontalClearance,
                          double verticalClearance, double maximumOffset, boolean verticalMovement, boolean preferUp) {
        /**
         * Non-finite vectors become zero; the travel direction falls back to start-to-rejoin and
         * then to +Z; non-positive clearances become 1 and the offset becomes 32.
         */
        public Request {
            start = finite(start);
            rejoin = finite(rejoin);
            travelDirection = normalize(travelDirection, rejoin.subtract(start));
            horizontalClearance = positive(horizontalClearance, 1.0);
            verticalClearance = positive(verticalClearance, 1.0);
            // maximumOffset is never below the larger clearance: clearances 3 and 2 with
            // maximumOffset 1.5 give 3, and with 0 give 32.
            maximumOffset = Math.max(Math.max(horizontalClearance, verticalClearance),
                    positive(maximumOffset, 32.0));
        }
    }

    @FunctionalInterface
    public interface Probe {
        /** Returns whether local movement can travel from start to end. */
        boolean clear(Vec3 start, Vec3 end);
    }

    @FunctionalInterface
    public interface PendingProbe {
        /**
         * Only CLEAR advances a leg and only PENDING defers; every other result rejects the
         * candidate, and only BLOCKED can trigger the partial acceptance.
         */
        SablePathfinder.TraversalResult validate(Vec3 start, Vec3 end);
    }

    public static final class QueuedPlan {
        private final Request request;
        private final List<Candidate> candidates;
        private final boolean progressive;
        private final Predicate<Vec3> continuationAllowed;
        /**
         * Cleared only when a progressive plan accepts a partial route.
         */
        private boolean rejoinsRoute = true;
        /**
         * Index into the sorted candidates of the one being tested.
         */
        private int candidateIdx;
        /**
         * The next leg of that candidate to probe; leg 0 starts at the request start, and later
         * legs start at the previous waypoint.
         */
        private int legIdx;
        private boolean finished;
        /**
         * Stays empty if every candidate fails or the start already equals the rejoin.
         */
        private List<Vec3> waypoints = List.of();

        private QueuedPlan(Request request, boolean progressive, Predicate<Vec3> continuationAllowed) {
            this.request = request;
            this.progressive = progressive;
            this.continuationAllowed = continuationAllowed;
            this.candidates = candidates(request);
            // A start on top of the rejoin point needs no detour, so the plan begins finished with
            // no waypoints.
            this.finished = request.start().distanceToSqr(request.rejoin()) <= EPSILON;
        }

        public void advance(Probe probe, int maximumProbes, BooleanSupplier workAvailable) {
            Objects.requireNonNull(probe, "probe");
            // Wraps the boolean probe as CLEAR or BLOCKED, so this path never waits on PENDING.
            advancePending((start, end) -> probe.clear(start, end)
                    ? SablePathfinder.TraversalResult.CLEAR : SablePathfinder.TraversalResult.BLOCKED,
                    maximumProbes, workAvailable);
        }

        public void advancePending(PendingProbe probe, int maximumProbes, BooleanSupplier workAvailable) {
            Objects.requireNonNull(probe, "probe");
            Objects.requireNonNull(workAvailable, "workAvailable");
            // Each pass probes one leg; the loop stops when the plan finishes, the budget is used
            // up, or workAvailable returns false.
            for (int work = 0; !finished && work < maximumProbes && workAvailable.getAsBoolean(); work++) {
                if (candidateIdx >= candidates.size()) {
                    finished = true;
                    break;
                }
                Candidate candidate = candidates.get(candidateIdx);
                Vec3 start = legIdx == 0 ? request.start() : candidate.waypoints().get(legIdx - 1);
                Vec3 end = candidate.waypoints().get(legIdx);
                SablePathfinder.TraversalResult result = probe.validate(start, end);
                if (result == SablePathfinder.TraversalResult.PENDING) {
                    // The indices are left unchanged so the next call asks the same leg again.
                    break;
                }
                if (result == SablePathfinder.TraversalResult.CLEAR) {
                    legIdx++;
                    if (legIdx == candidate.waypoints().size()) {
                        waypoints = candidate.waypoints();
                        finished = true;
                    }
                } else {
                    // Partial acceptance needs legs 0 and 1 clear and the final leg back to the
                    // rejoin BLOCKED.
                    if (progressive && legIdx == 2
                            && result == SablePathfinder.TraversalResult.BLOCKED) {
                        Vec3 continuation = candidate.waypoints().get(1);
                        // Progress is the shifted rejoin's distance along the travel direction;
                        // with start and rejoin 6 apart it must reach 3, and with them 20 apart it
                        // must reach 4.
                        double progress = continuation.subtract(request.start()).dot(request.travelDirection());
                        if (progress >= Math.min(4.0, request.start().distanceTo(request.rejoin()) * 0.5)
                                && continuationAllowed.test(continuation)) {
                            waypoints = List.copyOf(candidate.waypoints().subList(0, 2));
                            rejoinsRoute = false;
                            finished = true;
                            break;
                        }
                    }
                    candidateIdx++;
                    legIdx = 0;
                }
            }
            // Running out of candidates finishes the plan with waypoints left empty.
            if (candidateIdx >= candidates.size()) {
                finished = true;
            }
        }

        public List<Vec3> waypoints() {
            return waypoints;
        }

        public boolean rejoinsRoute() {
            return rejoinsRoute;
        }

        public boolean finished() {
            return finished;
        }
    }

    private static List<Candidate> candidates(Request request) {
        // Horizontal perpendicular to the travel direction; when travel is vertical the cross
        // product is zero and +X is used instead.
        Vec3 right = normalize(request.travelDirection().cross(UP), new Vec3(1.0, 0.0, 0.0));
        // Both signs are generated anyway; preferUp only decides which vertical side gets the
        // smaller bias.
        Vec3 vertical = request.preferUp() ? UP : UP.scale(-1.0);
        List<Candidate> res = new ArrayList<>();
        for (double scale : OFFSET_SCALES) {
            double horizontal = request.horizontalClearance() * scale;
            double height = request.verticalClearance() * scale;
            // Right-side offsets carry bias 0 and left-side ones 0.02, so at equal length the
            // right side sorts first.
            if (horizontal <= request.maximumOffset() + EPSILON) {
                addCandidate(res, request, right.scale(horizontal), 0.0);
                addCandidate(res, request, right.scale(-horizontal), 0.02);
            }
            // Vertical and diagonal candidates are skipped when vertical movement is off or the
            // height is over the cap; the lateral pair above is still added.
            if (!request.verticalMovement() || height > request.maximumOffset() + EPSILON) {
                continue;
            }
            addCandidate(res, request, vertical.scale(height), 0.0);
            addCandidate(res, request, vertical.scale(-height), 0.02);
            if (horizontal <= request.maximumOffset() + EPSILON) {
                addCandidate(res, request, right.scale(horizontal).add(vertical.scale(height)), 0.01);
                addCandidate(res, request, right.scale(-horizontal).add(vertical.scale(height)), 0.03);
                addCandidate(res, request, right.scale(horizontal).subtract(vertical.scale(height)), 0.03);
                addCandidate(res, request, right.scale(-horizontal).subtract(vertical.scale(height)), 0.05);
            }
        }
        // Fractions of maximumOffset add wide detours even when the clearances are small; for
        // example, 32 adds offsets of 8, 16, 24 and 32. These use UP directly whatever preferUp
        // says.
        for (double scale : new double[]{0.25, 0.5, 0.75, 1.0}) {
            double offset = request.maximumOffset() * scale;
            addCandidate(res, request, right.scale(offset), 0.0);
            addCandidate(res, request, right.scale(-offset), 0.02);
            if (request.verticalMovement()) {
                addCandidate(res, request, UP.scale(offset), 0.0);
                addCandidate(res, request, UP.scale(-offset), 0.02);
                addCandidate(res, request, right.add(UP).normalize().scale(offset), 0.01);
                addCandidate(res, request, right.scale(-1.0).add(UP).normalize().scale(offset), 0.03);
            }
        }
        // List.sort is stable, so candidates with equal cost keep the order in which they were
        // generated.
        res.sort(Comparator.comparingDouble(Candidate::cost));
        return List.copyOf(res);
    }

    private static void addCandidate(List<Candidate> candidates, Request request, Vec3 offset, double bias) {
        List<Vec3> points = List.of(request.start().add(offset), request.rejoin().add(offset), request.rejoin());
        // The cost is the length of the three legs; for start (0,0,0), rejoin (10,0,0) and a
        // sideways offset of 2, it is 2+10+2 = 14, and a 0.02 bias adds 0.04.
        double cost = request.start().distanceTo(points.getFirst())
                + points.getFirst().distanceTo(points.get(1))
                + points.get(1).distanceTo(points.getLast());
        candidates.add(new Candidate(points, cost + offset.length() * bias));
    }

    private record Candidate(List<Vec3> waypoints, double cost) {
    }

    private static Vec3 normalize(Vec3 val, Vec3 fallback) {
        Vec3 res = finite(val);
        if (res.lengthSqr() > EPSILON) {
            return res.normalize();
        }
        res = finite(fallback);
        // When both vectors are degenerate, +Z is the final fallback.
        return res.lengthSqr() > EPSILON ? res.normalize() : new Vec3(0.0, 0.0, 1.0);
    }

    private static Vec3 finite(Vec3 val) {
        // A null vector, or one with a NaN or infinite component, becomes the zero vector.
        return val == null || !Double.isFinite(val.x) || !Double.isFinite(val.y) || !Double.isFinite(val.z)
                ? Vec3.ZERO : val;
    }

    private static double positive(double val, double fallback) {
        // NaN, infinity, zero and negative values all fall back.
        return Double.isFinite(val) && val > 0.0 ? val : fallback;
    }
}
