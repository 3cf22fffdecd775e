/*
 * Turns each tick's set of vehicles into per-vehicle directives: follow, wait, or move aside along
 * a short motion. update runs on the calling thread: it ranks lane queues and tracks how long each
 * vehicle has stayed put. It also keeps or releases move-aside motions, lifts long standoff
 * yields, and for stalled vehicles searches escape points with one probe per tick. updateAsync
 * hands each snapshot to a private second coordinator on a shared two-thread pool, whose
 * planSnapshot runs update and then adds dock-sequence priority, refuel targets and planned
 * bypasses. The finished frame is published on a later call, and exact clearance checks the worker
 * cannot answer come back as requests that the calling thread probes one per call and feeds into
 * later plans.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import com.solraro.gadgetsandgizmos.lib.hologram.WorldSurvey;
import com.solraro.gadgetsandgizmos.lib.physics.SubLevelParticleOcclusion;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Coordinates fleet traffic: priorities, lane followers, timed standoff releases, move-aside motions
 * for stalled leaders and planned bypasses.
 */
public final class TrafficCoordinator {
    /**
     * Number of ticks a blocked vehicle and the idle vehicle it yields to must both have stayed
     * put before its yield is lifted; setStandoffTiming can replace it.
     */
    public static final long DEFAULT_STANDOFF_RELEASE_TICKS = 60;
    /**
     * Number of ticks a lifted yield lasts; the release expires once the tick reaches the stored
     * end tick.
     */
    public static final long DEFAULT_STANDOFF_RELEASE_DURATION = 200;
    /** Position along a lane; progress orders vehicles within one lane. */
    public record Lane(String id, double progress) { public Lane { id = Objects.requireNonNull(id); progress = Double.isFinite(progress) ? progress : 0; } }
    /**
     * FOLLOW is the unmanaged default, WAIT holds a leader while another vehicle moves out of its
     * way, and MOVE_ASIDE always carries a Motion.
     */
    public enum Action { FOLLOW, WAIT, MOVE_ASIDE }
    /** Result of a clearance probe; PENDING means the answer is not known yet. */
    public enum Clearance { CLEAR, BLOCKED, PENDING }
    /** Clearance query for moving a vehicle from start to stop. */
    public interface EscapeProbe { Clearance test(UUID vehicle, Vec3 start, Vec3 stop); }
    /**
     * movable lets a vehicle be chosen to move aside, blocked marks it as wanting to advance
     * (stalled needs it), reroutable allows self-moves and bypasses, and a non-null lane puts it
     * in a lane queue; the shorter constructors default lane to null and reroutable to true.
     */
    public record Vehicle(RouteTrafficPriority.Participant participant, boolean movable, boolean blocked,
        boolean reroutable, Lane lane) {
        public Vehicle(RouteTrafficPriority.Participant participant, boolean movable, boolean blocked, boolean reroutable) {
            this(participant, movable, blocked, reroutable, null);
        }
        public Vehicle(RouteTrafficPriority.Participant participant, boolean movable, boolean blocked) {
            this(participant, movable, blocked, true);
        }
    }
    /**
     * A straight move from start to target; clearingFor is the leader being cleared, equal to the
     * vehicle's own id for a self-move or bypass, and startedTick drives the timeouts.
     */
    public record Motion(Vec3 start, Vec3 target, UUID clearingFor, long startedTick) {}
    public record Directive(RouteTrafficPriority.Decision traffic, Action action, Motion motion) {
        public static final Directive CLEAR = new Directive(RouteTrafficPriority.Decision.clear(), Action.FOLLOW, null);
        /**
         * True for WAIT and MOVE_ASIDE; planSnapshot leaves such vehicles out of dock
         * re-prioritising and bypass planning.
         */
        public boolean managed() { return action != Action.FOLLOW; }
    }

    /**
     * Position each vehicle was last seen settling at and the tick it got there; it is reset only
     * when the vehicle moves more than 0.5 blocks, so since measures how long it has stayed put.
     */
    private final Map<UUID, Progress> progress = new HashMap<>();
    /**
     * Active move-aside motions keyed by the moving vehicle, iterated in insertion order.
     */
    private final Map<UUID, Motion> motions = new LinkedHashMap<>();
    /**
     * Per-candidate search state for moving aside for one particular leader.
     */
    private final Map<UUID, Attempt> attempts = new HashMap<>();
    /**
     * Candidate index each active motion was found at, so invalidate resumes after it.
     */
    private final Map<UUID, Integer> motionIdx = new HashMap<>();
    /**
     * Tick before which a leader gets no new move-aside search, set 80 ticks ahead when a motion
     * times out or ends without the leader moving.
     */
    private final Map<UUID, Long> leaderCooldown = new HashMap<>();
    /**
     * Vehicles whose yield is lifted, mapped to the tick the release expires.
     */
    private final Map<UUID, Long> released = new HashMap<>();
    /**
     * Always replaced whole by an immutable map, so readers never see a half-built set.
     */
    private Map<UUID, Directive> directives = Map.of();
    /**
     * Tick of the last update or updateAsync call; Long.MIN_VALUE until the first call.
     */
    private long frameTick = Long.MIN_VALUE;
    private Set<UUID> laneFollowers = Set.of();
    private long standoffReleaseTicks = DEFAULT_STANDOFF_RELEASE_TICKS;
    private long standoffReleaseDuration = DEFAULT_STANDOFF_RELEASE_DURATION;

