/*
 * Holds a rigid frame's pose and motion and converts positions, directions and velocities between
 * world and frame-local coordinates. The constructor rejects non-finite or near-zero input and
 * stores a normalized orientation, and the getter hands out a new Quaterniond so callers cannot
 * change the stored one. Position conversions add or subtract the origin around the direction
 * conversions. movePositionFrom and moveDirectionFrom carry a world value through a previous
 * frame's local space into this one.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public record MovingReferenceFrame(
        Vec3 origin,
        Quaterniond orientation,
        Vec3 velocity,
        Vec3 angularVelocity)
{
    /**
     * A squared length under 1e-12 means a length under 1e-6, which is rejected before normalize()
     * has to divide by it.
     */
    public MovingReferenceFrame
    {
        if (!valid(origin)
                || !valid(velocity)
                || !valid(angularVelocity)
                || orientation == null
                || !Double.isFinite(orientation.lengthSquared())
                || orientation.lengthSquared() < 1.0e-12)
        {
            throw new IllegalArgumentException("A moving frame needs a finite pose and velocity");
        }

        orientation = new Quaterniond(orientation).normalize();
    }

    @Override
    public Quaterniond orientation()
    {
        return new Quaterniond(orientation);
    }

    public Vec3 toWorldPosition(final Vec3 local)
    {
        return origin.add(this.toWorldDirection(local));
    }

    public Vec3 toLocalPosition(final Vec3 world)
    {
        return this.toLocalDirection(world.subtract(origin));
    }

    public Vec3 toWorldDirection(final Vec3 local)
    {
        return vector(orientation.transform(new Vector3d(local.x, local.y, local.z)));
    }

    public Vec3 toLocalDirection(final Vec3 world)
    {
        return vector(orientation.transformInverse(new Vector3d(world.x, world.y, world.z)));
    }

    /**
     * Rigid-body velocity v + ω × r, with r measured from the origin; e.g. ω = (0,1,0) and r =
     * (1,0,0) add (0,0,-1) to v.
     */
    public Vec3 velocityAt(final Vec3 world)
    {
        return velocity.add(angularVelocity.cross(world.subtract(origin)));
    }

    public Vec3 relativeVelocity(final Vec3 world, final Vec3 actual)
    {
        return actual.subtract(velocityAt(world));
    }

    /**
     * Sums the centripetal term ω × (ω × r) and the Coriolis term 2 ω × v_rel, with r taken from
     * the origin.
     */
    public Vec3 transportAcceleration(final Vec3 world, final Vec3 relativeVelocity)
    {
        return angularVelocity.cross(angularVelocity.cross(world.subtract(origin)))
                .add(angularVelocity.cross(relativeVelocity).scale(2.0));
    }

    public Vec3 movePositionFrom(final MovingReferenceFrame previous, final Vec3 world)
    {
        return this.toWorldPosition(previous.toLocalPosition(world));
    }

    public Vec3 moveDirectionFrom(final MovingReferenceFrame previous, final Vec3 world)
    {
        return this.toWorldDirection(previous.toLocalDirection(world));
    }

    /**
     * q and -q are the same rotation, so the absolute dot product is compared; the origins must
     * lie within 1e-8 of each other.
     */
    public boolean samePose(final MovingReferenceFrame other)
    {
        return other != null
                && origin.distanceToSqr(other.origin) < 1.0e-16
                && Math.abs(orientation.dot(other.orientation)) > 0.99999999999999;
    }

    private static Vec3 vector(final Vector3d value)
    {
        return new Vec3(value.x, value.y, value.z);
    }

    private static boolean valid(final Vec3 value)
    {
        return value != null
                && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }
}
