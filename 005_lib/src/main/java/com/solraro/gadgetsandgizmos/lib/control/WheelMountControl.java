/*
 * Reads and overrides wheel-mount drive state through the ct$ methods: the left, right and brake
 * overrides, the effective steering signal, direct inputs and a physical sample.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import net.minecraft.world.phys.Vec3;

/** Compatibility facade over native wheel-mount state and overrides. */
public interface WheelMountControl {
    /**
     * Uses the object itself when it already implements this interface, and otherwise passes it to
     * NativeWheelMountControl.of.
     */
    static WheelMountControl of(Object blockEntity) {
        return blockEntity instanceof WheelMountControl control
                ? control : NativeWheelMountControl.of(blockEntity);
    }

    float ct$getLeftOverride();

    float ct$getRightOverride();

    float ct$getBrakeOverride();

    int ct$getEffectiveSteeringSignal();

    void ct$setDirectInputs(float left, float right, float brake);

    PhysicalSample ct$getPhysicalSample();

    record PhysicalSample(long samples, Vec3 localPosition, Vec3 cumulativeImpulse) {
        /**
         * Normalizes the sample so that a negative count becomes 0 and a null vector becomes
         * Vec3.ZERO, so readers never see null.
         */
        public PhysicalSample {
            samples = Math.max(0L, samples);
            localPosition = localPosition == null ? Vec3.ZERO : localPosition;
            cumulativeImpulse = cumulativeImpulse == null ? Vec3.ZERO : cumulativeImpulse;
        }
    }
}
