package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.world.phys.Vec3;

/**
 * Plans bounded obstacle detours.
 * Planning is incremental: the caller supplies a probe and a work budget
 * each time the plan is advanced.
 */
public final class ObstacleDetourPlanner {
    private static final double EPSILON = 1.0E-6;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final double[] OFFSET_SCALES = {0.125, 0.25, 0.5, 0.75, 1.0, 1.5, 2.0, 3.0, 4.0, 6.0, 8.0};

    private ObstacleDetourPlanner() {}

    /**
     * Creates a queued plan for the immutable request. No world collision checks
     * occur until the caller advances the plan.
     */
    public static QueuedPlan queue(final Request request) {
        return new QueuedPlan(Objects.requireNonNull(request, "request"));
    }

    /**
     * Immutable inputs for one bounded detour search.
     */
    public record Request(
        Vec3 start,
        Vec3 rejoin,
        Vec3 travelDirection,
        double horizontalClearance,
        double verticalClearance,
        double maximumOffset,
        boolean verticalMovement,
        boolean preferUp) {

        public Request {
            start = finite(start);
            rejoin = finite(rejoin);
            // Without a usable direction, travel runs from start toward rejoin, and +Z is used if
            // those points coincide.
            travelDirection = normalize(travelDirection, rejoin.subtract(start));
            horizontalClearance = positive(horizontalClearance, 1.0);
            verticalClearance = positive(verticalClearance, 1.0);
            // This ensures the scale 1.0 offsets always fit. For example, clearances 1 and 2 with
            // a maximum of 1.5 give a maximum of 2.
            maximumOffset = Math.max(
                Math.max(horizontalClearance, verticalClearance),
                positive(maximumOffset, 32.0));
        }
    }

    /**
     * Segment probe supplied by callers; returns true when the segment is clear.
     */
    @FunctionalInterface
    public interface Probe {
        boolean clear(Vec3 from, Vec3 to);
    }

    /**
     * Cursor over the cost-sorted candidate paths.
     */
    public static final class QueuedPlan {
        private final Request request;
        private final List<Candidate> candidates;
        private int candidateIdx;
        private int legIdx;
        private boolean finished;
        private List<Vec3> waypoints = List.of();

        private QueuedPlan(final Request request) {
            this.request = request;
            this.candidates = candidates(request);
            // A start within 1.0E-6 squared distance of the rejoin point needs no detour, so the
            // plan is finished at once with an empty waypoint list.
            this.finished = request.start().distanceToSqr(request.rejoin()) <= EPSILON;
        }

        /**
         * Runs at most {@code maximumProbes} probes and continues only while
         * {@code workAvailable} remains true.
         */
        public void advance(
            final Probe probe,
            final int maximumProbes,
            final java.util.function.BooleanSupplier workAvailable) {
            Objects.requireNonNull(probe, "probe");
            Objects.requireNonNull(workAvailable, "workAvailable");
            int work = 0;
            // The cursor persists between calls, so a later call resumes at the same candidate and
            // leg. A budget of zero or less probes nothing, and workAvailable is checked before
            // every probe.
            while (!this.finished && work < maximumProbes && workAvailable.getAsBoolean()) {
                if (this.candidateIdx >= this.candidates.size()) {
                    this.finished = true;
                    break;
                }
                final Candidate candidate = this.candidates.get(this.candidateIdx);
                // Leg 0 runs from the request start; each later leg starts at the previous
                // waypoint.
                final Vec3 start = this.legIdx == 0 ? this.request.start() : candidate.waypoints().get(this.legIdx - 1);
                final Vec3 end = candidate.waypoints().get(this.legIdx);
                work++;
                // One blocked leg rejects the whole candidate, and the next candidate is probed
                // again from its first leg.
                if (!probe.clear(start, end)) {
                    this.candidateIdx++;
                    this.legIdx = 0;
                    continue;
                }

                this.legIdx++;
                if (this.legIdx == candidate.waypoints().size()) {
                    this.waypoints = candidate.waypoints();
                    this.finished = true;
                }
            }
            // This marks exhaustion even when the last candidate failed on the final budgeted
            // probe, so callers need no extra call to learn it.
            if (this.candidateIdx >= this.candidates.size()) {
                this.finished = true;
            }
        }

