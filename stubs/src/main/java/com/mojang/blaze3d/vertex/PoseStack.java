// Stand-in for Mojang Blaze3D: a stack of transformation matrices for rendering, written from this project's calls; not the real API.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        Pose top = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void popPose() {
        poses.removeLast();
    }

    public boolean clear() {
        return poses.size() == 1;
    }

    public Pose last() {
        return poses.getLast();
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        poses.getLast().pose.translate(x, y, z);
    }

    /**
     * Only the position matrix is scaled in this stub. Minecraft's PoseStack also updates the
     * normal matrix when the scale is non-uniform (by the inverse) or mirrors (by the signs), so
     * normals here can come out wrong after such scales.
     */
    public void scale(float x, float y, float z) {
        poses.getLast().pose.scale(x, y, z);
    }

    public void mulPose(Quaternionf rotation) {
        Pose top = poses.getLast();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        /** The normal turned by this pose, normalised, into dest. */
        public org.joml.Vector3f transformNormal(float x, float y, float z, org.joml.Vector3f dest) {
            return normal.transform(x, y, z, dest).normalize();
        }
    }
    public void mulPose(org.joml.Matrix4f transform) {
        Pose top = poses.getLast();
        top.pose.mul(transform);
        top.normal.mul(new org.joml.Matrix3f(transform).invert().transpose());
    }
}
