package com.solraro.gadgetsandgizmos.lib.scm;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Pitch, yaw and roll in degrees of a rotation built as Ry(-yaw)·Rx(pitch)·Rz(-roll): pitch is
 * the nose above the horizon (-90..90), yaw turns the nose from north (-Z) toward east (+X), and
 * roll banks about the nose; yaw and roll are wrapped to -180..180.
 */
public record ScmAttitude(double pitch, double yaw, double roll) {
    /** The attitude of the mount: the body rotation followed by the frame's rotation. */
    public static ScmAttitude measure(Quaterniondc bodyRotation, ScmOrientation frame) {
        Quaterniond rotation = new Quaterniond(bodyRotation);
        if (frame != null) rotation.mul(frame.rotation());
        rotation.normalize();
        Vector3d forward = rotation.transform(new Vector3d(0.0D, 0.0D, -1.0D));
        double pitch = Math.toDegrees(Math.asin(Math.clamp(forward.y, -1.0D, 1.0D)));
        double heading = Math.atan2(-forward.x, -forward.z);
        // Undoing heading and pitch leaves the pure turn about the nose.
        double horizontal = Math.sqrt(forward.x * forward.x + forward.z * forward.z);
        if (horizontal < 1.0E-9D) {
            // Straight up or down: heading is undefined, so the whole turn about up goes to yaw.
            Vector3d up = rotation.transform(new Vector3d(0.0D, 1.0D, 0.0D));
            heading = forward.y > 0 ? Math.atan2(up.x, up.z) : Math.atan2(-up.x, -up.z);
        }
        Quaterniond bank = new Quaterniond().rotateY(heading).rotateX(Math.toRadians(pitch)).conjugate().mul(rotation);
        Vector3d right = bank.transform(new Vector3d(1.0D, 0.0D, 0.0D));
        double roll = -Math.atan2(right.y, right.x);
        return new ScmAttitude(pitch, wrap(-Math.toDegrees(heading)), wrap(Math.toDegrees(roll)));
    }

    private static double wrap(double degrees) {
        double value = degrees % 360.0D;
        if (value > 180.0D) value -= 360.0D;
        if (value <= -180.0D) value += 360.0D;
        return value;
    }
}
