/*
 * Each tick this coordinator takes a snapshot of the fleet and records how long each vehicle has
 * stayed in place. It keeps escape motions that are still valid, then gets base traffic decisions
 * from RouteTrafficPriority, with any vehicle that is moving aside routed straight to its escape
 * target. Stalled leaders are handled in a fixed order. For each one, a stalled blocker, or the
 * leader itself, searches a list of candidate escape points, and the external probe is called at
 * most once per update. The progress, motion, attempt and cooldown maps persist between ticks and
 * are trimmed to the current fleet. Callers read the results through directive() and can cancel an
 * escape with invalidate().
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import com.solraro.gadgetsandgizmos.lib.physics.SubLevelParticleOcclusion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Coordinates stalled vehicles by publishing per-tick directives and moving blockers aside when an escape is clear. */
public final class TrafficCoordinator {
    /**
     * FOLLOW means the vehicle only obeys its traffic decision, WAIT is published while the probe
     * answers PENDING, and MOVE_ASIDE always carries the active Motion.
     */
    public enum Action {
        FOLLOW,
        WAIT,
        MOVE_ASIDE
    }

    /**
     * CLEAR starts a motion, BLOCKED moves the search to the next candidate, and PENDING keeps the
     * same candidate for the next probe.
     */
    public enum Clearance {
        CLEAR,
        BLOCKED,
        PENDING
    }

    /** Tests whether a vehicle can move from its start position to the given escape target. */
    public interface EscapeProbe {
        Clearance test(UUID vehicleId, Vec3 start, Vec3 target);
    }

    /**
     * A vehicle counts as stalled only when blocked is true, and when reroutable is false the
     * leader is never chosen to move aside for itself.
     */
    public record Vehicle(
            RouteTrafficPriority.Participant participant,
            boolean movable,
            boolean blocked,
            boolean reroutable) {
        public Vehicle(RouteTrafficPriority.Participant participant, boolean movable, boolean blocked) {
            this(participant, movable, blocked, true);
        }
    }

    /**
     * start is the anchor position of the attempt, not necessarily where the vehicle is now;
     * startedTick drives the 10-tick grace period and the 400-tick timeout.
     */
    public record Motion(Vec3 start, Vec3 target, UUID clearingFor, long startedTick) {
    }

    public record Directive(
            RouteTrafficPriority.Decision traffic,
            Action action,
            Motion motion) {
        /**
         * Returned for any id that has no published directive.
         */
        public static final Directive CLEAR =
                new Directive(RouteTrafficPriority.Decision.clear(), Action.FOLLOW, null);

        public boolean managed() {
            return action != Action.FOLLOW;
        }
    }

    /**
     * position is the anchor where movement was last registered, and since is the tick from which
     * the vehicle has stayed within 0.5 of that anchor.
     */
    private record Progress(Vec3 position, long since) {
    }

    /**
     * Search state for one mover: idx points into the candidate list, which is rebuilt each tick
     * from the fixed start, and retryTick holds off any further tests until that tick.
     */
    private static final class Attempt {
        private final UUID leader;
        private final Vec3 start;
        private int idx;
        private long retryTick = Long.MIN_VALUE;

        private Attempt(UUID leader, Vec3 start) {
            this.leader = leader;
            this.start = start;
        }
    }

    private final Map<UUID, Progress> progress = new HashMap<>();
    private final Map<UUID, Motion> motions = new LinkedHashMap<>();
    private final Map<UUID, Attempt> attempts = new HashMap<>();
    private final Map<UUID, Integer> motionIdx = new HashMap<>();
    private final Map<UUID, Long> leaderCooldown = new HashMap<>();
    /**
     * Replaced as a whole on each update by an immutable copy, so readers between updates see one
     * consistent snapshot.
     */
    private Map<UUID, Directive> directives = Map.of();
    /**
     * Starts at Long.MIN_VALUE so the first update always runs.
     */
    private long frameTick = Long.MIN_VALUE;

    public long frameTick() {
        return frameTick;
    }

    public Directive directive(UUID id) {
        return directives.getOrDefault(id, Directive.CLEAR);
    }

