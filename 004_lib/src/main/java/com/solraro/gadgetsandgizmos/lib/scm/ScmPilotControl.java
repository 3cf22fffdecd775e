/*
 * Defines how a controller takes pilot demands. The drive overloads chain Command → four-argument
 * → two-argument, so an implementer needs only the two-argument form and overrides richer ones to
 * use more fields. The nested records clean their inputs in compact constructors, so stored values
 * are always finite and within range. The static input method projects force and angular commands
 * onto body axes, producing an Input with every axis clamped.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Translates a pilot command into motor output. */
public interface ScmPilotControl extends ScmControlProbe {
    /**
     * The only abstract method declared here, and the end point of the default drive chain.
     */
    void drive(Vec3 thrust, Vec3 localRotationVector);

    /**
     * Applies thrust and rotation together with transient jump/crouch intent.
     * By default the jump and crouch flags are ignored.
     */
    default void drive(Vec3 thrust, Vec3 localRotationVector, boolean jump, boolean crouch) {
        drive(thrust, localRotationVector);
    }

    /** Applies thrust, rotation, and transient vertical action through one typed command. */
    default void drive(Command command) {
        // Hover, navigation and maximumSpeed are dropped on this default path. An implementation
        // must override drive(Command) to use them.
        drive(command.force(), command.torque(), command.jump(), command.crouch());
    }

    /** Movement capabilities of the controller; ground-only by default. */
    default Profile profile() {
        return Profile.GROUND;
    }

    /** Movement capabilities and current flying state of a controller. */
    record Profile(boolean canClimb, boolean canFly, boolean flying) {
        public static final Profile GROUND = new Profile(false, false, false);
    }

    /** Control inputs, each clamped to [-1, 1]; non-finite values become zero. */
    record Input(double forward, double strafe, double lift, double yaw, double pitch, double roll) {
        /**
         * For example, forward 2.5 becomes 1, −3 becomes −1 and NaN becomes 0.
         */
        public Input {
            forward = clamp(forward);
            strafe = clamp(strafe);
            lift = clamp(lift);
            yaw = clamp(yaw);
            pitch = clamp(pitch);
            roll = clamp(roll);
        }

        private static double clamp(double value) {
            return Double.isFinite(value) ? Math.clamp(value, -1.0, 1.0) : 0.0;
        }
    }

    /**
     * Current guidance state. Vectors are made finite; speed and tolerance are
     * clamped to non-negative values.
     */
    record Navigation(Vec3 offset, Vec3 velocity, double speed, double tolerance,
                      boolean docking, boolean altitudeOnly) {
        public Navigation(Vec3 offset, Vec3 velocity, double speed, double tolerance, boolean docking) {
            // altitudeOnly defaults to false.
            this(offset, velocity, speed, tolerance, docking, false);
        }

        public Navigation {
            offset = finite(offset);
            velocity = finite(velocity);
            // A negative or non-finite speed, and likewise tolerance, is stored as 0.
            speed = Double.isFinite(speed) ? Math.max(0.0, speed) : 0.0;
            tolerance = Double.isFinite(tolerance) ? Math.max(0.0, tolerance) : 0.0;
        }
    }

    /**
     * Demand of one control tick: force, torque, transient vertical intent,
     * optional navigation context and a speed limit.
     */
    record Command(Vec3 force, Vec3 torque, boolean jump, boolean crouch, boolean hover,
                   @Nullable Navigation navigation, double maximumSpeed) {
        public Command(Vec3 force, Vec3 torque, boolean jump, boolean crouch,
                boolean hover, @Nullable Navigation navigation) {
            // The default 0.0 still goes through the ScmSpeedLimit normalization below.
            this(force, torque, jump, crouch, hover, navigation, 0.0);
        }

        public Command {
            force = finite(force);
            torque = finite(torque);
            // The stored value is whatever blocksPerSecond yields, so reading it back may differ
            // from what was passed.
            maximumSpeed = new ScmSpeedLimit(maximumSpeed).blocksPerSecond();
        }

        @Nullable
        @Override
        public Navigation navigation() {
            return navigation;
        }
    }

    /**
     * Always builds a new vector, with null becoming zero and each non-finite part zeroed. For
     * example, (1, NaN, 3) becomes (1, 0, 3).
     */
    private static Vec3 finite(Vec3 vector) {
        if (vector == null) {
            return Vec3.ZERO;
        }
        return new Vec3(
                Double.isFinite(vector.x) ? vector.x : 0.0,
                Double.isFinite(vector.y) ? vector.y : 0.0,
                Double.isFinite(vector.z) ? vector.z : 0.0
        );
    }

    /**
     * Projects force and torque commands onto the body axes as bounded inputs.
     */
    static Input input(Vec3 forceCommand, Vec3 angularCommand, Vec3 bodyForward, Vec3 bodyUp) {
        Vec3 forward = bodyForward.normalize();
        Vec3 up = bodyUp.normalize();
        // Right is forward × up, renormalized, so body axes need not be exactly orthogonal.
        Vec3 right = forward.cross(up).normalize();
        // Force maps to forward, strafe and lift, pitch is turn about right and roll is turn about
        // forward. Input clamps each value, so a force of (0, 3, 0) with up (0, 1, 0) gives lift
        // 1.
        return new Input(
                forceCommand.dot(forward),
                forceCommand.dot(right),
                forceCommand.dot(up),
                ScmControlAxes.yawRightDemand(angularCommand, up, false),
                angularCommand.dot(right),
                angularCommand.dot(forward)
        );
    }
}
