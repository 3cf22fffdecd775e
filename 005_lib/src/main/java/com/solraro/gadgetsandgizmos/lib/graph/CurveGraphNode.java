/*
 * Implements a curve node whose settings live in an NBT tag: a curve type, per-port defaults and a
 * list of X/Y points. initialize fills in missing settings, and synchronizeModes keeps the
 * reset-on-pulse and reverse flags mutually exclusive. Immutable Playback values carry the
 * animation between ticks: pulse starts a run, advance steps progress toward the target, and
 * evaluate maps progress through the curve. sample and mapValue then scale the curve output into a
 * numeric range.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;

public final class CurveGraphNode {
    public static final double DEFAULT_MINIMUM = 0D;
    public static final double DEFAULT_MAXIMUM = 1D;
    public static final double DEFAULT_SPEED = 0.1D;
    public static final String RESET_ON_PULSE = "reset_on_pulse";
    public static final String REVERSE = "reverse";
    /**
     * Progress 0 and target 0, so the idle playback is not moving.
     */
    public static final Playback IDLE = new Playback(0D, 0D, false, false);

    private CurveGraphNode() {}

    public static GraphNodeDefinition definition(String nodeType) {
        return new GraphNodeDefinition(nodeType, "math",
                GraphPortOrder.ports("exec", "exec", "value", "number",
                        "min", "number", "max", "number",
                        "speed", "number", RESET_ON_PULSE, "boolean",
                        REVERSE, "boolean"),
                GraphPortOrder.ports("exec", "exec", "value", "number"), true);
    }

    /**
     * Fills only what is missing: CurveType becomes linear if blank, port defaults are added only
     * where no compound exists, and the points default to (0,0) and (1,1), which is an identity
     * curve.
     */
    public static void initialize(CompoundTag data) {
        if (data.getString("CurveType").isBlank()) {
            data.putString("CurveType", "linear");
        }
        CompoundTag defaults = data.getCompound("Defaults");
        putDefault(defaults, "value", "number", 1D);
        putDefault(defaults, "min", "number", DEFAULT_MINIMUM);
        putDefault(defaults, "max", "number", DEFAULT_MAXIMUM);
        putDefault(defaults, "speed", "number", DEFAULT_SPEED);
        putDefault(defaults, RESET_ON_PULSE, "boolean", false);
        putDefault(defaults, REVERSE, "boolean", false);
        // getCompound hands back a new empty tag when Defaults is absent, so the tag is written
        // back to keep the filled defaults.
        data.put("Defaults", defaults);
        if (!data.contains("Points", Tag.TAG_LIST)) {
            var points = new ListTag();
            for (var index = 0; index < 2; index++) {
                var point = new CompoundTag();
                point.putDouble("X", index);
                point.putDouble("Y", index);
                points.add(point);
            }
            data.put("Points", points);
        }
    }

    /// Enabling one of the two curve modes turns the other one off.
    public static String synchronizeModes(CompoundTag data, String changedPort) {
        // && binds tighter than ||, so this returns "" either when the port is neither mode or
        // when the mode was just turned off. Otherwise it returns the name of the port it cleared.
        if (!RESET_ON_PULSE.equals(changedPort) && !REVERSE.equals(changedPort)
                || !GraphInputDefaults.booleanValue(data, changedPort, false)) {
            return "";
        }
        String other = REVERSE.equals(changedPort) ? RESET_ON_PULSE : REVERSE;
        CompoundTag defaults = data.getCompound("Defaults");
        // Removal must come first, because putDefault leaves an existing entry untouched and the
        // other flag would otherwise stay true.
        defaults.remove(other);
        putDefault(defaults, other, "boolean", false);
        data.put("Defaults", defaults);
        return other;
    }

    /// Starts playback toward the target; in reverse mode consecutive pulses alternate direction.
    public static Playback pulse(Playback playback, double target, boolean resetOnPulse, boolean reverse) {
        var current = playback == null ? IDLE : playback;
        // A reset to 0 happens only outside reverse mode; in reverse mode the progress is kept, so
        // the run turns back from wherever it is.
        var shouldReset = resetOnPulse && !reverse;
        // Direction flips only when the previous playback was a forward run in reverse mode.
        // Starting from IDLE with reverse on: the first pulse goes forward to the target, the next
        // goes backward to 0, and the third goes forward again.
        var forward = !reverse || !current.reverse() || !current.forward();
        return new Playback(shouldReset ? 0D : current.progress(), reverse && !forward ? 0D : target, reverse, forward);
    }

    public static Playback advance(Playback playback, double speed) {
        var current = playback == null ? IDLE : playback;
        // A negative speed uses its magnitude; NaN or infinite speed gives rate 0, so progress
        // stays where it is.
        var rate = Double.isFinite(speed) ? Math.abs(speed) : 0D;
        return new Playback(GraphTransitions.approach(current.progress(), current.target(), rate),
                current.target(), current.reverse(), current.forward());
    }

    public static double evaluate(CompoundTag data, double input) {
        // Inputs are clamped to 0..1; without points they pass through unchanged.
        var value = progress(input, 0D);
        var points = data.getList("Points", Tag.TAG_COMPOUND);
        if (points.isEmpty()) return value;
        var first = points.getCompound(0);
        // Points are expected in ascending X order; inputs at or below the first X return the
        // first Y.
        if (value <= first.getDouble("X")) return first.getDouble("Y");
        for (var index = 1; index < points.size(); index++) {
            var previous = points.getCompound(index - 1);
            var next = points.getCompound(index);
            // Skips every segment that ends before the value, so the first segment with next X >=
            // value is used.
            if (value > next.getDouble("X")) continue;
            var span = next.getDouble("X") - previous.getDouble("X");
            // A zero-width segment gives progress 0, which yields the previous Y.
            var progress = span == 0D ? 0D : (value - previous.getDouble("X")) / span;
            // Any curve type other than "bezier" interpolates linearly; with points (0,0) and
            // (1,1), an input of 0.25 returns 0.25.
            if (!"bezier".equals(data.getString("CurveType"))) {
                return Mth.lerp(progress, previous.getDouble("Y"), next.getDouble("Y"));
            }
            // Bezier mode is a cubic Hermite segment whose end tangents come from neighbouring
            // slopes, scaled by span. At the ends the neighbour index is clamped, so before can be
            // previous itself and after can be next. The result is clamped to 0..1.
            var before = points.getCompound(Math.max(0, index - 2));
            var after = points.getCompound(Math.min(points.size() - 1, index + 1));
            var squared = progress * progress;
            var cubed = squared * progress;
            return Mth.clamp((2D * cubed - 3D * squared + 1D) * previous.getDouble("Y")
                    + (cubed - 2D * squared + progress) * slope(before, next) * span
                    + (-2D * cubed + 3D * squared) * next.getDouble("Y")
                    + (cubed - squared) * slope(previous, after) * span, 0D, 1D);
        }
        // Inputs beyond the last X return the last Y.
        return points.getCompound(points.size() - 1).getDouble("Y");
    }

    public static double sample(CompoundTag data, double input, double minimum, double maximum) {
        // Non-finite bounds fall back to the defaults before mixing.
        var first = finiteOrDefault(minimum, DEFAULT_MINIMUM);
        var second = finiteOrDefault(maximum, DEFAULT_MAXIMUM);
        // Reversed bounds are reordered, so a minimum of 5 and a maximum of 1 behave the same as
        // 1..5.
        var lower = Math.min(first, second);
        var upper = Math.max(first, second);
        // The curve output, always in 0..1, is passed to GraphTransitions.interpolate over
        // lower..upper.
        return GraphTransitions.interpolate(lower, upper, evaluate(data, input));
    }

    public static double mapValue(CompoundTag data, double fallback, double value, double minimum, double maximum) {
        var first = finiteOrDefault(minimum, DEFAULT_MINIMUM);
        var second = finiteOrDefault(maximum, DEFAULT_MAXIMUM);
        var lower = Math.min(first, second);
        var upper = Math.max(first, second);
        // The curve is evaluated at fallback, not at value. value, clamped into [lower, upper]
        // with non-finite treated as upper, becomes the top of the output range. For bounds 0..10
        // with value 4, the curve result is interpolated over 0..4.
        return sample(data, fallback, lower, Mth.clamp(finiteOrDefault(value, upper), lower, upper));
    }

    public record Playback(double progress, double target, boolean reverse, boolean forward) {
        /**
         * Non-finite progress becomes 0 and non-finite target becomes 1; both are clamped to 0..1.
         */
        public Playback {
            progress = CurveGraphNode.progress(progress, 0D);
            target = CurveGraphNode.progress(target, 1D);
        }

        public boolean moving() {
            // Movement ends only when progress exactly equals target.
            return progress != target;
        }
    }

    private static double progress(double value, double fallback) {
        return Mth.clamp(finiteOrDefault(value, fallback), 0D, 1D);
    }

    private static double finiteOrDefault(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static double slope(CompoundTag first, CompoundTag second) {
        var span = second.getDouble("X") - first.getDouble("X");
        return span == 0D ? 0D
                : (second.getDouble("Y") - first.getDouble("Y")) / span;
    }

    /**
     * Existing compound entries are left untouched. Numbers are stored as doubles, and any other
     * value is stored as a boolean that is true only for Boolean.TRUE.
     */
    private static void putDefault(CompoundTag defaults, String port, String type, Object value) {
        if (defaults.contains(port, Tag.TAG_COMPOUND)) return;
        var entry = new CompoundTag();
        var payload = new CompoundTag();
        entry.putString("Type", type);
        if (value instanceof Number number) payload.putDouble("Value", number.doubleValue());
        else payload.putBoolean("Value", Boolean.TRUE.equals(value));
        entry.put("Payload", payload);
        defaults.put(port, entry);
    }
}
