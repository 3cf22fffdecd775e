/*
 * Computes where a terrain-following flyer should aim next and how fast it may go. Callers pass a
 * Motion snapshot; lookahead and surveyWidth decide how much terrain to sample, and
 * planWithHeights walks the course in 2-block steps up to that horizon. At each step it asks a
 * height function about every hull box moved to that spot, raising the target altitude and
 * lowering the speed limit wherever terrain lies ahead. The result is a Guidance: a target point,
 * a speed cap, the horizon used, whether every sample was known, and whether terrain shaped the
 * answer.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import com.solraro.gadgetsandgizmos.lib.hologram.WorldSurvey;
import com.solraro.gadgetsandgizmos.lib.scm.ScmSpeedControl;

import java.util.List;
import java.util.function.ToDoubleFunction;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pure terrain-relative route guidance calculations. */
public final class TerrainFlightNavigation {
    private TerrainFlightNavigation() {}

    /**
     * Kinematic inputs for planning; the compact constructor below turns a null velocity into zero
     * and every non-finite or negative magnitude into 0.0, so later arithmetic never sees NaN from
     * these fields.
     */
    public record Motion(Vec3 velocity, double speed, double climbAcceleration,
                         double verticalBrakingAcceleration, double brakingAcceleration) {
        public Motion {
            velocity = velocity == null ? Vec3.ZERO : velocity;
            speed = positive(speed);
            climbAcceleration = positive(climbAcceleration);
            verticalBrakingAcceleration = positive(verticalBrakingAcceleration);
            brakingAcceleration = positive(brakingAcceleration);
        }
    }

    public record Guidance(Vec3 target, double speedLimit, double lookahead, boolean complete, boolean terrainFollowing) {}

    /**
     * Horizon distance: cruise for two seconds plus the climb time (capped at 12) over at least 4
     * blocks of clearance, then add the braking distance v²/2a. Example: speed 10, clearance 4,
     * climb acceleration 2 from rest, braking 5 gives climb 2 s, braking 10, so 10·4+10 = 50,
     * inside the 32–192 clamp.
     */
    public static double lookahead(Motion motion, double clearance) {
        var speed = Math.max(motion.speed(), Math.hypot(motion.velocity().x, motion.velocity().z));
        var climb = climbSeconds(Math.max(4.0, positive(clearance)), motion);
        var braking = speed * speed / (2.0 * Math.max(0.05, motion.brakingAcceleration()));
        return Math.clamp(speed * (2.0 + Math.min(12.0, climb)) + braking, 32.0, 192.0);
    }

    /**
     * Hull reach is the largest absolute X or Z of any box, so hull boxes are taken as offsets
     * from the craft. Example: lookahead 50 and reach 3 give ceil(69/16) = 5, so the width is 11,
     * kept odd and within 9–31 in units of 16 blocks.
     */
    public static int surveyWidth(Motion motion, double clearance, List<AABB> hull) {
        var radius = 0.0;
        for (var box : hull) {
            radius = Math.max(radius, Math.max(Math.max(Math.abs(box.minX), Math.abs(box.maxX)),
                    Math.max(Math.abs(box.minZ), Math.abs(box.maxZ))));
        }
        var half = (int) Math.ceil((lookahead(motion, clearance) + radius + 16.0) / 16.0);
        return Math.min(31, Math.max(9, half * 2 + 1));
    }

    public static Guidance plan(WorldSurvey survey, Vec3 start, Vec3 destination, List<AABB> hull, Motion motion,
                                double clearance, double releaseDistance) {
        return planWithHeights(survey == null ? null : survey::terrainHeight, start, destination, hull, motion,
                clearance, releaseDistance);
    }

