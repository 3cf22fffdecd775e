/*
 * Finds a short detour from a start point back to a rejoin point by trying offset paths in order
 * of cost. Candidates are built once per request, each being the start shifted by an offset, the
 * rejoin shifted by the same offset, then the rejoin itself, sorted by length plus a small
 * direction bias. A QueuedPlan then checks candidates leg by leg with a caller-supplied probe,
 * spread across calls by a probe budget. The first candidate whose legs are all clear becomes the
 * result.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.world.phys.Vec3;

public final class ObstacleDetourPlanner {
    private static final double EPSILON = 1.0E-6D;
    private static final Vec3 UP = new Vec3(0D, 1D, 0D);
    /**
     * Multipliers applied to the clearances to produce offsets that grow from one eighth of a
     * clearance up to eight clearances.
     */
    private static final double[] OFFSET_SCALES = {0.125D, 0.25D, 0.5D, 0.75D, 1D, 1.5D, 2D, 3D, 4D, 6D, 8D};

    private ObstacleDetourPlanner() {
    }

    public static QueuedPlan queue(Request request) {
        return new QueuedPlan(Objects.requireNonNull(request, "request"));
    }

    @FunctionalInterface
    public interface Probe {
        boolean clear(Vec3 start, Vec3 end);
    }

    @FunctionalInterface
    public interface PendingProbe {
        SablePathfinder.TraversalResult validate(Vec3 start, Vec3 end);
    }

    public record Request(
            Vec3 start,
            Vec3 rejoin,
            Vec3 travelDirection,
            double horizontalClearance,
            double verticalClearance,
            double maximumOffset,
            boolean verticalMovement,
            boolean preferUp) {
        /**
         * The compact constructor replaces bad input. Null or non-finite points become zero, the
         * direction falls back to start-to-rejoin and then +Z, and non-positive clearances become
         * 1.
         */
        public Request {
            start = finite(start);
            rejoin = finite(rejoin);
            travelDirection = normalize(travelDirection, rejoin.subtract(start));
            horizontalClearance = positive(horizontalClearance, 1D);
            verticalClearance = positive(verticalClearance, 1D);
            // The maximum offset defaults to 32 but is never below the larger clearance.
            // Horizontal offsets at scales up to 1 therefore always fit, and the candidate list is
            // never empty.
            maximumOffset = Math.max(
                    Math.max(horizontalClearance, verticalClearance),
                    positive(maximumOffset, 32D));
        }
    }

    /**
     * Keeps the probing position between calls: candidateIdx points into the sorted candidates and
     * legIdx to the next leg to test. Once finished, waypoints holds the chosen detour, or stays
     * empty when none passed.
     */
    public static final class QueuedPlan {
        private final Request request;
        private final List<Candidate> candidates;
        private int candidateIdx;
        private int legIdx;
        private boolean finished;
        private List<Vec3> waypoints = List.of();

        private QueuedPlan(Request request) {
            this.request = request;
            this.candidates = candidates(request);
            // A start within 0.001 of the rejoin needs no detour, so the plan is finished at once
            // with empty waypoints.
            this.finished = request.start().distanceToSqr(request.rejoin()) <= EPSILON;
        }

        /**
         * Adapts a yes/no probe, which can never report PENDING, so each call runs until the
         * budget or work runs out.
         */
        public void advance(Probe probe, int maximumProbes, BooleanSupplier workAvailable) {
            Objects.requireNonNull(probe, "probe");
            advancePending((start, end) -> probe.clear(start, end)
                    ? SablePathfinder.TraversalResult.CLEAR
                    : SablePathfinder.TraversalResult.BLOCKED, maximumProbes, workAvailable);
        }

        public void advancePending(
                PendingProbe probe, int maximumProbes, BooleanSupplier workAvailable) {
            Objects.requireNonNull(probe, "probe");
            Objects.requireNonNull(workAvailable, "workAvailable");
            // Each iteration spends one probe. The loop stops once finished, after maximumProbes
            // probes, or when workAvailable reports false before a probe.
            for (int work = 0;
                    !finished && work < maximumProbes && workAvailable.getAsBoolean();
                    work++) {
                if (candidateIdx >= candidates.size()) {
                    finished = true;
                    break;
                }
                Candidate candidate = candidates.get(candidateIdx);
                // The first leg runs from the request start, and each later leg from the previous
                // waypoint.
                Vec3 start = legIdx == 0
                        ? request.start() : candidate.waypoints().get(legIdx - 1);
                Vec3 end = candidate.waypoints().get(legIdx);
                SablePathfinder.TraversalResult res = probe.validate(start, end);
                // A pending result leaves both indices unchanged, so the next call re-probes the
                // same leg.
                if (res == SablePathfinder.TraversalResult.PENDING) break;
                // Any result other than CLEAR drops the whole candidate and restarts at its first
                // leg on the next one.
                if (res != SablePathfinder.TraversalResult.CLEAR) {
                    candidateIdx++;
                    legIdx = 0;
                } else if (++legIdx == candidate.waypoints().size()) {
                    waypoints = candidate.waypoints();
                    finished = true;
                }
            }
            // Running out of candidates finishes the plan with empty waypoints, even if the loop
            // never ran.
            if (candidateIdx >= candidates.size()) finished = true;
        }

        public List<Vec3> waypoints() {
            return waypoints;
        }

        public boolean finished() {
            return finished;
        }
    }

    private static List<Candidate> candidates(Request request) {
        // The side vector is travelDirection crossed with world up, or +X when travel is vertical.
        // For travel along +Z, it is (-1,0,0).
        Vec3 right = normalize(request.travelDirection().cross(UP), new Vec3(1D, 0D, 0D));
        Vec3 vertical = request.preferUp() ? UP : UP.scale(-1D);
        List<Candidate> result = new ArrayList<>();
        for (double scale : OFFSET_SCALES) {
            double horizontal = request.horizontalClearance() * scale;
            double height = request.verticalClearance() * scale;
            // The epsilon tolerance keeps offsets that equal the maximum apart from rounding.
            if (horizontal <= request.maximumOffset() + EPSILON) {
                addCandidate(result, request, right.scale(horizontal), 0D);
                // Mirrored and non-preferred directions carry a bias per unit of offset, so
                // equal-length options keep a fixed order. With start at the origin, rejoin
                // (0,0,10) and a horizontal offset of 0.25, the first option costs 10.5 and its
                // mirror 10.505.
                addCandidate(result, request, right.scale(-horizontal), 0.02D);
            }
            // Vertical and diagonal offsets are only tried when vertical movement is allowed.
            // Diagonals also need the horizontal offset to fit within the maximum.
            if (request.verticalMovement() && !(height > request.maximumOffset() + EPSILON)) {
                addCandidate(result, request, vertical.scale(height), 0D);
                addCandidate(result, request, vertical.scale(-height), 0.02D);
                if (!(horizontal > request.maximumOffset() + EPSILON)) {
                    addCandidate(
                            result,
                            request,
                            right.scale(horizontal).add(vertical.scale(height)),
                            0.01D);
                    addCandidate(
                            result,
                            request,
                            right.scale(-horizontal).add(vertical.scale(height)),
                            0.03D);
                    addCandidate(
                            result,
                            request,
                            right.scale(horizontal).subtract(vertical.scale(height)),
                            0.03D);
                    addCandidate(
                            result,
                            request,
                            right.scale(-horizontal).subtract(vertical.scale(height)),
                            0.05D);
                }
            }
        }
        // List.sort is stable, so candidates of equal cost keep the order they were added in.
        result.sort(Comparator.comparingDouble(Candidate::cost));
        return List.copyOf(result);
    }

    private static void addCandidate(
            List<Candidate> candidates, Request request, Vec3 offset, double bias) {
        List<Vec3> points = List.of(
                request.start().add(offset),
                request.rejoin().add(offset),
                request.rejoin());
        // The cost is the length of the three-leg path plus the offset length times the bias.
        double cost = request.start().distanceTo(points.getFirst())
                + points.getFirst().distanceTo(points.get(1))
                + points.get(1).distanceTo(points.getLast());
        candidates.add(new Candidate(points, cost + offset.length() * bias));
    }

    private record Candidate(List<Vec3> waypoints, double cost) {
    }

    /**
     * Vectors with squared length up to 1.0E-6 count as zero, and the fallback is tried next, then
     * +Z.
     */
    private static Vec3 normalize(Vec3 vector, Vec3 fallback) {
        Vec3 checked = finite(vector);
        if (checked.lengthSqr() > EPSILON) return checked.normalize();
        checked = finite(fallback);
        return checked.lengthSqr() > EPSILON ? checked.normalize() : new Vec3(0D, 0D, 1D);
    }

    /**
     * Maps null or non-finite points to the origin instead of throwing.
     */
    private static Vec3 finite(Vec3 point) {
        return point == null || !Double.isFinite(point.x) || !Double.isFinite(point.y)
                || !Double.isFinite(point.z) ? Vec3.ZERO : point;
    }

    private static double positive(double value, double fallback) {
        return Double.isFinite(value) && value > 0D ? value : fallback;
    }
}