    /** Runs at most once per tick and publishes an immutable set of directives. */
    public void update(
            long tick,
            Collection<Vehicle> vehicles,
            RouteTrafficPriority.Settings settings,
            EscapeProbe probe) {
        // Repeated calls in the same tick are ignored; any other tick runs, even an earlier one.
        if (frameTick == tick) {
            return;
        }
        frameTick = tick;

        // Keeps the caller's order for deterministic iteration; a duplicate id keeps the last
        // vehicle, and null entries are skipped.
        Map<UUID, Vehicle> fleet = new LinkedHashMap<>();
        if (vehicles != null) {
            for (Vehicle vehicle : vehicles) {
                if (vehicle != null && vehicle.participant() != null) {
                    fleet.put(vehicle.participant().vehicleId(), vehicle);
                }
            }
        }
        progress.keySet().retainAll(fleet.keySet());
        attempts.keySet().retainAll(fleet.keySet());
        motionIdx.keySet().retainAll(fleet.keySet());
        leaderCooldown.keySet().retainAll(fleet.keySet());
        for (Map.Entry<UUID, Vehicle> entry : fleet.entrySet()) {
            Vec3 pos = entry.getValue().participant().position();
            Progress prev = progress.get(entry.getKey());
            // The check measures distance from the anchor, not from the last tick, so slow creep
            // still counts. At 0.1 per tick the squared distance passes 0.25 after 6 ticks and the
            // stall clock restarts.
            if (prev == null || tick < prev.since || pos.distanceToSqr(prev.position) > 0.25) {
                progress.put(entry.getKey(), new Progress(pos, tick));
            }
        }
        // This must run before the removeIf below, which calls fleet.get(...).participant() and
        // would fail for vehicles that have left the fleet; releasePassedMotions removes those
        // first.
        releasePassedMotions(fleet, tick);
        // Drop active escapes that are no longer clear against the current traffic.
        motions.entrySet().removeIf(entry -> !escapeClear(
                fleet.get(entry.getKey()).participant(),
                entry.getValue().target(),
                entry.getValue().clearingFor(),
                fleet));

        List<RouteTrafficPriority.Participant> traffic = new ArrayList<>();
        for (Map.Entry<UUID, Vehicle> entry : fleet.entrySet()) {
            RouteTrafficPriority.Participant participant = entry.getValue().participant();
            Motion motion = motions.get(entry.getKey());
            if (motion != null) {
                // A vehicle moving aside is routed straight to its escape target.
                participant = new RouteTrafficPriority.Participant(
                        participant.vehicleId(),
                        participant.position(),
                        participant.velocity(),
                        List.of(participant.position(), motion.target()),
                        participant.mode(),
                        participant.clearanceRadius(),
                        participant.verticalClearance(),
                        2.0,
                        participant.hull());
            }
            traffic.add(participant);
        }
        // Later code calls decisions.get(id).yield() for any fleet id, so the result is expected
        // to contain every participant.
        Map<UUID, RouteTrafficPriority.Decision> decisions = RouteTrafficPriority.resolveFleet(traffic, settings);
        Map<UUID, Directive> res = new HashMap<>();
        for (UUID id : fleet.keySet()) {
            res.put(id, new Directive(decisions.get(id), Action.FOLLOW, null));
        }
        // Overrides the FOLLOW default for every vehicle that already has an escape in progress.
        for (Map.Entry<UUID, Motion> entry : motions.entrySet()) {
            res.put(entry.getKey(), new Directive(decisions.get(entry.getKey()), Action.MOVE_ASIDE, entry.getValue()));
        }

        // Non-yielding leaders (key 0) are handled before yielding ones (key 1), with ties broken
        // by UUID, so the order of service is deterministic.
        List<Vehicle> stalled = fleet.values().stream()
                .filter(vehicle -> stalled(vehicle, tick))
                .sorted(Comparator.<Vehicle>comparingInt(vehicle ->
                                decisions.get(vehicle.participant().vehicleId()).yield() ? 1 : 0)
                        .thenComparing(vehicle -> vehicle.participant().vehicleId()))
                .toList();
        // Shared across all leaders, this allows at most one probe call per update.
        boolean probed = false;
        for (Vehicle leader : stalled) {
            UUID leaderId = leader.participant().vehicleId();
            // Skips leaders that are moving aside themselves or are still in cooldown after a
            // failed clearance.
            if (motions.containsKey(leaderId) || leaderCooldown.getOrDefault(leaderId, Long.MIN_VALUE) > tick) {
                continue;
            }
            List<Vehicle> movers = fleet.values().stream()
                    .filter(other -> !other.participant().vehicleId().equals(leaderId)
                            && other.movable()
                            && stalled(other, tick)
                            && blocks(leader.participant(), other.participant().position(),
                            other.participant().hull()))
                    .toList();
            // A vehicle on the leader's route prefix with velocity length above 0.25 means traffic
            // is flowing, so the leader does not move aside for itself.
            boolean passing = fleet.values().stream().anyMatch(other -> !other.participant().vehicleId().equals(leaderId)
                    && other.participant().velocity().length() > 0.25
                    && blocks(leader.participant(), other.participant().position(), other.participant().hull()));
            // With no stalled blocker to move, a reroutable, non-yielding leader moves aside itself.
            if (movers.isEmpty() && leader.movable() && leader.reroutable() && !passing
                    && !decisions.get(leaderId).yield()) {
                movers = List.of(leader);
            }
            for (Vehicle other : movers) {
                UUID id = other.participant().vehicleId();
                if (motions.containsKey(id)) {
                    continue;
                }
                // Only one vehicle at a time moves aside for a given leader.
                boolean moving = motions.entrySet().stream().anyMatch(entry ->
                        entry.getValue().clearingFor().equals(leaderId)
                                && fleet.get(entry.getKey()).participant().position()
                                .distanceTo(entry.getValue().target()) > 1.0);
                if (moving) {
                    continue;
                }
                // The attempt is restarted when there is none, when it was made for another
                // leader, or when the vehicle has drifted more than 1.0 from its anchor; otherwise
                // idx is kept so candidates the probe rejected are not tried again.
                Attempt attempt = attempts.get(id);
                if (attempt == null || !attempt.leader.equals(leaderId)
                        || attempt.start.distanceTo(other.participant().position()) > 1.0) {
                    attempt = new Attempt(leaderId, other.participant().position());
                    attempts.put(id, attempt);
                }
                if (attempt.retryTick > tick) {
                    continue;
                }
                List<Vec3> candidates = candidates(other.participant(), leader.participant(), attempt.start);
                // Uses the local geometry test to skip unusable candidates before the limited
                // probe call is spent on them.
                while (attempt.idx < candidates.size()
                        && !escapeClear(other.participant(), candidates.get(attempt.idx), leaderId, fleet)) {
                    attempt.idx++;
                }
                // When every candidate fails, the search waits 20 ticks and starts again from the
                // first candidate.
                if (attempt.idx >= candidates.size()) {
                    attempt.idx = 0;
                    attempt.retryTick = tick + 20L;
                    continue;
                }
                // idx already points at a locally clear candidate, so a mover skipped here resumes
                // from that candidate on a later tick.
                if (probed) {
                    continue;
                }
                probed = true;
                Vec3 target = candidates.get(attempt.idx);
                // The probe is given the anchor start, not the current position, to match the
                // Motion that will be recorded.
                Clearance clearance = probe.test(id, attempt.start, target);
                if (clearance == Clearance.CLEAR) {
                    Motion motion = new Motion(attempt.start, target, leaderId, tick);
                    motions.put(id, motion);
                    motionIdx.put(id, attempt.idx);
                    // This motion is new this tick, so its decision was computed without the
                    // escape route; the rerouting applies from the next update.
                    res.put(id, new Directive(decisions.get(id), Action.MOVE_ASIDE, motion));
                    attempts.remove(id);
                } else if (clearance == Clearance.BLOCKED) {
                    attempt.idx++;
                } else {
                    // idx is left unchanged, so the same target is probed again once this mover
                    // gets the probe slot.
                    res.put(id, new Directive(decisions.get(id), Action.WAIT, null));
                }
            }
        }
        directives = Map.copyOf(res);
    }