    /**
     * Shared by every coordinator: two daemon threads and a queue of 64 tasks with AbortPolicy, so
     * a full queue makes submit throw RejectedExecutionException and updateAsync simply skips
     * planning for that call.
     */
    private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(
        2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64),
        task -> { Thread worker = new Thread(task, "Gadgets-Fleet-Planner"); worker.setDaemon(true); return worker; },
        new ThreadPoolExecutor.AbortPolicy());
    /**
     * Planning task in flight; while it is non-null no new task is submitted.
     */
    private Future<WorkerFrame> pending;
    /**
     * Coordinator mutated only by the worker task; it keeps motions, attempts and bypasses across
     * frames, and is set to null after a failed plan so the next one starts from empty state.
     */
    private TrafficCoordinator worker;
    /**
     * Vehicles invalidated in async mode, forwarded to the worker on the next successful submit
     * and then cleared.
     */
    private final Set<UUID> invalidated = new HashSet<>();
    /**
     * Planned waypoints for one vehicle, with the destination they were planned for and progress
     * used to detect a stall.
     */
    private record Bypass(long tick, Vec3 destination, List<Vec3> points, ManeuverProgress progress) {}
    private final Map<UUID, Bypass> bypasses = new HashMap<>();
    /**
     * Latest snapshot given to updateAsync; directive and laneQueues read it.
     */
    private FleetSnapshot snapshot;
    private Map<UUID, UUID> refuelTargets = Map.of();
    /**
     * Tick of the frame last published from the worker; Long.MIN_VALUE until one is published.
     */
    private long publishedTick = Long.MIN_VALUE;
    /**
     * Set by the first updateAsync call and never cleared; switches directive, refuelingTarget and
     * invalidate to their async behaviour.
     */
    private boolean asynchronous;
    /**
     * Clearance requests waiting for the exact probe, oldest first, capped at 128.
     */
    private final ArrayDeque<ClearanceRequest> liveRequests = new ArrayDeque<>();
    /**
     * Exact probe answers with the tick they were made; insertion order makes the oldest the first
     * evicted past 128 entries.
     */
    private final Map<ClearanceRequest, VerifiedClearance> verifiedClearance = new LinkedHashMap<>();
    /**
     * Worker-side requests the current plan could not answer; cleared at the start of every
     * planSnapshot.
     */
    private final Set<ClearanceRequest> requestedClearance = new LinkedHashSet<>();
    private record ClearanceRequest(UUID vehicleId, Vec3 start, Vec3 target) {}
    private record VerifiedClearance(long tick, Clearance clearance) {}

    /**
     * Everything planSnapshot produces for one tick, handed back through the Future.
     */
    private record WorkerFrame(long tick, Map<UUID, Directive> directives,
        Set<UUID> followers, Map<UUID, UUID> refuelTargets, List<ClearanceRequest> clearanceRequests) {}

    /**
     * True when the vehicle is gone from the snapshot or more than one block (squared distance 1)
     * from the request's start, so the answer no longer applies.
     */
    private static boolean staleRequest(FleetSnapshot frame, ClearanceRequest request) {
        FleetSnapshot.Telemetry current = frame.telemetry().get(request.vehicleId());
        return current == null || current.position().distanceToSqr(request.start()) > 1;
    }

    public long frameTick() { return frameTick; }
    /**
     * Both values are clamped to at least one tick; for example (0, -5) stores 1 and 1.
     */
    public void setStandoffTiming(long releaseTicks, long durationTicks) {
        standoffReleaseTicks = Math.max(1, releaseTicks);
        standoffReleaseDuration = Math.max(1, durationTicks);
    }
    /**
     * In async mode a vehicle reads CLEAR when there is no snapshot, it is missing from the latest
     * one, nothing has been published, or the published frame is more than 20 ticks behind; e.g.
     * published at 100, every vehicle reads CLEAR at frameTick 121.
     */
    public Directive directive(UUID id) {
        return id == null ? Directive.CLEAR : asynchronous
            ? (snapshot == null || !snapshot.telemetry().containsKey(id)
                || publishedTick == Long.MIN_VALUE || frameTick - publishedTick > 20)
                ? Directive.CLEAR : directives.getOrDefault(id, Directive.CLEAR) : directives.getOrDefault(id, Directive.CLEAR);
    }
    /**
     * Lane followers must stay in their queue; any other non-null id may take a bypass.
     */
    public boolean mayBypass(UUID id) { return id != null && !laneFollowers.contains(id); }
    public FleetSnapshot snapshot() { return snapshot; }
    /**
     * Refuel targets use the same 20-tick staleness cutoff as directives in async mode.
     */
    public UUID refuelingTarget(UUID id) { return asynchronous && frameTick - publishedTick > 20 ? null : refuelTargets.get(id); }

    /**
     * Groups the snapshot's lane vehicles by lane id, each list ordered from most progress to
     * least with ties by ascending vehicle id; e.g. progress 5, 9, 9 lists the two 9s by id, then
     * the 5.
     */
    public Map<String, List<UUID>> laneQueues() {
        if (snapshot == null) return Map.of();
        Map<String, List<Vehicle>> lanes = new LinkedHashMap<>();
        for (Vehicle vehicle : snapshot.vehicles()) if (vehicle.lane() != null) {
            lanes.computeIfAbsent(vehicle.lane().id(), unused -> new ArrayList<>()).add(vehicle);
        }
        Map<String, List<UUID>> result = new LinkedHashMap<>();
        lanes.forEach((id, vs) -> result.put(id, vs.stream()
            .sorted(Comparator.comparingDouble((Vehicle v) -> v.lane().progress()).reversed().thenComparing(v -> v.participant().vehicleId()))
            .map(v -> v.participant().vehicleId()).toList()));
        return Map.copyOf(result);
    }

    public void updateAsync(FleetSnapshot next, RouteTrafficPriority.Settings settings) {
        updateAsync(next, settings, null);
    }

    /** Submits planning to a background worker and publishes the last finished frame without blocking. */
    public void updateAsync(FleetSnapshot next, RouteTrafficPriority.Settings settings, EscapeProbe exactProbe) {
        // A second call for the same tick does nothing, not even probing; frameTick and snapshot
        // change before the worker result is examined.
        asynchronous = true; if (frameTick == next.tick()) return; frameTick = next.tick(); snapshot = next;
        if (pending != null && pending.isDone()) {
            try {
                WorkerFrame planned = pending.get();
                if (next.tick() >= planned.tick() && next.tick() - planned.tick() <= 20) {
                    // Only a finished frame at most 20 ticks old is published.
                    directives = planned.directives(); laneFollowers = planned.followers();
                    refuelTargets = planned.refuelTargets();
                    // New clearance requests join the live queue only if they are neither answered
                    // nor already queued.
                    for (ClearanceRequest request : planned.clearanceRequests()) {
                        if (!verifiedClearance.containsKey(request) && !liveRequests.contains(request)) {
                            liveRequests.addLast(request);
                        }
                    }
                    publishedTick = planned.tick();
                }
            } catch (ExecutionException failure) {
                System.getLogger(TrafficCoordinator.class.getName()).log(
                    System.Logger.Level.WARNING, "Fleet planning failed", failure.getCause());
                // Dropping the worker makes the next plan start from empty state, and empty
                // directives make every vehicle read CLEAR.
                worker = null; directives = Map.of();
            } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            // Cleared whether the frame was published, discarded or failed, so a new plan can be
            // submitted below.
            pending = null;
        }
        // Drop verified results that are too old, invalidated, or whose vehicle has left the start point.
        verifiedClearance.entrySet().removeIf(entry -> next.tick() < entry.getValue().tick()
            || next.tick() - entry.getValue().tick() > 40 || invalidated.contains(entry.getKey().vehicleId())
            || staleRequest(next, entry.getKey()));
        // Queued requests are dropped too once their vehicle leaves or moves off the start point.
        liveRequests.removeIf(request -> staleRequest(next, request));
        while (liveRequests.size() > 128) liveRequests.removeFirst();
        // At most one exact probe per call; PENDING sends the request to the back so others get a
        // turn, while CLEAR or BLOCKED is stored with the current tick and kept up to 40 ticks.
        if (exactProbe != null && !liveRequests.isEmpty()) {
            ClearanceRequest request = liveRequests.removeFirst();
            Clearance result = exactProbe.test(request.vehicleId(), request.start(), request.target());
            if (result == Clearance.PENDING) liveRequests.addLast(request);
            else verifiedClearance.put(request, new VerifiedClearance(next.tick(), result));
        }
        while (verifiedClearance.size() > 128) verifiedClearance.remove(verifiedClearance.keySet().iterator().next());
        // While a plan is still running nothing new is submitted, but the probe work above still
        // runs each tick.
        if (pending != null) return;
        if (worker == null) worker = new TrafficCoordinator();
        // Timing, invalidations and verified answers are copied here, so the task does not read
        // these fields while later calls change them.
        TrafficCoordinator planner = worker; long releaseTicks = standoffReleaseTicks;
        long durationTicks = standoffReleaseDuration;
        Set<UUID> rejected = Set.copyOf(invalidated);
        Map<ClearanceRequest, VerifiedClearance> verified = Map.copyOf(verifiedClearance);
        boolean verifyUnknown = exactProbe != null;
        try {
            // invalidated is cleared only after a successful submit; on rejection it is kept for
            // the next tick.
            pending = WORKERS.submit(() -> {
                planner.setStandoffTiming(releaseTicks, durationTicks);
                // The worker coordinator is never asynchronous, so invalidate there really removes
                // its motion and schedules a retry, and its bypass is dropped.
                rejected.forEach(id -> { planner.invalidate(id, next.tick()); planner.bypasses.remove(id); });
                return planner.planSnapshot(next, settings, verified, verifyUnknown);
            }); invalidated.clear();
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Cancels the running plan with interruption, which planSnapshot notices in its bypass loop,
     * and drops published state; a worker coordinator whose plan was cancelled is dropped too, so
     * the next plan starts on a new one, while the async flag remains.
     */
    public void close() {
        if (pending != null && pending.cancel(true)) worker = null; pending = null; snapshot = null; directives = Map.of();
        refuelTargets = Map.of(); liveRequests.clear(); verifiedClearance.clear(); requestedClearance.clear();
    }

    private WorkerFrame planSnapshot(FleetSnapshot next, RouteTrafficPriority.Settings settings) {
        return planSnapshot(next, settings, Map.of(), false);
    }

    /**
     * Runs update with a probe built from survey data, then adjusts the result. The probe answers
     * CLEAR when the survey check passes, BLOCKED for an unknown vehicle or when exact checks are
     * off, a verified answer if one exists, and otherwise PENDING while recording the request for
     * the calling thread.
     */
    private WorkerFrame planSnapshot(FleetSnapshot next, RouteTrafficPriority.Settings settings,
        Map<ClearanceRequest, VerifiedClearance> verified, boolean verifyUnknown) {
        // Rebuilt every plan, so only the requests asked in this frame are returned.
        requestedClearance.clear();
        Map<UUID, Vehicle> fleet = new LinkedHashMap<>(); next.vehicles().forEach(v -> fleet.put(v.participant().vehicleId(), v));
        update(next.tick(), next.vehicles(), settings, (id, start, target) -> {
            FleetSnapshot.Telemetry selected = next.telemetry().get(id); Vehicle vehicle = fleet.get(id);
            if (selected == null || vehicle == null) return Clearance.BLOCKED;
            if (SurveyNavigation.clear(next.surveys().get(id), vehicle.participant().hull(), selected.ownedBodies(),
                start, target, vehicle.participant().expectedSpeed())) return Clearance.CLEAR;
            if (!verifyUnknown) return Clearance.BLOCKED;
            ClearanceRequest request = new ClearanceRequest(id, start, target);
            VerifiedClearance result = verified.get(request);
            if (result != null) return result.clearance();
            requestedClearance.add(request); return Clearance.PENDING;
        });
        // Copy of update's directives that the dock and bypass steps overwrite.
        Map<UUID, Directive> result = new LinkedHashMap<>(directives);
        // Lowest queue sequence of each vehicle that is assigned or committed at a dock.
        Map<UUID, Long> dockPriority = new HashMap<>();
        for (FleetSnapshot.Dock dock : next.docks()) for (FleetSnapshot.QueueEntry entry : dock.queue()) {
            // The smallest sequence across all docks wins; e.g. sequences 7 and 3 give 3.
            if (entry.assigned() || entry.committed()) dockPriority.merge(entry.vehicleId(), entry.sequence(), Math::min);
        }
        // Iterates a copy because entries of result are replaced inside the loop.
        for (Map.Entry<UUID, Directive> entry : new ArrayList<>(result.entrySet())) {
            Directive directive = entry.getValue(); UUID other = directive.traffic().otherVehicleId();
            // Vehicles with no opponent, already managed, or following in the same direction keep
            // their decision.
            if (other == null || directive.managed() || directive.traffic().encounter() == RouteTrafficPriority.Encounter.SAME_DIRECTION) continue;
            long ownPriority = dockPriority.getOrDefault(entry.getKey(), Long.MAX_VALUE);
            long otherPriority = dockPriority.getOrDefault(other, Long.MAX_VALUE);
            // A vehicle without an assigned or committed dock counts as Long.MAX_VALUE, so a
            // docked vehicle always wins against an undocked one; equal priorities and released
            // standoffs keep the original decision. E.g. own 4 against other 2 sets yield true.
            if (ownPriority != otherPriority && !released.containsKey(entry.getKey()) && !released.containsKey(other)) {
                // The vehicle with the later dock sequence yields.
                RouteTrafficPriority.Decision decision = directive.traffic();
                result.put(entry.getKey(), new Directive(new RouteTrafficPriority.Decision(decision.conflict(),
                    ownPriority > otherPriority, other, decision.encounter(), decision.conflictPosition(),
                    decision.distanceToConflict(), decision.otherDistanceToConflict(), decision.routeSeparation(),
                    decision.yieldDistance()), directive.action(), directive.motion()));
            }
        }
        // Refuel dock ids chosen for vehicles low on fuel.
        Map<UUID, UUID> fuelTargets = new LinkedHashMap<>();
        // Corridors already claimed by motions; bypasses planned later must avoid them.
        List<DockTrafficGeometry.Movement> reservations = new ArrayList<>();
        for (Map.Entry<UUID, Directive> entry : result.entrySet()) if (entry.getValue().motion() != null && fleet.containsKey(entry.getKey())) {
            RouteTrafficPriority.Participant participant = fleet.get(entry.getKey()).participant();
            reservations.add(new DockTrafficGeometry.Movement(entry.getKey(), List.of(participant.position(),
                entry.getValue().motion().target()), participant.hull(), 2));
        }
        // Bypasses of vehicles that left the fleet are discarded.
        bypasses.keySet().retainAll(fleet.keySet());
        // Vehicles are planned in dock-priority order, then by id, so earlier ones reserve
        // corridors first and later bypasses must route around them.
        for (Vehicle vehicle : fleet.values().stream().sorted(Comparator
            .<Vehicle>comparingLong(v -> dockPriority.getOrDefault(v.participant().vehicleId(), Long.MAX_VALUE))
            .thenComparing(v -> v.participant().vehicleId())).toList()) {
            // Stops when close cancels the task; the frame is still returned with whatever was
            // planned so far.
            if (Thread.currentThread().isInterrupted()) break;
            UUID id = vehicle.participant().vehicleId(); FleetSnapshot.Telemetry selected = next.telemetry().get(id);
            if (selected == null) continue;
            // A vehicle with finite fuel looks for a refuel dock at a quarter tank or less, or
            // when canReach is false for the straight-line distance to its destination at its
            // expected speed, taken as at least 1.
            if (!selected.fuel().infinite() && (selected.fuel().ratio() <= .25 || !selected.fuel().canReach(
                selected.position().distanceTo(selected.destination()), Math.max(1, vehicle.participant().expectedSpeed()))))
            {
                FleetSnapshot.Dock refuel = SurveyNavigation.refuelingDock(next, id);
                if (refuel != null) fuelTargets.put(id, refuel.id());
            }
            // Immobile, non-reroutable, lane and ground-mode vehicles never bypass and lose any
            // bypass they held.
            if (!vehicle.movable() || !vehicle.reroutable() || vehicle.lane() != null || vehicle.participant().mode() == SablePathfinder.RouteMode.GROUND) {
                bypasses.remove(id); continue;
            }
            Directive directive = result.get(id); if (directive != null && directive.managed()) continue;
            WorldSurvey survey = next.surveys().get(id);
            if (survey == null) continue;
            Bypass current = bypasses.get(id);
            // A bypass is abandoned when ManeuverProgress.stalled reports a stall under a 200-tick
            // limit, or when the vehicle's destination is more than 8 blocks from the one it was
            // planned for.
            if (current != null && (current.progress().stalled(next.tick(), 200)
                || current.destination().distanceTo(selected.destination()) > 8)) {
                bypasses.remove(id); current = null;
            }
            if (current != null) {
                // Waypoints within 2 blocks of the vehicle count as reached and are dropped from
                // the front.
                List<Vec3> remaining = new ArrayList<>(current.points());
                while (!remaining.isEmpty() && selected.position().distanceTo(remaining.getFirst()) <= 2) remaining.removeFirst();
                List<Vec3> moving = new ArrayList<>(); moving.add(selected.position()); moving.addAll(remaining);
                // The bypass continues only while the next waypoint is clear in the survey and the
                // whole remaining path avoids corridors reserved so far; otherwise it is dropped
                // and may be replanned below.
                if (!remaining.isEmpty() && SurveyNavigation.clear(survey, vehicle.participant().hull(),
                    selected.ownedBodies(), selected.position(), remaining.getFirst(),
                    vehicle.participant().expectedSpeed())
                    && SurveyNavigation.reservedClear(id, moving, vehicle.participant().hull(), reservations))
                {
                    current = new Bypass(current.tick(), current.destination(), List.copyOf(remaining),
                        current.progress().advance(next.tick(), ManeuverProgress.remaining(selected.position(), remaining)));
                    bypasses.put(id, current);
                } else { bypasses.remove(id); current = null; }
            }
            // Only a conflict that is not SAME_DIRECTION triggers a new bypass plan.
            boolean conflict = directive != null && directive.traffic().conflict()
                && directive.traffic().encounter() != RouteTrafficPriority.Encounter.SAME_DIRECTION;
            if (current == null && conflict) {
                List<Vec3> points = SurveyNavigation.bypass(survey, vehicle, selected, next.vehicles(),
                    next.minimumCruiseHeight(), reservations);
                // An empty plan means no bypass, and the vehicle keeps update's directive.
                if (!points.isEmpty()) {
                    current = new Bypass(next.tick(), selected.destination(), points,
                        new ManeuverProgress(next.tick(), ManeuverProgress.remaining(selected.position(), points)));
                    bypasses.put(id, current);
                }
            }
            // The directive aims at the first remaining waypoint, with the vehicle clearing for
            // itself and startedTick set to when the bypass was planned; the full path is reserved
            // against vehicles planned after it.
            if (current != null) {
                result.put(id, new Directive(directive == null ? RouteTrafficPriority.Decision.clear() : directive.traffic(),
                    Action.MOVE_ASIDE, new Motion(selected.position(), current.points().getFirst(), id, current.tick())));
                List<Vec3> moving = new ArrayList<>(); moving.add(selected.position()); moving.addAll(current.points());
                reservations.add(new DockTrafficGeometry.Movement(id, moving, vehicle.participant().hull(), 2));
            }
        }
        // laneFollowers here is the set update just computed on this worker coordinator.
        return new WorkerFrame(next.tick(), Map.copyOf(result), laneFollowers, Map.copyOf(fuelTargets),
            List.copyOf(requestedClearance));
    }

    /** Resolves traffic for one tick; repeated calls with the same tick are ignored. */
    public void update(long tick, Collection<Vehicle> input, RouteTrafficPriority.Settings settings, EscapeProbe probe) {
        if (frameTick == tick) return; frameTick = tick;
        // Null vehicles or participants are skipped, and a later vehicle with the same id replaces
        // an earlier one.
        Map<UUID, Vehicle> fleet = new LinkedHashMap<>(); if (input != null) for (Vehicle v : input) if (v != null && v.participant() != null)
            fleet.put(v.participant().vehicleId(), v);
        // Each lane's leader has the most progress; ties go to the smaller vehicle id.
        Map<String, Vehicle> laneLeaders = new HashMap<>();
        // E.g. two vehicles at progress 4 with ids a < b: a leads.
        for (Vehicle vehicle : fleet.values()) if (vehicle.lane() != null) laneLeaders.merge(vehicle.lane().id(), vehicle,
            (first, second) -> first.lane().progress() > second.lane().progress()
                || first.lane().progress() == second.lane().progress()
                && first.participant().vehicleId().compareTo(second.participant().vehicleId()) < 0 ? first : second);
        // Leaders are values of the same map, so the identity test picks out every lane vehicle
        // except its leader.
        Set<UUID> followers = new HashSet<>();
        for (Vehicle vehicle : fleet.values()) if (vehicle.lane() != null && laneLeaders.get(vehicle.lane().id()) != vehicle)
            followers.add(vehicle.participant().vehicleId());
        laneFollowers = Set.copyOf(followers);

        // Followers, immobile vehicles and vehicles in a lane lose their move-aside motions.
        motions.keySet().removeIf(id -> followers.contains(id) || fleet.containsKey(id)
            && (!fleet.get(id).movable() || fleet.get(id).lane() != null));
        // State for vehicles absent this tick is dropped, as are releases whose end tick has been
        // reached.
        progress.keySet().retainAll(fleet.keySet());
        attempts.keySet().retainAll(fleet.keySet()); motionIdx.keySet().retainAll(fleet.keySet()); leaderCooldown.keySet().retainAll(fleet.keySet());
        released.keySet().retainAll(fleet.keySet()); released.values().removeIf(until -> until <= tick);
        for (Map.Entry<UUID, Vehicle> entry : fleet.entrySet()) {
            Vec3 position = entry.getValue().participant().position(); Progress previous = progress.get(entry.getKey());
            // The stationary clock restarts when the vehicle is new, time went backwards, or it
            // moved more than 0.5 blocks from the recorded spot; smaller drift keeps the old
            // since.
            if (previous == null || tick < previous.since || position.distanceToSqr(previous.position) > .25)
                progress.put(entry.getKey(), new Progress(position, tick));
        }
        // Timeouts are applied first, which also removes motions whose vehicle is absent, so the
        // fleet lookup in the next step always finds the vehicle; motions whose target is no
        // longer clear are then dropped.
        releasePassedMotions(fleet, tick);
        motions.entrySet().removeIf(entry -> !escapeClear(fleet.get(entry.getKey()).participant(),
            entry.getValue().target(), entry.getValue().clearingFor(), fleet));
        List<RouteTrafficPriority.Participant> participants = new ArrayList<>();
        for (Map.Entry<UUID, Vehicle> entry : fleet.entrySet()) {
            RouteTrafficPriority.Participant participant = entry.getValue().participant(); Motion motion = motions.get(entry.getKey());
            // A vehicle moving aside is handed to the resolver with its route replaced by a
            // straight line from its position to the motion target.
            if (motion != null) participant = new RouteTrafficPriority.Participant(participant.vehicleId(), participant.position(),
                participant.velocity(), List.of(participant.position(), motion.target()), participant.mode(),
                participant.clearanceRadius(), participant.verticalClearance(), 2, participant.hull());
            participants.add(participant);
        }
        // Standoff releases are applied to the resolver's raw decisions before the lane rules
        // below adjust them.
        Map<UUID, RouteTrafficPriority.Decision> decisions = releaseStandoffs(
            RouteTrafficPriority.resolveFleet(participants, settings), fleet, tick);
        for (Vehicle vehicle : fleet.values()) {
            RouteTrafficPriority.Decision decision = decisions.get(vehicle.participant().vehicleId());
            Vehicle other = decision == null ? null : fleet.get(decision.otherVehicleId());
            // Vehicles in different lanes whose routes DockLaneTraffic.independent reports as
            // independent ignore each other.
            if (vehicle.lane() != null && other != null && other.lane() != null && !vehicle.lane().id().equals(other.lane().id())
                && DockLaneTraffic.independent(vehicle.participant().route(), vehicle.participant().hull(),
                    other.participant().route(), other.participant().hull()))
                decisions.put(vehicle.participant().vehicleId(), RouteTrafficPriority.Decision.clear());
        }
        // A lane leader never yields to a vehicle in its own lane; followers are handled below.
        for (Vehicle leader : laneLeaders.values()) {
            RouteTrafficPriority.Decision decision = decisions.get(leader.participant().vehicleId());
            Vehicle other = decision == null ? null : fleet.get(decision.otherVehicleId());
            if (decision != null && decision.yield() && other != null && other.lane() != null
                && leader.lane().id().equals(other.lane().id()))
                decisions.put(leader.participant().vehicleId(), RouteTrafficPriority.Decision.clear());
        }

        for (Vehicle vehicle : fleet.values()) if (followers.contains(vehicle.participant().vehicleId())) {
            // The obstacle is the nearest vehicle ahead in the same lane, meaning least progress
            // among those ahead, with an equal-progress smaller id counting as ahead; the lane
            // leader is the fallback.
            Vehicle laneObstacle = fleet.values().stream().filter(other -> other != vehicle && other.lane() != null
                && other.lane().id().equals(vehicle.lane().id()) && (other.lane().progress() > vehicle.lane().progress()
                    || other.lane().progress() == vehicle.lane().progress()
                    && other.participant().vehicleId().compareTo(vehicle.participant().vehicleId()) < 0))
                .min(Comparator.comparingDouble(other -> other.lane().progress())).orElse(laneLeaders.get(vehicle.lane().id()));
            // Progress difference minus half of both spans minus 1, floored at 0; e.g. obstacle at
            // 20, vehicle at 10, spans 4 and 2 give 10 - 3 - 1 = 6.
            double gap = Math.max(0, laneObstacle.lane().progress() - vehicle.lane().progress()
                - .5 * (span(laneObstacle.participant().hull()) + span(vehicle.participant().hull())) - 1);
            RouteTrafficPriority.Decision previous = decisions.get(vehicle.participant().vehicleId());
            // The resolver's decision is kept only when it already yields with a yield distance
            // shorter than the gap; otherwise a SAME_DIRECTION yield using the gap as both
            // distances is imposed.
            if (previous == null || !previous.yield() || !(previous.yieldDistance() < gap)) decisions.put(vehicle.participant().vehicleId(),
                new RouteTrafficPriority.Decision(true, true, laneObstacle.participant().vehicleId(),
                    RouteTrafficPriority.Encounter.SAME_DIRECTION, laneObstacle.participant().position(), gap, 0, 0, gap));
        }
        // Every vehicle starts as FOLLOW, and vehicles holding a motion are then set to
        // MOVE_ASIDE.
        Map<UUID, Directive> res = new HashMap<>(); for (UUID id : fleet.keySet()) res.put(id, new Directive(decisions.get(id), Action.FOLLOW, null));
        for (Map.Entry<UUID, Motion> entry : motions.entrySet()) res.put(entry.getKey(), new Directive(decisions.get(entry.getKey()), Action.MOVE_ASIDE, entry.getValue()));
        // Stalled vehicles outside lane queues, non-yielding ones first, each get a search for a vehicle to move aside.
        List<Vehicle> stalled = fleet.values().stream()
            .filter(vehicle -> stalled(vehicle, tick) && !followers.contains(vehicle.participant().vehicleId()))
            .sorted(Comparator.<Vehicle>comparingInt(v -> decisions.get(v.participant().vehicleId()).yield() ? 1 : 0)
                .thenComparing(v -> v.participant().vehicleId())).toList();
        // probeAssigned lets each vehicle be searched for at most one leader per tick.
        List<ProbeRequest> probes = new ArrayList<>();
        Set<UUID> probeAssigned = new HashSet<>();
        for (Vehicle leaderRecord : stalled) {
            UUID leaderId = leaderRecord.participant().vehicleId();
            // Leaders already holding a motion or still in cooldown get no search.
            if (motions.containsKey(leaderId) || leaderCooldown.getOrDefault(leaderId, Long.MIN_VALUE) > tick) continue;
            // Candidates are movable non-lane vehicles that have stayed put for 20 ticks and sit
            // within the leader's route prefix.
            List<Vehicle> candidates = new ArrayList<>(fleet.values().stream().filter(vehicle ->
                !vehicle.participant().vehicleId().equals(leaderId) && vehicle.movable() && vehicle.lane() == null && stationary(vehicle, tick, 20)
                    && blocks(leaderRecord.participant(), vehicle.participant().position(), vehicle.participant().hull())).toList());
            // Any vehicle faster than 0.25 in the leader's path keeps the leader from moving
            // itself.
            boolean approaching = fleet.values().stream().anyMatch(vehicle -> !vehicle.participant().vehicleId().equals(leaderId)
                && vehicle.participant().velocity().length() > .25 && blocks(leaderRecord.participant(),
                vehicle.participant().position(), vehicle.participant().hull()));
            // Exhausted means every candidate's attempt for this leader is still waiting out its
            // retry delay.
            boolean candidatesExhausted = !candidates.isEmpty() && candidates.stream().allMatch(vehicle -> {
                Attempt attempt = attempts.get(vehicle.participant().vehicleId());
                return attempt != null && attempt.leader.equals(leaderId) && attempt.retryTick > tick;
            });
            // With nothing to move aside, or all such attempts waiting to retry, a movable leader may move itself.
            if (leaderRecord.movable() && leaderRecord.reroutable() && leaderRecord.lane() == null && !approaching && (candidates.isEmpty() && !decisions.get(leaderId).yield()
                || candidatesExhausted)) candidates.add(leaderRecord);
            for (Vehicle candidate : candidates) {
                UUID id = candidate.participant().vehicleId(); if (motions.containsKey(id) || !probeAssigned.add(id))
                    continue;
                // True while another vehicle's motion for this leader is still more than 1 block
                // from its target.
                boolean yielded = motions.entrySet().stream().anyMatch(entry -> entry.getValue().clearingFor().equals(leaderId)
                    && fleet.get(entry.getKey()).participant().position().distanceTo(entry.getValue().target()) > 1);
                // Wait while another vehicle is still moving aside for this leader.
                if (yielded) continue;
                Attempt attempt = attempts.get(id);
                // A new attempt begins when none exists, the leader changed, or the candidate
                // drifted more than 1 block from where the search began, resetting its point list
                // and index.
                if (attempt == null || !attempt.leader.equals(leaderId) || attempt.start.distanceTo(candidate.participant().position()) > 1) {
                    attempt = new Attempt(leaderId, candidate.participant().position()); attempts.put(id, attempt);
                }
                if (attempt.retryTick > tick) continue;
                // Escape points are computed once per attempt from its start position and reused
                // until the list is used up.
                if (attempt.candidates == null) attempt.candidates = List.copyOf(candidates(candidate.participant(),
                    leaderRecord.participant(), attempt.start));
                List<Vec3> searchCandidates = attempt.candidates;
                // Points failing the local escapeClear check are skipped without spending a probe,
                // and idx persists so later ticks resume where this one stopped.
                while (attempt.idx < searchCandidates.size() && !escapeClear(candidate.participant(),
                    searchCandidates.get(attempt.idx), leaderId, fleet)) attempt.idx++;
                // When every point fails, the search starts over from the first point 20 ticks
                // later.
                if (attempt.idx >= searchCandidates.size()) { attempt.idx = 0; attempt.candidates = null; attempt.retryTick = tick + 20; continue; }
                probes.add(new ProbeRequest(id, leaderId, searchCandidates.get(attempt.idx), attempt));
            }
        }
        // Only the least recently probed attempt is tested this tick.
        probes.sort(Comparator.comparingLong((ProbeRequest request) -> request.attempt.lastProbeTick)
            .thenComparing(ProbeRequest::id).thenComparing(ProbeRequest::leader));
        // PENDING leaves idx unchanged so the same point is probed on a later tick, BLOCKED moves
        // on to the next point, and CLEAR starts the motion from the attempt's start and discards
        // the attempt.
        if (!probes.isEmpty()) {
            ProbeRequest request = probes.getFirst(); Attempt attempt = request.attempt; attempt.lastProbeTick = tick;
            Clearance probed = probe.test(request.id, attempt.start, request.target);
            if (probed == Clearance.CLEAR) {
                Motion motion = new Motion(attempt.start, request.target, request.leader, tick); motions.put(request.id, motion); motionIdx.put(request.id, attempt.idx);
                res.put(request.id, new Directive(decisions.get(request.id), Action.MOVE_ASIDE, motion)); attempts.remove(request.id);
            } else if (probed == Clearance.BLOCKED) attempt.idx++;
        }
        // While a vehicle moving aside still sits in its leader's path the leader is told to WAIT;
        // self-moves are excluded.
        for (Map.Entry<UUID, Motion> entry : motions.entrySet()) {
            UUID leaderId = entry.getValue().clearingFor(); Vehicle moving = fleet.get(entry.getKey()); Vehicle leader = fleet.get(leaderId);
            if (!entry.getKey().equals(leaderId) && leader != null && moving != null && blocks(leader.participant(), moving.participant().position(), moving.participant().hull()))
                res.put(leaderId, new Directive(decisions.get(leaderId), Action.WAIT, null));
        }
        // Published as one immutable map for this tick.
        directives = Map.copyOf(res);
    }

    /**
     * In async mode the id is only recorded for the next submit. Otherwise the vehicle's motion is
     * removed and a new attempt for the same leader is set at the escape point after the cancelled
     * one, with a retry 4 ticks later.
     */
    public void invalidate(UUID id, long tick) {
        if (asynchronous) { invalidated.add(id); return; }
        Motion old = motions.remove(id);
        if (old != null) { Attempt attempt = new Attempt(old.clearingFor(), old.start()); attempt.idx = motionIdx.getOrDefault(id, 0) + 1; attempt.retryTick = tick + 4; attempts.put(id, attempt); }
    }

    /**
     * Needs the blocked flag plus 20 ticks without moving.
     */
    private boolean stalled(Vehicle vehicle, long tick) { return vehicle.blocked() && stationary(vehicle, tick, 20); }
    /**
     * True after at least the given number of ticks at the same spot with speed under 0.25.
     */
    private boolean stationary(Vehicle vehicle, long tick, long ticks) {
        Progress value = progress.get(vehicle.participant().vehicleId()); return value != null && tick - value.since >= ticks
            && vehicle.participant().velocity().length() < .25;
    }

    /**
     * Ends motions whose vehicle or leader is gone, or whose start tick is in the future. A motion
     * older than 400 ticks, or one whose vehicle has sat still for 80 ticks while more than 1
     * block from its target, is abandoned and gives the leader an 80-tick cooldown.
     */
    private void releasePassedMotions(Map<UUID, Vehicle> fleet, long tick) {
        motions.entrySet().removeIf(entry -> {
            Motion motion = entry.getValue(); Vehicle vehicle = fleet.get(entry.getKey()); Vehicle leader = fleet.get(motion.clearingFor());
            if (vehicle == null || leader == null || tick < motion.startedTick()) return true;
            // Never null here, since update records progress for every fleet vehicle before this
            // call.
            Progress movement = progress.get(entry.getKey());
            if (tick - motion.startedTick() > 400 || tick - movement.since > 80
                && vehicle.participant().position().distanceTo(motion.target()) > 1) {
                leaderCooldown.put(motion.clearingFor(), tick + 80); return true;
            }
            // A self-move ends only once within 0.5 of its target; the checks below apply to
            // vehicles clearing for others.
            if (entry.getKey().equals(motion.clearingFor())) return vehicle.participant().position().distanceTo(motion.target()) <= .5;
            // A fresh move-aside is kept for at least 10 ticks before it can be released.
            if (tick - motion.startedTick() < 10) return false;
            // The move-aside ends as soon as its start position no longer lies in the leader's
            // route.
            if (!blocks(leader.participant(), motion.start(), vehicle.participant().hull())) return true;
            // If the vehicle reached its target but the leader has not moved for over 100 ticks,
            // the motion is released and the leader cooled down for 80 ticks.
            if (vehicle.participant().position().distanceTo(motion.target()) <= 1 && tick - progress.get(motion.clearingFor()).since > 100) {
                leaderCooldown.put(motion.clearingFor(), tick + 80); return true;
            }
            return false;
        });
    }

    /**
     * Tests the hull at position against the leader's route prefix, twice the leader's span long
     * with a minimum of 12; e.g. span 8 gives 16.
     */
    private static boolean blocks(RouteTrafficPriority.Participant leader, Vec3 position, List<AABB> hull) {
        double horizon = Math.max(12, span(leader.hull()) * 2);
        return DockTrafficGeometry.routesConflict(DockTrafficGeometry.routePrefix(leader.route(), horizon),
            leader.hull(), List.of(position), hull);
    }

    /**
     * Local check made before spending a probe: the escape fails if any other vehicle's box stops
     * the straight sweep or the sweep crosses another vehicle's motion path, and the endpoint must
     * lie outside the leader's path. A move of 0.25 or less always passes.
     */
    private boolean escapeClear(RouteTrafficPriority.Participant moving, Vec3 escape, UUID leaderId, Map<UUID, Vehicle> fleet) {
        Vec3 start = moving.position(); Vec3 delta = escape.subtract(start); double distance = delta.length();
        if (distance <= .25) return true; Vec3 direction = delta.scale(1 / distance);
        List<AABB> startHull = moving.hull().stream().map(box -> box.move(start)).toList();
        for (Vehicle vehicle : fleet.values()) {
            RouteTrafficPriority.Participant other = vehicle.participant(); if (other.vehicleId().equals(moving.vehicleId())) continue;
            for (AABB box : other.hull()) {
                AABB obstacle = box.move(other.position()), inflated = obstacle.inflate(.5);
                // A box is passed over when departure from the inflated box is allowed and either
                // departure from the exact box is allowed or the sweep misses it, or when blocker
                // finds nothing against the inflated box.
                if (SubLevelParticleOcclusion.allowsOverlapDeparture(startHull, inflated, direction, distance)
                    && (SubLevelParticleOcclusion.allowsOverlapDeparture(startHull, obstacle, direction, distance)
                    || DockTrafficGeometry.sweptIntersection(start, escape, moving.hull(), other.position(),
                        other.position(), List.of(box), 0).isEmpty())
                    || DockTrafficGeometry.blocker(List.of(start, escape), moving.hull(), List.of(
                        new DockTrafficGeometry.Obstacle(other.vehicleId(), List.of(inflated)))) == null) continue;
                return false;
            }
            Motion coordinated = motions.get(other.vehicleId());
            if (coordinated != null && DockTrafficGeometry.routesConflict(List.of(start, escape), moving.hull(),
                List.of(other.position(), coordinated.target()), other.hull())) return false;
        }
        Vehicle leader = fleet.get(leaderId); return leader != null && !blocks(leader.participant(), escape, moving.hull());
    }

    /**
     * forward points from the leader to its first distinct route point, defaulting to +Z; side is
     * its horizontal perpendicular, flipped when prefersUpperPass is false. Ground vehicles only
     * try backward and forward.
     */
    private static List<Vec3> candidates(RouteTrafficPriority.Participant moving, RouteTrafficPriority.Participant leader, Vec3 start) {
        Vec3 forward = leader.route().stream().skip(1).map(point -> point.subtract(leader.position())).filter(v -> v.lengthSqr() > 1.0E-8)
            .findFirst().orElse(new Vec3(0, 0, 1)).normalize();
        Vec3 side = new Vec3(-forward.z, 0, forward.x);
        side = side.lengthSqr() < 1.0E-8 ? new Vec3(1, 0, 0) : side.normalize();
        if (!RouteTrafficPriority.prefersUpperPass(moving.vehicleId(), leader.vehicleId())) side = side.scale(-1);
        // Base distance is both spans plus 2, clamped to 4..48; e.g. spans 3 and 5 give 10.
        double horizontal = Math.min(48, Math.max(4, span(moving.hull()) + span(leader.hull()) + 2));
        Vec3 up = new Vec3(0, 1, 0);
        List<Vec3> directions = moving.mode() == SablePathfinder.RouteMode.GROUND
            ? List.of(forward.scale(-1), forward)
            : List.of(side, up, side.scale(-1), side.add(up).normalize(), side.scale(-1).add(up).normalize(),
                forward.scale(-1), up.scale(-1), forward);
        List<Vec3> result = new ArrayList<>();
        // Short offsets below the base distance first, then multiples of the base distance.
        Set<Double> distances = new LinkedHashSet<>();
        for (double distance : new double[] { 2, 4, 8 }) if (distance < horizontal) distances.add(distance);
        // With base 10 the distances are 2, 4, 8, 10, 17.5 and 25; each multiple is capped at 64
        // and the set drops repeats.
        for (double factor : new double[] { 1, 1.75, 2.5 }) distances.add(Math.min(64, horizontal * factor));
        // Every direction is tried at one distance before the next larger one, so nearer escapes
        // are probed first.
        for (double distance : distances) for (Vec3 direction : directions) result.add(start.add(direction.scale(distance)));
        // Airborne vehicles also get a straight climb of both hull heights plus 2 as the last
        // point.
        if (moving.mode() != SablePathfinder.RouteMode.GROUND)
            result.add(start.add(up.scale(height(moving.hull()) + height(leader.hull()) + 2)));
        return result;
    }

    /** Temporarily lifts the yield of a blocked vehicle that has waited long enough behind an idle one. */
    private Map<UUID, RouteTrafficPriority.Decision> releaseStandoffs(
        Map<UUID, RouteTrafficPriority.Decision> source, Map<UUID, Vehicle> fleet, long tick
    ) {
        // Released vehicles keep their decision except that yield becomes false.
        Map<UUID, RouteTrafficPriority.Decision> result = new HashMap<>(source);
        for (Map.Entry<UUID, RouteTrafficPriority.Decision> entry : source.entrySet()) {
            UUID id = entry.getKey(); RouteTrafficPriority.Decision decision = entry.getValue();
            if (decision == null || !decision.yield()) continue;
            Vehicle mover = fleet.get(id), other = fleet.get(decision.otherVehicleId());
            // A release starts when the yielding vehicle has been blocked and unmoved for
            // standoffReleaseTicks and its opponent has been unmoved and slow that long; it then
            // lasts standoffReleaseDuration ticks even if the opponent moves. With the defaults:
            // after 60 ticks, lifted until tick + 200.
            if (!released.containsKey(id) && mover != null && other != null && waiting(mover, tick) && idle(other, tick))
                released.put(id, tick + standoffReleaseDuration);
            if (released.containsKey(id)) result.put(id, new RouteTrafficPriority.Decision(decision.conflict(), false,
                decision.otherVehicleId(), decision.encounter(), decision.conflictPosition(),
                decision.distanceToConflict(), decision.otherDistanceToConflict(), decision.routeSeparation(),
                decision.yieldDistance()));
        }
        return result;
    }

    /**
     * Requires the blocked flag but ignores velocity, unlike idle.
     */
    private boolean waiting(Vehicle vehicle, long tick) {
        Progress value = progress.get(vehicle.participant().vehicleId());
        return vehicle.blocked() && value != null && tick - value.since >= standoffReleaseTicks;
    }

    /**
     * Requires the same standoff wait and a speed under 0.25.
     */
    private boolean idle(Vehicle vehicle, long tick) {
        Progress value = progress.get(vehicle.participant().vehicleId());
        return value != null && tick - value.since >= standoffReleaseTicks && vehicle.participant().velocity().length() < .25;
    }

    /**
     * Tallest box in the hull, at least 1.
     */
    private static double height(List<AABB> hull) { double result = 1; for (AABB box : hull) result = Math.max(result, box.getYsize()); return result; }
    /**
     * Largest extent of any box along any axis, at least 1.
     */
    private static double span(List<AABB> hull) {
        double result = 1;
        for (AABB box : hull) result = Math.max(result, Math.max(box.getXsize(), Math.max(box.getYsize(),
            box.getZsize())));
        return result;
    }

    private record ProbeRequest(UUID id, UUID leader, Vec3 target, Attempt attempt) {}
    private record Progress(Vec3 position, long since) {}
    /**
     * Mutable search state: idx indexes candidates, retryTick holds the search back, and
     * lastProbeTick orders probes so the longest-waiting attempt goes first.
     */
    private static final class Attempt {
        private final UUID leader; private final Vec3 start; private int idx; private long retryTick = Long.MIN_VALUE;
        private long lastProbeTick = Long.MIN_VALUE;
        private List<Vec3> candidates;
        private Attempt(UUID leader, Vec3 start) { this.leader = leader; this.start = start; }
    }
}
