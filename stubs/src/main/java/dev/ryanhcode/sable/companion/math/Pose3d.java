// Stand-in for Sable: a rigid pose (position, orientation about a rotation point), written from this project's calls; not the real API.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();

    public Pose3d() {
    }

    public Pose3d(Vector3dc position, Quaterniondc orientation, Vector3dc rotationPoint) {
        this.position.set(position);
        this.orientation.set(orientation);
        this.rotationPoint.set(rotationPoint);
    }

    /** With a scale, which the stand-in keeps at one. */
    public Pose3d(Vector3dc position, Quaterniondc orientation, Vector3dc rotationPoint, Vector3dc scale) {
        this(position, orientation, rotationPoint);
    }

    public Pose3d(Pose3dc other) {
        this(other.position(), other.orientation(), other.rotationPoint());
    }

    @Override
    public Vector3d position() {
        return position;
    }

    @Override
    public Quaterniond orientation() {
        return orientation;
    }

    @Override
    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    public Pose3d set(Pose3dc other) {
        position.set(other.position());
        orientation.set(other.orientation());
        rotationPoint.set(other.rotationPoint());
        return this;
    }

    @Override
    public Vector3d transformPosition(Vector3dc local, Vector3d dest) {
        return orientation.transform(dest.set(local).sub(rotationPoint)).add(position);
    }

    @Override
    public Vector3d transformPositionInverse(Vector3dc world, Vector3d dest) {
        return orientation.transformInverse(dest.set(world).sub(position)).add(rotationPoint);
    }

    @Override
    public Vector3d transformNormal(Vector3dc local, Vector3d dest) {
        return orientation.transform(dest.set(local));
    }

    @Override
    public Vector3d transformNormalInverse(Vector3dc world, Vector3d dest) {
        return orientation.transformInverse(dest.set(world));
    }
}