    /** Cancels the vehicle's active escape and schedules a retry with the next candidate. */
    public void invalidate(UUID id, long tick) {
        // When a motion existed, the search resumes at the candidate after the cancelled one, waits 4 ticks, and
        // keeps the original leader and anchor. update keeps this attempt only if the vehicle is
        // still within 1.0 of that anchor.
        Motion motion = motions.remove(id);
        if (motion != null) {
            Attempt attempt = new Attempt(motion.clearingFor(), motion.start());
            attempt.idx = motionIdx.getOrDefault(id, 0) + 1;
            attempt.retryTick = tick + 4L;
            attempts.put(id, attempt);
        }
    }

    private boolean stalled(Vehicle vehicle, long tick) {
        Progress val = progress.get(vehicle.participant().vehicleId());
        // For example, with since equal to 100, the vehicle counts as stalled from tick 120
        // onward, but only while blocked is also true.
        return vehicle.blocked() && val != null && tick - val.since >= 20L;
    }

    private void releasePassedMotions(Map<UUID, Vehicle> fleet, long tick) {
        motions.entrySet().removeIf(entry -> {
            Motion motion = entry.getValue();
            Vehicle vehicle = fleet.get(entry.getKey());
            Vehicle leader = fleet.get(motion.clearingFor());
            // Drops motions whose mover or leader has left the fleet, or whose start tick lies in
            // the future.
            if (vehicle == null || leader == null || tick < motion.startedTick()) {
                return true;
            }
            Progress val = progress.get(entry.getKey());
            // The motion gives up after 400 ticks in total, or when the mover has stood still for
            // over 80 ticks while still more than 1.0 from its target. Either way the leader then
            // gets an 80-tick cooldown. val is non-null because update has already recorded
            // progress for every fleet id.
            if (tick - motion.startedTick() > 20L * 20L
                    || (tick - val.since > 80L
                    && vehicle.participant().position().distanceTo(motion.target()) > 1.0)) {
                leaderCooldown.put(motion.clearingFor(), tick + 80L);
                return true;
            }
            // A leader moving aside for itself is finished once it is within 0.5 of its target.
            if (entry.getKey().equals(motion.clearingFor())) {
                return vehicle.participant().position().distanceTo(motion.target()) <= 0.5;
            }
            // The check on whether the start position still blocks waits until the motion is at
            // least 10 ticks old.
            if (tick - motion.startedTick() < 10L) {
                return false;
            }
            if (!blocks(leader.participant(), motion.start(),
                    vehicle.participant().hull())) {
                // The vacated start position no longer blocks the leader's route.
                return true;
            }
            if (vehicle.participant().position().distanceTo(motion.target()) <= 1.0
                    && tick - progress.get(motion.clearingFor()).since > 100L) {
                // Arrived, but the leader still has not moved; back off from this leader for a while.
                leaderCooldown.put(motion.clearingFor(), tick + 80L);
                return true;
            }
            return false;
        });
    }