        /** Returns the first clear candidate, or an empty list after exhaustion. */
        public List<Vec3> waypoints() {
            return this.waypoints;
        }

        /** Returns true after either success or total candidate exhaustion. */
        public boolean finished() {
            return this.finished;
        }
    }

    // Builds the candidate list for every offset scale within the maximum offset,
    // sorted by biased path cost.
    private static List<Candidate> candidates(final Request request) {
        // For vertical travel the cross product is zero, so the X axis is used as the sideways
        // direction.
        final Vec3 right = normalize(request.travelDirection().cross(UP), new Vec3(1.0, 0.0, 0.0));
        final Vec3 vertical = request.preferUp() ? UP : UP.scale(-1.0);
        final List<Candidate> res = new ArrayList<>();
        for (final double scale : OFFSET_SCALES) {
            final double horizontal = request.horizontalClearance() * scale;
            final double height = request.verticalClearance() * scale;
            // Biases favour the right/preferred-vertical shifts over their opposites
            // and over diagonals of the same length.
            if (horizontal <= request.maximumOffset() + EPSILON) {
                addCandidate(res, request, right.scale(horizontal), 0.0);
                addCandidate(res, request, right.scale(-horizontal), 0.02);
            }
            if (!request.verticalMovement() || height > request.maximumOffset() + EPSILON) {
                continue;
            }

            addCandidate(res, request, vertical.scale(height), 0.0);
            addCandidate(res, request, vertical.scale(-height), 0.02);
            // Diagonals are added only when both the horizontal and the vertical shift are within
            // the maximum.
            if (horizontal > request.maximumOffset() + EPSILON) {
                continue;
            }

            addCandidate(res, request, right.scale(horizontal).add(vertical.scale(height)), 0.01);
            addCandidate(res, request, right.scale(-horizontal).add(vertical.scale(height)), 0.03);
            addCandidate(res, request, right.scale(horizontal).subtract(vertical.scale(height)), 0.03);
            addCandidate(res, request, right.scale(-horizontal).subtract(vertical.scale(height)), 0.05);
        }
        // The sort is stable, so equal costs keep insertion order: smaller scales first, then
        // right before left.
        res.sort(Comparator.comparingDouble(Candidate::cost));
        return List.copyOf(res);
    }

    // Converts an offset into a shifted-start/shifted-rejoin/rejoin path and adds
    // a bias proportional to the offset length.
    private static void addCandidate(
        final List<Candidate> candidates,
        final Request request,
        final Vec3 offset,
        final double bias) {
        // The path leaves sideways, runs parallel to the original segment, then returns to the
        // unshifted rejoin point.
        final List<Vec3> points = List.of(
            request.start().add(offset),
            request.rejoin().add(offset),
            request.rejoin());
        // path length from the start through all waypoints
        final double cost = request.start().distanceTo(points.getFirst())
            + points.getFirst().distanceTo(points.get(1))
            + points.get(1).distanceTo(points.getLast());
        candidates.add(new Candidate(points, cost + offset.length() * bias));
    }

    private record Candidate(List<Vec3> waypoints, double cost) {
    }

    // Returns a stable unit direction, falling back when the caller direction is
    // zero or non-finite.
    private static Vec3 normalize(final Vec3 src, final Vec3 fallback) {
        Vec3 res = finite(src);
        if (res.lengthSqr() > EPSILON) {
            return res.normalize();
        }
        res = finite(fallback);
        return res.lengthSqr() > EPSILON ? res.normalize() : new Vec3(0.0, 0.0, 1.0);
    }

    // Ensures caller-supplied points cannot introduce NaN or Infinity into the
    // candidate geometry.
    private static Vec3 finite(final Vec3 src) {
        // Null or non-finite points collapse to the origin.
        return (src != null && Double.isFinite(src.x) && Double.isFinite(src.y) && Double.isFinite(src.z))
            ? src : Vec3.ZERO;
    }

    // Accepts finite positive values and otherwise uses the supplied fallback.
    private static double positive(final double src, final double fallback) {
        return Double.isFinite(src) && src > 0.0 ? src : fallback;
    }
}