    /**
     * A null height function, a null hull or an empty hull yields a zero-speed hold at the start;
     * an unknown sample is signalled by a non-finite height.
     */
    public static Guidance planWithHeights(ToDoubleFunction<AABB> heights, Vec3 start, Vec3 destination,
                                           List<AABB> hull, Motion motion, double clearance, double releaseDistance) {
        var horizon = lookahead(motion, clearance);
        if (heights == null || hull == null || hull.isEmpty()) return new Guidance(start, 0.0, horizon, false, false);
        var horizontal = new Vec3(destination.x - start.x, 0.0, destination.z - start.z);
        var length = horizontal.length();
        // Already above the destination in XZ: report completion at full speed and leave vertical
        // settling to the caller.
        if (length <= 1.0e-6) return new Guidance(destination, motion.speed(), horizon, true, false);
        var direction = horizontal.scale(1.0 / length);
        var distance = Math.min(horizon, length);
        // Horizontal distance from the start at which the next target is placed.
        var levelTravel = Math.min(distance, Math.max(8.0,
                Math.min(64.0, Math.max(motion.speed(), Math.hypot(motion.velocity().x, motion.velocity().z)))));
        // Straight-line altitude at levelTravel; terrain can only raise it.
        var levelY = start.y + (destination.y - start.y) * levelTravel / length;
        var altitude = levelY;
        // Only when the destination lies past the horizon is speed capped so the craft could still
        // stop within the sampled distance.
        var speedLimit = length > horizon
                ? Math.min(motion.speed(), ScmSpeedControl.stoppingSpeed(distance, 0.25, 2.0,
                Math.max(0.05, motion.brakingAcceleration())))
                : motion.speed();
        var complete = true;
        var measured = false;
        var requestsClimb = false;
        double traveled = 0.0;
        // Sample the terrain under the hull every 2 blocks along the course up to the horizon.
        while (true) {
            var position = start.add(direction.scale(traveled));
            // Clearance fades linearly over the last releaseDistance blocks so the craft can
            // descend onto the destination; clearance 4, release 20 and 10 blocks left give a
            // margin of 2.
            var margin = positive(clearance)
                    * Math.clamp((length - traveled) / Math.max(1.0, releaseDistance), 0.0, 1.0);
            var requestedY = Double.NEGATIVE_INFINITY;
            var physicalY = Double.NEGATIVE_INFINITY;
            for (var box : hull) {
                var height = heights.applyAsDouble(box.move(position));
                if (!Double.isFinite(height)) {
                    complete = false;
                    break;
                }
                // requestedY is the craft height that puts every box's bottom margin above its
                // terrain; physicalY uses at most 0.25 of margin and measures the rise that is
                // truly required.
                requestedY = Math.max(requestedY, height + margin - box.minY);
                physicalY = Math.max(physicalY, height + Math.min(0.25, margin) - box.minY);
            }
            if (!complete) {
                // Terrain past this point is unknown, so the cap lets the craft stop 2 blocks
                // before the first unsampled position.
                speedLimit = Math.min(speedLimit, ScmSpeedControl.stoppingSpeed(
                        Math.max(0.0, traveled - 2.0), 0.25, 2.0, Math.max(0.05, motion.brakingAcceleration())));
                break;
            }
            measured = true;
            altitude = Math.max(altitude, requestedY);
            // deficit is how far the hull must rise from its current height; the craft is slowed
            // so it needs at least the climb time plus one second to reach this sample.
            var deficit = physicalY - start.y;
            if (deficit > 0.05) {
                requestsClimb = true;
                var seconds = climbSeconds(deficit, motion);
                speedLimit = Math.min(speedLimit, approachSpeed(motion, traveled, Math.max(1.0, seconds + 1.0)));
            }
            // The sample at exactly distance is always taken, since traveled is clamped to it.
            if (traveled >= distance) break;
            traveled = Math.min(distance, traveled + 2.0);
        }
        // Reached only when the very first sample was unknown.
        if (!measured) return new Guidance(start, 0.0, horizon, false, false);
        // A climb is needed but the motion cannot climb or brake vertically: hold position.
        if (requestsClimb && (motion.climbAcceleration() <= 1.0e-8
                || motion.verticalBrakingAcceleration() <= 1.0e-8)) {
            return new Guidance(start, 0.0, horizon, complete, true);
        }
        // Below 0.5 the craft is nearly stopped by a required climb, so it rises straight up and
        // its speed is capped by the vertical stopping distance to the new altitude.
        var verticalAvoidance = requestsClimb && speedLimit < 0.5;
        var target = verticalAvoidance ? new Vec3(start.x, altitude, start.z)
                : new Vec3(start.x + direction.x * levelTravel, altitude, start.z + direction.z * levelTravel);
        if (verticalAvoidance) {
            speedLimit = Math.min(motion.speed(), ScmSpeedControl.stoppingSpeed(
                    altitude - start.y, 0.05, 0.5, Math.max(0.05, motion.verticalBrakingAcceleration())));
        } else {
            // The speed cap limits horizontal progress; dividing by the horizontal share of the
            // slanted path keeps that progress. Example: 20 horizontal and 15 up gives 25,
            // fraction 0.8, so a cap of 8 becomes 10.
            var travelDistance = target.distanceTo(start);
            var fraction = levelTravel / Math.max(levelTravel, travelDistance);
            speedLimit = Math.min(motion.speed(), speedLimit / Math.max(1.0e-6, fraction));
        }
        // terrainFollowing is also set when no climb was requested but terrain lifted the target
        // more than 0.25 above the straight line.
        return new Guidance(target, speedLimit, horizon, complete,
                requestsClimb || altitude > levelY + 0.25);
    }

    /**
     * Solves rise = v·t + a·t²/2 for t from the current vertical velocity, then adds the time to
     * brake any remaining upward speed; infinite when the craft cannot climb.
     */
    private static double climbSeconds(double rise, Motion motion) {
        if (motion.climbAcceleration() <= 1.0e-8) return Double.POSITIVE_INFINITY;
        var current = motion.velocity().y;
        var acceleration = motion.climbAcceleration();
        var accelerate = (Math.sqrt(current * current + 2.0 * acceleration * rise) - current) / acceleration;
        return accelerate + Math.max(0.0, current) / Math.max(0.05, motion.verticalBrakingAcceleration());
    }

    /**
     * Bisects 24 times for the highest speed such that braking from the current horizontal speed
     * to it and then holding it for the given seconds covers no more than the distance left. The
     * distance covered in 0.35 seconds at the current speed is held back first, and speeding up is
     * not modelled.
     */
    private static double approachSpeed(Motion motion, double remaining, double seconds) {
        var actual = Math.hypot(motion.velocity().x, motion.velocity().z);
        var usable = Math.max(0.0, remaining - actual * 0.35);
        var low = 0.0;
        var high = Math.min(motion.speed(), usable / seconds);
        var braking = Math.max(0.05, motion.brakingAcceleration());
        for (var index = 0; index < 24; index++) {
            var candidate = (low + high) * 0.5;
            var reduction = Math.min(seconds, Math.max(0.0, actual - candidate) / braking);
            var distance = actual * reduction - braking * reduction * reduction * 0.5
                    + candidate * (seconds - reduction);
            if (distance <= usable) low = candidate;
            else high = candidate;
        }
        return low;
    }

    /**
     * Non-finite values and negatives both become 0.0.
     */
    private static double positive(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }
}