    private static boolean blocks(RouteTrafficPriority.Participant leader, Vec3 pos, List<AABB> hull) {
        // Only the first part of the leader's route is checked, with length max(12, 2 × span). A
        // hull span of 8 gives 16.
        double distance = Math.max(12.0, span(leader.hull()) * 2.0);
        return DockTrafficGeometry.routesConflict(
                DockTrafficGeometry.routePrefix(leader.route(), distance),
                leader.hull(),
                List.of(pos),
                hull);
    }

    private boolean escapeClear(
            RouteTrafficPriority.Participant subject,
            Vec3 target,
            UUID leaderId,
            Map<UUID, Vehicle> fleet) {
        Vec3 start = subject.position();
        Vec3 delta = target.subtract(start);
        double length = delta.length();
        // Very short moves count as clear without any obstacle or leader check.
        if (length <= 0.25) {
            return true;
        }
        Vec3 direction = delta.scale(1.0 / length);
        // Hull boxes are offsets, so they are moved to the subject's current position before
        // testing.
        List<AABB> bounds = subject.hull().stream().map(box -> box.move(start)).toList();
        for (Vehicle vehicle : fleet.values()) {
            RouteTrafficPriority.Participant other = vehicle.participant();
            if (other.vehicleId().equals(subject.vehicleId())) {
                continue;
            }
            // An overlapping departure away from the obstacle is allowed; otherwise any
            // blocking sweep through the inflated obstacle rejects the escape.
            for (AABB box : other.hull()) {
                AABB physical = box.move(other.position());
                AABB obstacle = physical.inflate(0.5);
                // By Java precedence this reads (overlap departure allowed AND separated faces
                // kept) OR no blocker on the segment, and either case lets this box pass.
                if (SubLevelParticleOcclusion.allowsOverlapDeparture(bounds, obstacle, direction, length)
                        && retainsSeparatedFaces(bounds, physical, direction)
                        || DockTrafficGeometry.blocker(
                        List.of(start, target),
                        subject.hull(),
                        List.of(new DockTrafficGeometry.Obstacle(other.vehicleId(), List.of(obstacle)))) == null) {
                    continue;
                }
                return false;
            }
            // The escape is also rejected if its straight segment crosses another vehicle's active
            // escape segment.
            Motion motion = motions.get(other.vehicleId());
            if (motion != null && DockTrafficGeometry.routesConflict(
                    List.of(start, target),
                    subject.hull(),
                    List.of(other.position(), motion.target()),
                    other.hull())) {
                return false;
            }
        }
        Vehicle leader = fleet.get(leaderId);
        // As a last check, the target must lie off the leader's route prefix, and the result is
        // false when the leader is absent.
        return leader != null && !blocks(leader.participant(), target, subject.hull());
    }

