/*
 * Holds an immutable view, taken at one tick, of the vehicles, their telemetry, the docks and
 * their queues, and the surveys. Compact constructors copy every collection and tidy numbers that
 * are not finite. `Fuel` converts a distance and speed into ticks to judge range. `resolveQueue`
 * remaps queued vehicle ids onto new ids, and `Dock.congestion` relates queue length to berth
 * count.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import com.solraro.gadgetsandgizmos.lib.hologram.WorldSurvey;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A fleet view of vehicles, telemetry, docks and surveys at one tick. */
public record FleetSnapshot(long tick, List<TrafficCoordinator.Vehicle> vehicles,
        Map<UUID, Telemetry> telemetry, List<Dock> docks, Map<UUID, WorldSurvey> surveys,
        double minimumCruiseHeight) {
    public FleetSnapshot(final long tick, final List<TrafficCoordinator.Vehicle> vehicles,
            final Map<UUID, Telemetry> telemetry, final List<Dock> docks,
            final Map<UUID, WorldSurvey> surveys) {
        // Leaves out the cruise height, which then defaults to 20.
        this(tick, vehicles, telemetry, docks, surveys, 20.0);
    }

    public FleetSnapshot {
        vehicles = List.copyOf(vehicles);
        telemetry = Map.copyOf(telemetry);
        docks = List.copyOf(docks);
        surveys = Map.copyOf(surveys);
        // A NaN or infinite height falls back to 20, and a negative one becomes 0.
        minimumCruiseHeight = Double.isFinite(minimumCruiseHeight)
                ? Math.max(0.0, minimumCruiseHeight) : 20.0;
    }
    public record Fuel(double ratio, double remainingTicks, boolean infinite) {
        public Fuel {
            ratio = Double.isFinite(ratio) ? Math.clamp(ratio, 0.0, 1.0) : 0.0;
            // A NaN remaining time counts as empty, while positive infinity is kept.
            remainingTicks = Double.isNaN(remainingTicks) ? 0.0 : Math.max(0.0, remainingTicks);
        }
        public boolean canReach(final double distance, final double speed) {
            // The fuel ratio must be at least 10%, and 90% of the remaining ticks must cover
            // travel time. That time is the distance divided by speed (floored at 0.05), times 20.
            // At distance 100 and speed 5 this is 400 ticks, so about 445 remaining are needed.
            return infinite || ratio >= 0.10
                    && remainingTicks * 0.9 >= distance / Math.max(0.05, speed) * 20.0;
        }

        public boolean canRefuel(final double distance, final double speed) {
            // A refuel trip uses a 98% margin and has no ratio floor, so a nearly empty tank can
            // still qualify.
            return infinite
                    || remainingTicks * 0.98 >= distance / Math.max(0.05, speed) * 20.0;
        }
    }

    public record Telemetry(Vec3 position, Vec3 velocity, Vec3 heading, Vec3 orientation,
            Vec3 destination, Fuel fuel, Set<UUID> ownedBodies, Set<UUID> refuelingDocks) {
        public Telemetry(final Vec3 position, final Vec3 velocity, final Vec3 heading,
                final Vec3 orientation, final Vec3 destination, final Fuel fuel,
                final Set<UUID> ownedBodies) {
            this(position, velocity, heading, orientation, destination, fuel, ownedBodies, null);
        }

        public Telemetry {
            ownedBodies = Set.copyOf(ownedBodies);
            // A null set of refueling docks stays null and is kept apart from an empty set.
            refuelingDocks = refuelingDocks == null ? null : Set.copyOf(refuelingDocks);
        }
        public double speed() { return velocity.length(); }
    }
    public record QueueEntry(UUID vehicleId, long sequence, long queuedAt, boolean assigned,
            boolean committed) { }

    /** Replaces each queued vehicle id with its mapped id, keeping ids that have no mapping. */
    public static List<QueueEntry> resolveQueue(List<QueueEntry> queue, Map<UUID, UUID> vehicles) {
        return queue.stream().map(entry -> new QueueEntry(
                vehicles.getOrDefault(entry.vehicleId(), entry.vehicleId()), entry.sequence(),
                entry.queuedAt(), entry.assigned(), entry.committed())).toList();
    }

    /** @param geometry Berth geometry, empty when not declared. */
    public record Dock(UUID id, Vec3 position, Vec3 velocity, Vec3 heading,
            Set<String> capabilities, List<QueueEntry> queue, int berths, List<Berth> geometry) {
        public Dock(UUID id, Vec3 position, Vec3 velocity, Vec3 heading,
                Set<String> capabilities, List<QueueEntry> queue, int berths) {
            this(id, position, velocity, heading, capabilities, queue, berths, List.of());
        }

        public Dock {
            capabilities = Set.copyOf(capabilities);
            queue = List.copyOf(queue);
            geometry = List.copyOf(geometry);
        }

        /**
         * Berth counts of zero or below count as one. Three queued vehicles at two berths give
         * 1.5.
         */
        public double congestion() { return (double) queue.size() / Math.max(1, berths); }
    }

    public record Berth(String id, Vec3 position, Vec3 heading, Vec3 up, AABB bounds,
            boolean airborne) { }
}
