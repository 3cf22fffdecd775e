/*
 * Turns a stream of timed position, up-direction and rotation samples into smoothed fluid frames
 * made of a tilted up vector, two wave amplitudes and a mixing level. Each update cleans its
 * sample and then runs fixed steps of one time unit, at most four per call, on inputs interpolated
 * between the previous and new sample. It then blends the last two stepped frames by the
 * fractional remainder. Acceleration and turning in the object's local frame drive damped wave
 * springs. A rest timer fades the frame back to the plain up direction, and a sleeping state
 * returns cached frames while nothing changes.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class DensityFluidMotion {
    private static final float MAX_RESPONSE = 24F;
    private static final float MIN_VELOCITY_RESPONSE = 5.2F;
    private static final float VELOCITY_RESPONSE = 4.8F;
    private static final float COUPLING = 0.05F;
    private static final float LINEAR_SCALE = 0.101936795F;
    private static final float LINEAR_RESPONSE = 0.4F;
    private static final float LINEAR_FORCE = 15F;
    private static final float VELOCITY_FORCE = 10F;
    private static final float CURL_GAIN = 0.025F;
    private static final float IMPULSE_BLUR = 0.65F;
    private static final float FORWARD_ASSIST = 1.2F;
    private static final float SIDE_ASSIST = 0.5F;
    /**
     * Replaced rather than cleared on each restart, and seeded with the current up at the current
     * step time.
     */
    private FluidSurfaceMotion surface = new FluidSurfaceMotion();
    private final Vector3f prevVelocity = new Vector3f();
    private final Vector3f prevAngular = new Vector3f();
    private final Vector3f acceleration = new Vector3f();
    /**
     * sampled is the latest accepted sample; stepped is the interpolated input of the last
     * simulation step, and step measures its deltas from it.
     */
    private FluidMotionInput sampled;
    private FluidMotionInput stepped;
    /**
     * prev and current are the last two stepped frames, which update blends between; rendered
     * caches the frame last returned.
     */
    private Frame prev;
    private Frame current;
    private Frame rendered;
    private double stepTime = Double.NaN;
    /**
     * Time of the last sample that differed from its predecessor; restProgress counts 20 units
     * from here.
     */
    private double lastMotionTime;
    private float waveX;
    private float waveZ;
    private float velocityX;
    private float velocityZ;
    private float mixing;
    private boolean sleeping;
    private long steps;

    public Frame update(Vector3fc target, Vector3fc position, double time) { return update(target, position, null, time); }

    public Frame update(Vector3fc target, Vector3fc position, Quaternionfc orientation, double time) {
        // Bad up vectors fall back to +Y, positions to zero, rotations to identity and times to 0,
        // so the FluidMotionInput constructor cannot throw on this path.
        Vector3f t = new Vector3f(target); if (!t.isFinite() || t.lengthSquared() < 1.0E-8F) t.set(0F, 1F, 0F); t.normalize();
        Vector3f p = new Vector3f(position); if (!p.isFinite()) p.zero();
        Quaternionf r = orientation == null ? new Quaternionf() : new Quaternionf(orientation);
        if (!Float.isFinite(r.x + r.y + r.z + r.w) || r.lengthSquared() < 1.0E-8F) r.identity(); r.normalize();
        return update(new FluidMotionInput(p.x, p.y, p.z, t.x, t.y, t.z, r.x, r.y, r.z, r.w, Double.isFinite(time) ? time : 0D));
    }

    public Frame update(FluidMotionInput input) {
        // A first sample, time running backwards or a gap over 10 units restarts from rest instead
        // of simulating the gap.
        if (sampled == null || input.time() < sampled.time() || input.time() - sampled.time() > 10D) { reset(input); return rendered; }
        if (input.time() == sampled.time()) return rendered;
        // Progress is read before sampled is replaced, because restProgress depends on it.
        FluidMotionInput oldInput = sampled; float oldProgress = restProgress(); sampled = input;
        if (!unchanged(input, oldInput)) {
            // Motion that resumes mid-settle continues from the partly settled frame, with
            // velocities scaled by one minus smoothstep of the old progress: progress 0.25 keeps
            // 0.84375 of them.
            if (oldProgress > 0F && oldProgress < 1F) {
                float decay = 1F - oldProgress * oldProgress * (3F - 2F * oldProgress);
                prev = current = rendered; waveX = rendered.waveX; waveZ = rendered.waveZ; mixing = rendered.mixing;
                velocityX *= decay; velocityZ *= decay; acceleration.mul(decay); surface = new FluidSurfaceMotion(); surface.update(rendered.up(), stepTime);
            }
            lastMotionTime = input.time();
        }
        // While asleep and the sample still matches the last stepped input, only the clock
        // advances.
        if (sleeping && unchanged(input, stepped)) { stepTime = input.time(); return rendered; }
        sleeping = false;
        // Example: stepTime 10 and time 16.5 step at 11, 12, 13 and 14; the remaining gap of 2.5
        // then snaps stepTime to 16.5, so the blend fraction is 0.
        for (int i = 0; input.time() - stepTime >= 1D && i++ < 4; ) { stepTime += 1D; step(interpolate(oldInput, input, stepTime)); }
        if (input.time() - stepTime >= 1D) stepTime = input.time();
        if (sleeping) return rendered = current;
        float f = (float) Math.clamp(input.time() - stepTime, 0D, 1D);
        rendered = new Frame(lerp(prev.upX, current.upX, f), lerp(prev.upY, current.upY, f), lerp(prev.upZ, current.upZ, f), lerp(prev.waveX, current.waveX, f), lerp(prev.waveZ, current.waveZ, f), lerp(prev.mixing, current.mixing, f));
        rendered = settle(rendered, input); return rendered;
    }

    /**
     * Rises linearly from 0 at the last change to 1 after 20 units; 1 before any sample.
     */
    public float restProgress() { return sampled == null ? 1F : (float) Math.clamp((sampled.time() - lastMotionTime) / 20D, 0D, 1D); }
    long steps() { return steps; }

    private void reset(FluidMotionInput input) {
        // Backdating lastMotionTime by 20 makes restProgress 1 immediately, so a fresh state
        // counts as fully settled.
        stepped = input; sampled = input; stepTime = input.time(); lastMotionTime = input.time() - 20D; surface = new FluidSurfaceMotion(); surface.update(input.up(), stepTime);
        prevVelocity.zero(); prevAngular.zero(); acceleration.zero(); waveX = waveZ = velocityX = velocityZ = mixing = 0F;
        rendered = current = prev = new Frame(input.upX(), input.upY(), input.upZ(), 0F, 0F, 0F); sleeping = true;
    }

    private void step(FluidMotionInput input) {
        ++steps; prev = current; Quaternionf r = input.rotation(); Vector3f delta = new Vector3f((float) (input.x() - stepped.x()), (float) (input.y() - stepped.y()), (float) (input.z() - stepped.z()));
        // A move longer than 2 units within one step is treated as a jump and restarts the state.
        if (delta.lengthSquared() > 4F) { reset(input); return; }
        Vector3f velocity = new Vector3f(delta).mul(20F); Vector3f force = new Vector3f(velocity).sub(prevVelocity).mul(20F); limit(force, 60F);
        // The force is rotated into the object's local frame, and acceleration moves 40% of the
        // way toward it each step.
        r.transformInverse(force).mul(LINEAR_SCALE); acceleration.lerp(force, LINEAR_RESPONSE);
        // Relative rotation since the last step; negating a negative w picks the shorter arc,
        // keeping the angle within pi.
        Quaternionf rot = stepped.rotation().conjugate().mul(r).normalize(); if (rot.w < 0F) rot.set(-rot.x, -rot.y, -rot.z, -rot.w);
        float s = (float) Math.sqrt(rot.x * rot.x + rot.y * rot.y + rot.z * rot.z); Vector3f angular = new Vector3f(rot.x, rot.y, rot.z);
        // Axis times angle, scaled by 20; below 1e-6 the axis is undefined, so the angular rate is
        // zero.
        if (s > 1.0E-6F) angular.mul((float) (2D * Math.atan2(s, rot.w)) * 20F / s); else angular.zero(); limit(angular, 10F);
        // Change in angular rate crossed with a fixed lever vector gives an extra tilt, capped at
        // length 1.5.
        Vector3f curl = new Vector3f(angular).sub(prevAngular).mul(20F).cross(new Vector3f(0.02F, 0.06F, 0.2F)).mul(CURL_GAIN); limit(curl, 1.5F);
        // If blurred acceleration and curl cancel the up vector, the raw input up is used so
        // normalize never sees zero length.
        Vector3f effectiveUp = input.up().fma(IMPULSE_BLUR, acceleration).add(curl); if (effectiveUp.lengthSquared() < 1.0E-8F) effectiveUp.set(input.up()); effectiveUp.normalize(); Vector3f up = surface.update(effectiveUp, stepTime);
        float tx = -acceleration.x * LINEAR_FORCE - curl.x * VELOCITY_FORCE + angular.y * FORWARD_ASSIST + angular.z * SIDE_ASSIST;
        float tz = -acceleration.z * LINEAR_FORCE - curl.z * VELOCITY_FORCE + angular.x * 0.8F - angular.y * 0.9F;
        // Damped springs integrated with step 0.05: stiffness 24 and damping 5.2 on X, 19 and 4.8
        // on Z, with the drive clamped to ±24 and amplitudes to ±1.
        tx = Math.clamp(tx, -MAX_RESPONSE, MAX_RESPONSE); velocityX += (tx - waveX * 24F - velocityX * MIN_VELOCITY_RESPONSE) * COUPLING;
        tz = Math.clamp(tz, -MAX_RESPONSE, MAX_RESPONSE); velocityZ += (tz - waveZ * 19F - velocityZ * VELOCITY_RESPONSE) * COUPLING;
        waveX = Math.clamp(waveX + velocityX * COUPLING, -1F, 1F); waveZ = Math.clamp(waveZ + velocityZ * COUPLING, -1F, 1F);
        // Mixing decays by 0.78 per step and gains motion energy, capped at 0.98; a steady energy
        // of 0.1 settles near 0.1 / 0.22 ≈ 0.45.
        float energy = Math.min(2F, acceleration.length() + curl.length()) * 0.18F + angular.length() * 0.045F; mixing = Math.min(0.98F, mixing * 0.78F + energy);
        // Sleep needs an unchanged input plus either a full rest timer or residual motion below
        // every threshold.
        sleeping = unchanged(input, stepped) && (restProgress() >= 1F || up.distanceSquared(input.up()) < 1.0E-7F && acceleration.lengthSquared() < 1.0E-7F
                && Math.abs(waveX) + Math.abs(waveZ) + Math.abs(velocityX) + Math.abs(velocityZ) + mixing < 0.002F);
        prevVelocity.set(velocity); prevAngular.set(angular); stepped = input;
        // Sleeping snaps all state to exact rest, so waking starts from zero.
        if (sleeping) { waveX = waveZ = velocityX = velocityZ = mixing = 0F; up.set(input.up()); }
        current = new Frame(up.x, up.y, up.z, waveX, waveZ, mixing);
    }

    private static FluidMotionInput interpolate(FluidMotionInput a, FluidMotionInput b, double time) {
        // Clamped so a step never extrapolates past either sample; a at 10, b at 13 and time 11
        // give 1/3.
        float f = (float) Math.clamp((time - a.time()) / (b.time() - a.time()), 0D, 1D); Quaternionf r = a.rotation().slerp(b.rotation(), f);
        Vector3f up = a.up().lerp(b.up(), f).normalize(); return new FluidMotionInput(a.x() + (b.x() - a.x()) * f, a.y() + (b.y() - a.y()) * f,
                a.z() + (b.z() - a.z()) * f, up.x, up.y, up.z, r.x, r.y, r.z, r.w, time);
    }

    private Frame settle(Frame frame, FluidMotionInput input) {
        // Smoothstep of rest progress pulls the frame toward the input up and fades waves and
        // mixing; at progress 1 the result is the input up with all else zero.
        float restProgress = restProgress(); float blend = restProgress * restProgress * (3F - 2F * restProgress); Vector3f up = frame.up().lerp(input.up(), blend);
        if (up.lengthSquared() < 1.0E-8F) up.set(input.up()); up.normalize(); float keep = 1F - blend;
        return new Frame(up.x, up.y, up.z, frame.waveX * keep, frame.waveZ * keep, frame.mixing * keep);
    }

    private static boolean unchanged(FluidMotionInput a, FluidMotionInput b) {
        double dx = a.x() - b.x(), dy = a.y() - b.y(), dz = a.z() - b.z();
        // q and -q are the same rotation, so the quaternions count as equal when either their
        // difference or their sum is near zero.
        double same = square(a.rotationX() - b.rotationX()) + square(a.rotationY() - b.rotationY()) + square(a.rotationZ() - b.rotationZ()) + square(a.rotationW() - b.rotationW());
        double opposite = square(a.rotationX() + b.rotationX()) + square(a.rotationY() + b.rotationY()) + square(a.rotationZ() + b.rotationZ()) + square(a.rotationW() + b.rotationW());
        return dx * dx + dy * dy + dz * dz < 1.0E-12D && Math.min(same, opposite) < 1.0E-12D && a.up().distanceSquared(b.up()) < 1.0E-8F;
    }

    /**
     * Shrinks val in place to length maximum; shorter vectors are left unchanged.
     */
    private static void limit(Vector3f val, float maximum) { if (val.lengthSquared() > maximum * maximum) val.normalize().mul(maximum); }
    private static double square(float val) { return (double) val * val; }
    private static float lerp(float a, float b, float f) { return a + (b - a) * f; }
    /**
     * up() returns a new vector on every call, so settle can modify it freely.
     */
    public record Frame(float upX, float upY, float upZ, float waveX, float waveZ, float mixing) { public Vector3f up() { return new Vector3f(upX, upY, upZ); } }
}