    /**
     * Returns false when any box already lies fully on one side of the obstacle and the direction
     * heads toward it on that axis. Components within 1.0E-6 of zero count as no movement.
     */
    private static boolean retainsSeparatedFaces(List<AABB> bounds, AABB other, Vec3 direction) {
        for (AABB hull : bounds) {
            if (hull.maxX <= other.minX && direction.x > 1.0E-6
                    || hull.minX >= other.maxX && direction.x < -1.0E-6
                    || hull.maxY <= other.minY && direction.y > 1.0E-6
                    || hull.minY >= other.maxY && direction.y < -1.0E-6
                    || hull.maxZ <= other.minZ && direction.z > 1.0E-6
                    || hull.minZ >= other.maxZ && direction.z < -1.0E-6) {
                return false;
            }
        }
        return true;
    }

    private static List<Vec3> candidates(
            RouteTrafficPriority.Participant subject,
            RouteTrafficPriority.Participant leader,
            Vec3 origin) {
        // Forward is taken from the first route point after the first one that differs from the
        // leader's position, with +Z as the fallback.
        Vec3 forward = leader.route().stream().skip(1L)
                .map(pos -> pos.subtract(leader.position()))
                .filter(val -> val.lengthSqr() > 1.0E-8)
                .findFirst()
                .orElse(new Vec3(0.0, 0.0, 1.0));
        forward = forward.normalize();
        // A vertical forward gives a zero horizontal perpendicular, which the check below replaces
        // with +X.
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x).normalize();
        if (right.lengthSqr() < 1.0E-8) {
            right = new Vec3(1.0, 0.0, 0.0);
        }
        // prefersUpperPass picks which side counts as right for this pair, so the two vehicles
        // choose opposite sides.
        if (!RouteTrafficPriority.prefersUpperPass(subject.vehicleId(), leader.vehicleId())) {
            right = right.scale(-1.0);
        }
        // The distance is clamped to between 4 and 48. For example, spans of 3 and 5 give 3 + 5 +
        // 2 = 10.
        double distance = Math.min(
                48.0,
                Math.max(4.0, span(subject.hull()) + span(leader.hull()) + 2.0));
        List<Vec3> directions;
        // Ground vehicles try only backing up and then going ahead, while others try one side, up,
        // the other side, back, down and forward, in that order.
        if (subject.mode() == SablePathfinder.RouteMode.GROUND) {
            directions = List.of(forward.scale(-1.0), forward);
        } else {
            directions = List.of(
                    right,
                    new Vec3(0.0, 1.0, 0.0),
                    right.scale(-1.0),
                    forward.scale(-1.0),
                    new Vec3(0.0, -1.0, 0.0),
                    forward);
        }
        return directions.stream().map(dir -> origin.add(dir.scale(distance))).toList();
    }

    private static double span(List<AABB> hull) {
        // Gives the largest dimension of any box, with a floor of 1.0, so an empty hull also
        // yields 1.0.
        double res = 1.0;
        for (AABB box : hull) {
            res = Math.max(res, Math.max(box.getXsize(), Math.max(box.getYsize(), box.getZsize())));
        }
        return res;
    }
}
