/*
 * Adapts a volume-based lift source to the probe interface by turning a control value from 0 to 1
 * into a target volume. Each method pulls a fresh Sample from the Source, so force and readings
 * reflect its state at call time. apply does nothing while the source is unavailable.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public final class ScmBuoyancyControl implements ScmControlProbe {
    private final String adapterId;
    private final Source source;

    public ScmBuoyancyControl(String adapterId, Source source) {
        this.adapterId = Objects.requireNonNull(adapterId, "adapterId");
        this.source = Objects.requireNonNull(source, "source");
    }

    @Override
    public String adapterId() {
        return adapterId;
    }

    @Override
    public String displayName() {
        return "Balloon lift";
    }

    @Override
    public boolean suppressesFallbackProbes() {
        return true;
    }

    @Override
    public boolean hasForceModel() {
        return true;
    }

    @Override
    public double minControl() {
        return 0.0;
    }

    @Override
    public double maxControl() {
        return 1.0;
    }

    @Override
    public boolean isAvailable() {
        return source.isAvailable();
    }

    @Override
    public double responseTimeSeconds() {
        return positive(source.responseTimeSeconds());
    }

    @Override
    public void restore() {
        source.restore();
    }

    @Override
    public double maximumForce() {
        Sample sample = source.sample();
        return sample.availableVolume() * sample.forcePerVolume();
    }

    @Override
    public void apply(double control) {
        if (!source.isAvailable()) {
            return;
        }
        // A NaN or infinite control becomes 0, and other values are clamped to 0..1; for example,
        // 1.5 with availableVolume 8 requests volume 8.
        double normalized = Double.isFinite(control)
                ? Math.clamp(control, 0.0, 1.0)
                : 0.0;
        Sample sample = source.sample();
        source.applyVolume(normalized * sample.availableVolume());
    }

    @Override
    public Reading read() {
        Sample sample = source.sample();
        double force = sample.currentVolume() * sample.forcePerVolume();
        // Force is current volume times force per volume, so 2 × 3 gives 6. The first Reading
        // value is always 0, and the flag is true only when some force is produced.
        return new Reading(0.0, force, force > 0.0);
    }

    @Override
    public Vec3 localEffectDirection() {
        return source.sample().localDirection();
    }

    @Override
    public Vec3 localEffectPosition() {
        return source.sample().localPosition();
    }

    public interface Source {
        Sample sample();

        void applyVolume(double targetVolume);

        void restore();

        boolean isAvailable();

        default double responseTimeSeconds() {
            return 0.0;
        }
    }

    public record Sample(double availableVolume, double currentVolume, double forcePerVolume,
                         Vec3 localDirection, Vec3 localPosition) {
        /**
         * Sanitizes inputs so callers can multiply freely: non-finite or negative scalars become
         * 0, and a null or non-finite vector becomes the zero vector before normalizing.
         */
        public Sample {
            availableVolume = positive(availableVolume);
            currentVolume = positive(currentVolume);
            forcePerVolume = positive(forcePerVolume);
            localDirection = finite(localDirection).normalize();
            localPosition = finite(localPosition);
        }
    }

    /**
     * Scales a block's volume by the share of capacity the total force can lift, capped at 1. With
     * blockVolume 2, totalForce 3 and totalVolume 6, the ratio is 0.5 and the result is 1.
     */
    public static double volumeShare(double blockVolume, double totalForce, double totalVolume) {
        double volume = positive(blockVolume);
        double volumeCapacity = Math.max(volume, positive(totalVolume));
        // Returns 0 when both volumes are 0, which avoids dividing by zero.
        if (volumeCapacity <= 0.0) {
            return 0.0;
        }
        double ratio = Math.min(1.0, positive(totalForce) / volumeCapacity);
        return volume * ratio;
    }

    private static double positive(double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        return Math.max(0.0, value);
    }

    private static Vec3 finite(Vec3 value) {
        if (value == null || !Double.isFinite(value.x) || !Double.isFinite(value.y)
                || !Double.isFinite(value.z)) {
            return Vec3.ZERO;
        }
        return value;
    }
}
