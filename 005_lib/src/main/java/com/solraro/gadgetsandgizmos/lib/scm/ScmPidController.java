/*
 * A per-axis PID stage that sits between an automatic controller and optional manual gain
 * overrides. Callers set the tick with beginTick and then call apply per loop and axis. State is
 * keyed by the loop-and-axis name and holds integrals, the last integration tick, the previous
 * error for rate estimates, and the last Sample for telemetry. Gains resolve in layers:
 * externalTuning beats tuning, which beats the automatic value. Replacing either tuning discards
 * accumulated state so old integrals do not carry into new gains.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

public final class ScmPidController {
    public record Sample(double automaticP, double automaticD, double p, double i, double d,
            double error, double output, long tick) {}

    /**
     * Replaced through tuning(), which clears integrals and history but keeps samples for
     * telemetry.
     */
    private ScmPidTuning tuning = new ScmPidTuning();
    /**
     * Replaced only when its values differ, and then every map is reset, including samples.
     */
    private ScmPidTuning externalTuning = new ScmPidTuning();
    private final Map<String, Sample> samples = new LinkedHashMap<>();
    private final Map<String, Double> integrals = new LinkedHashMap<>();
    /**
     * Records the tick at which each key's integral last advanced, so repeated calls within one
     * tick integrate only once.
     */
    private final Map<String, Long> integrated = new LinkedHashMap<>();
    private record History(double error, double rate, long tick) {}

    private final Map<String, History> history = new LinkedHashMap<>();
    /**
     * apply treats calls with an unchanged tick as repeats for both rate estimation and
     * integration.
     */
    private long tick;

    public void beginTick(long tick) { this.tick = tick; }

    public void tuning(ScmPidTuning tuning) {
        this.tuning = Objects.requireNonNull(tuning);
        integrals.clear();
        integrated.clear();
        history.clear();
    }

    public void reset() {
        samples.clear();
        integrals.clear();
        integrated.clear();
        history.clear();
    }

    public void externalTuning(ScmPidTuning tuning) {
        Objects.requireNonNull(tuning);
        if (externalTuning.sameValues(tuning)) return;
        // Round-tripping through a tag stores a separate copy, and entries that fromTag rejects
        // are dropped.
        externalTuning = ScmPidTuning.fromTag(tuning.toTag());
        reset();
    }

    private double resolve(ScmPidTuning.Loop loop, int axis, ScmPidTuning.Gain gain, double automatic) {
        // The local tuning is resolved first and becomes the fallback for the external one.
        return externalTuning.resolve(loop, axis, gain, tuning.resolve(loop, axis, gain, automatic));
    }

    private boolean overridden(ScmPidTuning.Loop loop, int axis) {
        return externalTuning.overridden(loop, axis) || tuning.overridden(loop, axis);
    }

    public Sample sample(ScmPidTuning.Loop loop, int axis) { return samples.get(ScmPidTuning.key(loop, axis)); }

    boolean overridden(ScmPidTuning.Loop loop) {
        for (int axis = 0; axis < 3; axis++) if (overridden(loop, axis)) return true;
        return false;
    }

    /**
     * The scalar error is split onto each nonzero component of axis, and output*component is
     * summed back, so a world axis such as (0,1,0) touches only the y key. The automaticOutput
     * comes back unchanged unless a touched axis has an enabled override. In that case the sum is
     * clamped to [-negativeAuthority, positiveAuthority].
     */
    public double apply(ScmPidTuning.Loop loop, Vec3 axis, double error, double rate, double automaticP,
            double automaticD, double automaticOutput, double negativeAuthority,
            double positiveAuthority, double seconds) {
        double requested = 0;
        boolean override = false;
        for (int idx = 0; idx < 3; idx++) {
            double component = idx == 0 ? axis.x : idx == 1 ? axis.y : axis.z;
            if (Math.abs(component) < 1.0E-8) continue;
            String key = ScmPidTuning.key(loop, idx);
            double componentError = error * component;
            double componentRate = rate * component;
            if (loop == ScmPidTuning.Loop.LINEAR_VELOCITY || loop == ScmPidTuning.Loop.ANGULAR_VELOCITY) {
                // Velocity loops estimate the rate from the error change since the previous tick.
                History prev = history.get(key);
                // The rate is (previous error - current error) / seconds, which is positive while
                // the error shrinks. For example, 2 then 1.5 over 0.05 s gives 10. A repeat call
                // in the same tick reuses the stored rate, and a first call or a gap of more than
                // one tick gives 0.
                componentRate = prev != null && tick - prev.tick <= 1
                        ? prev.tick == tick ? prev.rate : (prev.error - componentError) / seconds : 0;
                history.put(key, new History(componentError, componentRate, tick));
            }
            double p = resolve(loop, idx, ScmPidTuning.Gain.P, automaticP);
            double i = resolve(loop, idx, ScmPidTuning.Gain.I, 0);
            double d = resolve(loop, idx, ScmPidTuning.Gain.D, automaticD);
            double integral = i == 0 ? 0 : integrals.getOrDefault(key, 0.0);
            if (i > 0 && integrated.getOrDefault(key, Long.MIN_VALUE) != tick) {
                // The bound keeps i*integral within the larger authority. For example, an
                // authority of 10 with i = 2 limits the integral to [-5, 5].
                double bound = Math.max(positiveAuthority, negativeAuthority) / i;
                double next = Math.clamp(integral + error * component * seconds, -bound, bound);
                double demand = p * componentError - d * componentRate + i * next;
                // The advanced integral is kept only if the resulting demand fits within the
                // larger authority or its sign opposes the error. Otherwise the old value is
                // written back unchanged.
                if (Math.abs(demand) <= Math.max(positiveAuthority, negativeAuthority)
                        || demand * error * component < 0) integral = next;
                integrals.put(key, integral);
                integrated.put(key, tick);
            }
            boolean manual = overridden(loop, idx);
            override |= manual;
            // Manual output uses componentRate, which for velocity loops is the estimated rate
            // rather than the caller's rate argument.
            double output = manual ? p * componentError + i * integral - d * componentRate
                    : automaticOutput * component;
            requested += output * component;
            samples.put(key, new Sample(automaticP, automaticD, p, i, d, error * component, output, tick));
        }
        // Once any axis is overridden, non-overridden axes contribute automaticOutput*component²
        // to the clamped sum.
        return override ? Math.clamp(requested, -negativeAuthority, positiveAuthority) : automaticOutput;
    }

    public CompoundTag telemetry() {
        CompoundTag tag = new CompoundTag();
        samples.forEach((key, sample) -> {
            CompoundTag data = new CompoundTag();
            data.putDouble("LiveP", sample.automaticP());
            data.putDouble("LiveI", 0);
            data.putDouble("LiveD", sample.automaticD());
            data.putDouble("P", sample.p());
            data.putDouble("I", sample.i());
            data.putDouble("D", sample.d());
            data.putDouble("Error", sample.error());
            data.putDouble("Output", sample.output());
            data.putLong("Tick", sample.tick());
            // A sample counts as active when it was produced this tick or the previous one.
            data.putBoolean("Active", tick - sample.tick() <= 1);
            tag.put(key, data);
        });
        return tag;
    }

}
