/*
 * Translates the saved settings of flight control blocks into PID gains on an ScmPidTuning, keyed
 * by loop, body axis and gain. The append method picks a handler by block name. Each handler reads
 * kp and kd pairs by key and maps world axes into the body frame with mappedAxis. The pairs then
 * go to gains, which writes a gain only when that slot is not yet configured, so whichever block
 * is appended first keeps its values.
 */
package com.solraro.gadgetsandgizmos.lib.compat.flightcontrol;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.scm.ScmOrientation;
import com.solraro.gadgetsandgizmos.lib.scm.ScmPidTuning;

import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** Maps Flight Control block settings onto SCM PID tuning. */
public final class FlightControlScmTuning {
    private FlightControlScmTuning() { }

    /**
     * Lists the block names that append has a handler for; append ignores any other name.
     */
    public static boolean supports(String block) {
        return switch (block) {
            case "attitude_hold", "altitude_hold", "velocity_coupler", "angular_velocity_coupler",
                    "mouse_flight_controller", "creative_flight_control_computer" -> true;
            default -> false;
        };
    }

    public static void append(ScmPidTuning result, String block, Map<String, GraphValue> values, ScmOrientation frame) {
        // Missing booleans default to false, so a block without a true enabled value contributes
        // nothing.
        if (!enabled(values, "enabled")) return;
        switch (block) {
            // Mode level_no_yaw skips the yaw axis. Any mode other than off, including a missing
            // one, turns attitude gains on.
            case "attitude_hold" -> attitude(result, values, frame, "",
                    "level_no_yaw".equals(text(values, "mode")), !"off".equals(text(values, "mode")));
            case "altitude_hold" -> altitude(result, values, "");
            case "velocity_coupler" -> velocity(result, values, frame, "", ScmPidTuning.Loop.LINEAR_VELOCITY);
            case "angular_velocity_coupler" -> velocity(result, values, frame, "", ScmPidTuning.Loop.ANGULAR_VELOCITY);
            case "mouse_flight_controller" -> {
                String[] axes = { "pitch", "yaw", "roll" };
                for (int axis = 0; axis < 3; axis++) {
                    angular(result, mappedAxis(frame, axis), values, axes[axis] + "_kp", axes[axis] + "_kd");
                }
            }
            case "creative_flight_control_computer" -> {
                // A missing attitude_mode reads as 0.0 and is therefore treated as level-no-yaw.
                attitude(result, values, frame, "attitude_", number(values, "attitude_mode") == 0.0,
                        enabled(values, "attitude_default_enabled"));
                if (enabled(values, "altitude_default_enabled")) altitude(result, values, "altitude_");
                if (enabled(values, "velocity_default_enabled")) {
                    velocity(result, values, frame, "velocity_", ScmPidTuning.Loop.LINEAR_VELOCITY);
                }
                if (enabled(values, "angular_default_enabled")) {
                    velocity(result, values, frame, "angular_", ScmPidTuning.Loop.ANGULAR_VELOCITY);
                }
            }
            default -> { }
        }
    }

    private static void attitude(ScmPidTuning result, Map<String, GraphValue> values, ScmOrientation frame,
            String prefix, boolean levelNoYaw, boolean enabled) {
        if (!enabled) return;
        for (int axis = 0; axis < 3; axis++) {
            if (axis == 1 && levelNoYaw) continue;
            angular(result, mappedAxis(frame, axis), values, prefix + "kp", prefix + "kd");
        }
    }

    private static void angular(ScmPidTuning result, int axis, Map<String, GraphValue> values, String p, String d) {
        // The same kp and kd pair feeds both the angular position loop and the angular recovery
        // loop.
        gains(result, ScmPidTuning.Loop.ANGULAR_POSITION, axis, values, p, d);
        gains(result, ScmPidTuning.Loop.ANGULAR_RECOVERY, axis, values, p, d);
    }

    private static void altitude(ScmPidTuning result, Map<String, GraphValue> values, String prefix) {
        // Altitude always tunes axis 1 directly, without mapping through the orientation frame.
        gains(result, ScmPidTuning.Loop.LINEAR_POSITION, 1, values, prefix + "kp", prefix + "kd");
        gains(result, ScmPidTuning.Loop.LINEAR_RECOVERY, 1, values, prefix + "kp", prefix + "kd");
    }

    private static void velocity(ScmPidTuning result, Map<String, GraphValue> values, ScmOrientation frame,
            String prefix, ScmPidTuning.Loop loop) {
        for (int axis = 0; axis < 3; axis++) {
            // Keys are the prefix plus kp_ or kd_ and the axis letter, such as velocity_kp_y for
            // axis 1.
            gains(result, loop, mappedAxis(frame, axis), values, prefix + "kp_" + "xyz".charAt(axis),
                    prefix + "kd_" + "xyz".charAt(axis));
        }
    }

    private static int mappedAxis(ScmOrientation frame, int axis) {
        // Expresses a world unit axis in body coordinates and returns the body component whose
        // magnitude exceeds 0.5, falling back to 2. For example, if the world x axis comes back as
        // (0, 0, -1), axis 0 maps to body axis 2.
        Vec3 direction = frame.toBody(axis == 0 ? new Vec3(1.0, 0.0, 0.0)
                : axis == 1 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(0.0, 0.0, 1.0));
        return Math.abs(direction.x) > 0.5 ? 0 : Math.abs(direction.y) > 0.5 ? 1 : 2;
    }

    private static void gains(ScmPidTuning result, ScmPidTuning.Loop loop, int axis,
            Map<String, GraphValue> values, String p, String d) {
        // Both keys must be present, and both gains must be finite and between 0 and 1,000,000
        // inclusive. Otherwise the whole pair is skipped.
        if (!values.containsKey(p) || !values.containsKey(d)) return;
        double kp = number(values, p), kd = number(values, d);
        if (!Double.isFinite(kp) || !Double.isFinite(kd) || kp < 0.0 || kd < 0.0 || kp > 1_000_000 || kd > 1_000_000) {
            return;
        }
        if (!result.configured(loop, axis, ScmPidTuning.Gain.P)) result.set(loop, axis, ScmPidTuning.Gain.P, true, kp);
        if (!result.configured(loop, axis, ScmPidTuning.Gain.D)) result.set(loop, axis, ScmPidTuning.Gain.D, true, kd);
    }

    private static boolean enabled(Map<String, GraphValue> values, String key) {
        return values.getOrDefault(key, GraphValue.bool(false)).asBoolean();
    }

    private static double number(Map<String, GraphValue> values, String key) {
        return values.getOrDefault(key, GraphValue.number(0.0)).asNumber();
    }

    private static String text(Map<String, GraphValue> values, String key) {
        return values.getOrDefault(key, GraphValue.string("")).asString();
    }
}
