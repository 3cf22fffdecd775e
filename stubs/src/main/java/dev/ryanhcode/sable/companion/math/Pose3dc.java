// Stand-in for Sable: a read-only rigid pose (position, orientation about a rotation point), written from this project's calls; not the real API.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc rotationPoint();

    /** Local (plot) position to world: orientation * (p - rotationPoint) + position. */
    Vector3d transformPosition(Vector3dc local, Vector3d dest);

    /** World position to local (plot). */
    Vector3d transformPositionInverse(Vector3dc world, Vector3d dest);

    Vector3d transformNormal(Vector3dc local, Vector3d dest);

    default net.minecraft.world.phys.Vec3 transformPosition(net.minecraft.world.phys.Vec3 local) {
        Vector3d out = transformPosition(new Vector3d(local.x, local.y, local.z), new Vector3d());
        return new net.minecraft.world.phys.Vec3(out.x, out.y, out.z);
    }

    default net.minecraft.world.phys.Vec3 transformPositionInverse(net.minecraft.world.phys.Vec3 world) {
        Vector3d out = transformPositionInverse(new Vector3d(world.x, world.y, world.z), new Vector3d());
        return new net.minecraft.world.phys.Vec3(out.x, out.y, out.z);
    }

    default net.minecraft.world.phys.Vec3 transformNormal(net.minecraft.world.phys.Vec3 local) {
        Vector3d out = transformNormal(new Vector3d(local.x, local.y, local.z), new Vector3d());
        return new net.minecraft.world.phys.Vec3(out.x, out.y, out.z);
    }

    Vector3d transformNormalInverse(Vector3dc world, Vector3d dest);

    /** Local to world, in place. */
    default Vector3d transformPosition(Vector3d pos) {
        return transformPosition(pos, pos);
    }

    /** The pose's scale (the stand-in's poses are unscaled). */
    default Vector3dc scale() {
        return new Vector3d(1.0D, 1.0D, 1.0D);
    }
}
